/**
 * Base for sounds whose playback methods do nothing by default; register pushes a clip onto a
 * static list that stopAll walks newest first, stopping each.
 */
public abstract class SoundClip {

    private SoundClip next;
    private static SoundClip head;

    public void play() {
    }

    public void stop() {
    }

    public void setLoopCount(int loopCount) {
    }

    public void setVolume(int volume) {
    }

    static void register(SoundClip clip) {
        clip.next = head;
        head = clip;
    }

    static void stopAll() {
        for(SoundClip clip = head; clip != null; clip = clip.next) clip.stop();

    }
}
