import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player (MMAPI), for GameUi's sound settings: bit 5 of the settings mutes it and
 * bits 6-7 pick the volume. Sound id is the MIDI file "/" + id + ".mid" of the jar; one sound
 * plays at a time. A missing file, or a phone without MIDI, plays nothing.
 */
public final class Sound {
    private static Player player;
    /** Master volume 0-100 (setVolume) and the level of the sound playing (play). */
    private static int volume = 100;
    private static int level = 100;

    /** Sets the master volume; the sound playing follows at once. */
    static void setVolume(int percent) {
        volume = percent;
        applyVolume();
    }

    /**
     * Plays sound id, loops times (-1 until the next sound), at percent of the master volume,
     * from startMillis into it. kind 1, the only one used, is a MIDI sound.
     */
    static void play(int kind, int id, int loops, int percent, int startMillis) {
        stop();
        InputStream in = kind == 1 ? Sound.class.getResourceAsStream("/" + id + ".mid") : null;
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            level = percent;
            applyVolume();
            player.setLoopCount(loops);
            if (startMillis > 0) {
                player.setMediaTime(startMillis * 1000L);
            }
            player.start();
        } catch (Exception e) {
            Display2.logWarning("sound " + id + ": " + e);
            stop();
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** A sound played once at the master volume. */
    static void playEffect(int id) {
        play(1, id, 1, 100, 0);
    }

    private static void applyVolume() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * level / 100);
            }
        }
    }

    private static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
