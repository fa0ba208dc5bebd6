/**
 * The player that the sound queue drives. It plays one sound slot at a time.
 */
public abstract class AudioPlayer {
    /**
     * The slot bound to this player; null for none.
     */
    public SoundSlot slot;
    /**
     * The volume (0 to 127) last given to tryStart or applyParams.
     */
    public int volume;

    public abstract void attach(SoundSlot slot);

    /**
     * Starts the bound slot. False when it can't start yet, so the command stays queued.
     */
    public abstract boolean tryStart(int count, int volume);

    public abstract void applyParams(int count, int volume);

    public abstract void stop(int count);

    public abstract boolean isPlaying(boolean pending);

    /**
     * True once the sound has reached its end.
     */
    public abstract boolean isReady();

    public abstract void advance();

    /**
     * The priority a new sound must reach to take over from this one.
     */
    public abstract int remaining();

    /**
     * Stops the sound so that resume() starts it again; keepPlaying tells whether it still counts
     * as playing meanwhile (a paused game) or not (its channel switched off).
     */
    public abstract void setPaused(boolean keepPlaying);

    public abstract void resume();

    public abstract void release();
}
