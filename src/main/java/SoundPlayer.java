/*
 * Wraps one MIDP media Player built from a sound resource loaded fully into memory. The resource
 * is "/a" followed by the id, and the id range picks the content type. GameCanvas calls prepare
 * before playLoop or playOnce, and prepare applies the shared volume each time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player;
    private byte[] data;

    public SoundPlayer(int soundId) throws Exception {
        InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append("/a").append(soundId).toString());
        // available() is relied on to give the whole resource length.
        this.data = new byte[input.available()];
        new DataInputStream(input).readFully(this.data);
        input.close();
        // Ids below 100 are MIDI, 100 to 199 WAV, and 200 or above AMR; id 150 loads "/a150" as
        // audio/x-wav.
        String type = soundId < 100 ? "audio/midi" : soundId < 200 ? "audio/x-wav" : "audio/amr";
        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), type);
    }

    public final boolean prepare() throws Exception {
        if (this.player == null) {
            return false;
        }
        // Realizing and prefetching first lets the volume control be fetched and set before
        // playback starts.
        this.player.realize();
        this.player.prefetch();
        VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(GameCanvas.volume);
        }
        return true;
    }

    public final void stop() throws Exception {
        if (this.player == null) {
            return;
        }
        this.player.stop();
    }

    public final boolean playLoop() throws Exception {
        // A loop count of 10000 makes the track repeat until stop is called, in practice.
        this.player.setLoopCount(10000);
        this.player.start();
        return true;
    }

    public final boolean playOnce() throws Exception {
        this.player.setLoopCount(1);
        this.player.start();
        return true;
    }
}
