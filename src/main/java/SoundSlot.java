/**
 * One entry of the sound table read from /audio.
 */
public class SoundSlot {
    public final int id;
    public final int priority;
    /**
     * The sound channel (0 to 2) the slot plays on.
     */
    public final int group;
    public final int duration;
    public final boolean looping;
    /**
     * Index of the slot whose data this one shares; its own index if none.
     */
    public final int parent;
    /**
     * Offset in /audio of the length that precedes the data.
     */
    public final int offset;

    public SoundSlot(int id, int priority, int group, int duration, boolean looping, int parent, int offset) {
        this.id = id;
        this.priority = priority;
        this.group = group;
        this.duration = duration;
        this.looping = looping;
        this.parent = parent;
        this.offset = offset;
    }
}
