import java.io.ByteArrayInputStream;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a slot's MIDI data through javax.microedition.media.
 */
public class MidiPlayer extends AudioPlayer implements PlayerListener {
    private Player player;
    private boolean playing;
    private boolean ended;
    private boolean paused;

    public void attach(SoundSlot slot) {
        release();
        this.slot = slot;
    }

    public boolean tryStart(int count, int volume) {
        byte[] data;
        if (slot == null || (data = (byte[]) AppTHQPrison.loadedSounds[slot.id]) == null) {
            return false;
        }
        try {
            // A player that reached its end may have been closed by the platform: make a new one.
            if (player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                if (player == null) {
                    return true;
                }
                // Without a sound device the player comes back closed and would never end: nothing
                // plays, so the loader, which waits while a sound plays, is not held up.
                if (player.getState() == Player.CLOSED) {
                    release();
                    return true;
                }
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
            }
            applyParams(count, volume);
            player.setMediaTime(0);
            ended = false;
            paused = false;
            playing = true;
            player.start();
        } catch (Exception e) {
            release();
        }
        return true;
    }

    public void applyParams(int count, int volume) {
        this.volume = volume;
        if (player != null) {
            Control control = player.getControl("VolumeControl");
            if (control != null) {
                ((VolumeControl) control).setLevel(Math.min(volume, 100));
            }
        }
    }

    public void stop(int count) {
        playing = false;
        paused = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public boolean isPlaying(boolean pending) {
        return playing && (pending || !paused);
    }

    public boolean isReady() {
        return ended;
    }

    public void advance() {
        if (ended) {
            playing = false;
        }
    }

    public int remaining() {
        return playing && slot != null ? slot.priority : 0;
    }

    public void setPaused(boolean keepPlaying) {
        if (playing) {
            stop(0);
            // Either way resume() starts it again: a paused game keeps it counted as playing, a
            // channel switched off does not (so nothing waits on it meanwhile).
            playing = keepPlaying;
            paused = true;
        }
    }

    public void resume() {
        // A tune stopped with its channel comes back only once the channel is on again.
        if (paused && player != null && (playing || AppTHQPrison.isEnabled(slot.group))) {
            paused = false;
            playing = true;
            try {
                player.start();
            } catch (Exception e) {
                playing = false;
            }
        }
    }

    public void release() {
        playing = false;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            ended = true;
        }
    }
}
