/**
 * Maps game events to loaded clips and keeps at most one clip marked as current. loadSounds reads
 * the clips and their event lists from a stream into slots 1 and up. playSound looks up the
 * event's slot, stops a different current clip, then plays the new one at the stored volume.
 */
public final class SoundManager {

    /**
     * Each clip's channel byte indexes this table, so only 0 and 1 are valid.
     */
    private static final int[]  soundChannels   = new int[]{0, 1};
    private static       int    volume          = 100;
    private static       boolean enableSound    = true;
    private static       int[]   eventToSound;
    private static       SoundClip[] sounds;
    private static       int    currentSound   = -1;

    public SoundManager() {
    }

    public static void playSound(int eventId) {
        Main.log("playSound: eventId=" + eventId + " enableSound=" + enableSound + "volumeValue " + volume);
        if(volume == 0) Main.log("playSound: no volume");
        else if(GameMain.getSoundFlag(2) != 0) {
            int event = eventId;
            Main.log("eventMap: 0");
            // Events no clip claimed map to slot 0, which loadSounds never fills, so they end in
            // the no-sound branch.
            int soundIndex = eventToSound[event];
            SoundClip clip = sounds[soundIndex];
            Main.log("eventMap: 1");
            if(clip == null) Main.log("playSound: no sound loaded");
            else {
                if(currentSound >= 0 && soundIndex != currentSound) stopSound();

                clip.setVolume(volume);
                clip.play();
                currentSound = soundIndex;
            }
        }
    }

    public static void stopSound() {
        if(currentSound >= 0) {
            SoundClip clip;
            if((clip = sounds[currentSound]) != null) clip.stop();

            currentSound = -1;
        }
    }

    public static void loadSounds(DataInput reader) {
        Main.log("readSnd");
        eventToSound = new int[5];
        short count = reader.readShort();
        Main.log(String.valueOf(new StringBuffer().append("Snd Num = ").append(count)));
        sounds = new SoundClip[count + 1];

        // Record layout: an ignored byte, a length-prefixed sound, a channel byte, a count of
        // event ids with the ids, then an ignored short.
        for(int index = 1; index <= count; ++index) {
            reader.readByte();
            byte[] data = new byte[reader.readShort()];
            reader.readFully(data);
            SoundClip clip = Main.createSound(soundChannels[reader.readUnsignedByte()], data);

            // The first sound is replaced by the background music resource
            if(index == 1) {
                clip = Main.createSound(0, "/bg.mid");
            }

            sounds[index] = clip;

            // Each clip lists the events that trigger it. Events 4 and below loop without end (-1),
            // the rest play once.
            for(int events = reader.readShort(); events-- > 0; ) {
                byte eventId = reader.readByte();

                // eventToSound holds five entries, so each event id must lie from 0 to 4.
                eventToSound[eventId] = index;
                clip.setLoopCount(eventId <= 4?-1 : 1);
            }

            reader.readShort();
        }

    }
}
