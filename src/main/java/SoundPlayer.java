import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player built on an MMAPI Player.
 */
public final class SoundPlayer extends SoundClip implements PlayerListener {
    /**
     * Indexed by type to build the "audio/..." MIME type. A type outside 0 to 8 throws when play()
     * builds the player.
     */
    private static final String[] subtypes = {
            "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };

    private int type;
    private byte[] data;
    private String resourcePath;
    private int volume;
    private int loopCount;
    private Player player;

    public SoundPlayer(int type, byte[] data) {
        this.type = type;
        this.data = data;
        SoundClip.register(this);
    }

    public SoundPlayer(int type, String resourcePath) {
        this.type = type;
        this.resourcePath = resourcePath;
        SoundClip.register(this);
    }

    /** The loop count used when the player is created. */
    public final void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public final void setVolume(int v) {
        volume = v;
        if (player != null) {
            // The level is pushed at once only if a player already exists. Otherwise play()
            // applies it.
            applyVolume();
        }
    }

    public final void play() {
        int failures = 0;
        // Creates or reuses the player, then starts it. A failed start is retried up to 3 times, 2
        // seconds apart.
        while (true) {
            int errorFlag = 0;
            if (player != null) {
                try {
                    player.prefetch();
                    applyVolume();
                } catch (Exception ex1) {
                    // If prefetch fails, stop() closes and drops the player, and the method ends
                    // without creating a new one in this call.
                    stop();
                }
            } else {
                InputStream stream;
                if (data != null) {
                    stream = new java.io.ByteArrayInputStream(data, 0, data.length);
                } else {
                    // Byte data is used before the resource path when both are present.
                    stream = getClass().getResourceAsStream(resourcePath);
                }

                try {
                    String mimeType = "audio/" + subtypes[type];
                    player = Manager.createPlayer(stream, mimeType);
                    player.realize();
                    player.prefetch();
                    player.setLoopCount(loopCount);
                    applyVolume();
                } catch (Exception ex2) {
                    if (player != null) {
                        try {
                            player.close();
                        } catch (Exception ignore) {
                        }
                        player = null;
                    }
                } finally {
                    try {
                        // The stream is closed once the player has read it, whether or not
                        // creation worked.
                        stream.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            if (player == null) {
                break;
            }

            try {
                player.start();
            } catch (Exception ex3) {
                errorFlag = 1;
                ex3.printStackTrace();
                Main.logError("[SOUND] start failed", ex3);
            }

            if (errorFlag != 0) {
                failures++;
                // stop() closes the player, so the next pass builds a new one.
                stop();
                Main.sleep(2000);
            }

            if (errorFlag != 0 && failures < 3) {
                continue;
            }

            if (errorFlag != 0) {
                break;
            }

            break;
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex1) {
        }
        try {
            player.deallocate();
        } catch (Exception ex2) {
        }
        try {
            player.close();
        } catch (Exception ex3) {
        }
        // Setting player to null makes stop() safe to call twice and makes the next play() create
        // a new player.
        player = null;
    }

    private void applyVolume() {
        VolumeControl volumeControl;
        // Some devices have no VolumeControl. In that case the volume is not applied.
        if ((volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
            volumeControl.setLevel(volume);
        }
    }

    // implements PlayerListener
    public final void playerUpdate(Player p, String event, Object data) {
    }
}
