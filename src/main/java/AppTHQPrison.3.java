import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison
        extends MIDlet
        implements Runnable {
    public static final byte CMD_PLAY_ONCE = 1;
    public static final byte CMD_STOP_CHANNEL = 4;
    public static final byte CMD_STOP_ALL = 7;
    public static final int SOUND_SLOTS = 54;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQPrison instance;
    public static final Object lock = new Object();
    public static int score;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int targetFps = 60;
    public static int frameCounter2;
    private static int[] stateA = new int[72];
    private static final int[] queue = new int[16];
    private static int cursorY;
    public static final Object[] loadedSounds = new Object[SOUND_SLOTS];
    public static final SoundSlot[] players = new SoundSlot[SOUND_SLOTS];
    public static final AudioPlayer[] levels = new AudioPlayer[1];
    private static boolean[] enabledFlags =
            {false, true, false};
    private static boolean paused;
    private static boolean running;
    private static int[] modeTableA =
            {0, 1, 0};
    private static int[] directionOffsets =
            {0, 1, 0};
    private static boolean[] changedFlags = new boolean[3];
    private static int[] activeSound =
            {-1, -1, -1};
    public static final String[] strings = new String[421];
    private static final int[] flagBits = new int[421];
    public static String currentText;
    public static int[] levelIds2;
    public static final byte[] byteBuffer;
    public static DataInputStream dataStream;
    public static int cursorX3;
    public static int cursorY2;
    public static int index;
    public static int bonusPoints2;
    public static int[] lastArgs;
    private static long lastTime;
    private static byte[][] tileData;
    private static byte[][] fontTable;
    private static byte[][] boardCells;
    private static byte[][] boardMoves;
    private static Image[] images2;
    private static byte[] buffer2;
    private static byte[][] chunkData;
    private static long bitFlags;
    private static long clearMask;
    private static String fontName;
    private static String keyName;
    private static final Effect[] effects;
    public static int[] stopSlots;
    public static int cameraX2;
    public static int screenState;
    private static boolean dirty;
    private static boolean dirtyFull;
    public static int[] gridIds;
    public static boolean pendingAction2;
    public static byte dirUp;
    public static byte dirRight;
    public static int layoutMode;
    public static int[][] cellX;
    public static int comboA;
    public static int bitState;

    // A queued command packs its kind in bits 28-31, the sound slot in bits 22-27
    // (63 meaning any slot), a parameter in bits 15-21 and a value in bits 0-14.
    private static final void resolveQueued() {
        // Walks from the newest command back to the oldest, passing target -1 in place of the
        // any-slot value 63.
        for (int pos = cursorY - 1; pos >= 0; pos--) {
            int target;
            if ((target = (queue[pos] & 0xfc00000) >> 22) == 63)
                target = -1;
            // The shift is signed, so a set bit 31 would give a negative kind; every kind tested
            // here is below 8.
            switch ((queue[pos] & 0xf0000000) >> 28) {
                case CMD_PLAY_ONCE + 1:
                    clearCommands(pos, 2, target);
                    break;
                case CMD_STOP_CHANNEL + 1:
                    clearCommands(pos, 2, -1);
                    clearCommands(pos, 5, target);
                    break;
                case CMD_STOP_ALL:
                    clearCommands(pos, -1, -1);
            }
        }
    }

    private static final void dispatchQueued() {
        int count = cursorY;
        // count is read before dispatching, so anything that raises cursorY during dispatch
        // (findChannel can queue a command) is not dispatched in this pass. updateQueue reads
        // cursorY again afterwards, so those entries are kept for the next update.
        for (int pos = 0; pos < count; pos++) {
            switch ((queue[pos] & 0xf0000000) >> 28) {
                case CMD_PLAY_ONCE + 1:
                    if (tryPlay(queue[pos]))
                        queue[pos] = 0;
                    break;
                case CMD_STOP_CHANNEL + 1:
                    stopChannel(queue[pos]);
                    queue[pos] = 0;
                    break;
                case CMD_STOP_ALL:
                    stopPlayback();
                    queue[pos] = 0;
                    break;
            }
        }
    }

    public static final void updateQueue() {
        if (cursorY != 0) {
            resolveQueued();
            dispatchQueued();
            // Compaction example: queue [a, 0, b] with count 3 becomes [a, b, 0] and cursorY 2.
            // pos is decremented so the shifted-in entry is checked again.
            int count = cursorY;
            cursorY = 0;
            // drop finished commands and close the gaps
            for (int pos = 0; pos < count; pos++)
                if (queue[pos] == 0) {
                    for (int next = pos + 1; next < count; next++)
                        queue[next - 1] = queue[next];
                    queue[count - 1] = 0;
                    count--;
                    pos--;
                } else
                    cursorY++;
        }
        // A ready player on a looping slot is stopped and started again at its current volume,
        // using the same stop and play paths as the queue.
        for (int n = 0; n < 1; n++) {
            AudioPlayer player;
            if ((player = levels[0]) != null &&
                    player.slot != null &&
                    player.isReady() &&
                    player.slot.looping) {
                int group = player.slot.group;
                int id = player.slot.id;
                int volume = player.volume;
                stopChannel(packCommand(CMD_STOP_CHANNEL + group,
                        id,
                        0,
                        0));
                tryPlay(packCommand(CMD_PLAY_ONCE + group,
                        id,
                        volume,
                        0));
            }
            if (player != null && player.isPlaying(true))
                player.advance();
        }
        // changedFlags only reports changes made since the previous update.
        for (int ch = 0; ch < 3; ch++)
            changedFlags[ch] = false;

    }

    private static final boolean isEnabled(int channel) {
        return enabledFlags[channel];
    }

    /**
     * Only activeSound[1] is reset here; channel 2's entry is left as it is.
     */
    private static final void stopPlayback() {
        for (int n = 0; n < 1; n++)
            if (levels[0] != null && levels[0].isPlaying(true))
                levels[0].stop(0);

        activeSound[1] = -1;
    }

    /**
     * Returning true means the command is used up and dispatchQueued clears it; returning false
     * keeps it queued to be tried again on the next update. A command for an empty slot is dropped
     * at once.
     */
    private static final boolean tryPlay(int code) {
        int slotId = (code & 0xfc00000) >> 22;
        int arg1 = (code & 0x3f8000) >> 15;
        int arg2 = (code & 0x7fff) >> 0;
        int kind;
        int channel = (kind = (code & 0xf0000000) >> 28) - 1;
        if (players[slotId] == null)
            return true;
        if (kind == CMD_PLAY_ONCE) {
            if (running)
                return true;
        } else if (slotId == activeSound[1] ||
                slotId == activeSound[2]) {
            if (running)
                return false;
            AudioPlayer player;
            if ((player = findPlayer(slotId)) != null) {
                player.applyParams(arg2, arg1);
                return true;
            }
            return false;
        } else {
            for (int k = 0; k < 1; k++)
                if (levels[0] != null &&
                        levels[0].isPlaying(true) &&
                        ((AudioPlayer) levels[0]).slot.id == slotId) {
                    findPlayer(slotId).applyParams(arg2, arg1);
                    activeSound[channel] = slotId;
                    return true;
                }

        }
        // For channels 1 and 2, a new sound does not interrupt the current one while the current
        // one's remaining() is above the new slot's priority; the command is still used up. An
        // idle player already holding this slot is restarted as it is; otherwise the idle player
        // is attached to the slot, or findChannel takes one over.
        if (!running && isActive(channel)) {
            if (channel != 0 &&
                    activeSound[channel] != -1 &&
                    findPlayer(activeSound[channel]).remaining() > players[slotId].priority)
                return true;
            AudioPlayer player = null;
            for (int k = 0; k < 1; k++) {
                AudioPlayer candidate;
                if ((candidate = levels[0]) != null && !candidate.isPlaying(true))
                    if (candidate.slot == players[slotId]) {
                        if (candidate.tryStart(arg2,
                                arg1)) {
                            if (channel != 0)
                                activeSound[channel] = slotId;
                            return true;
                        }
                        return false;
                    } else
                        player = candidate;
            }

            if (player == null)
                player = findChannel(slotId);
            if (player != null) {
                player.attach(players[slotId]);
                if (player.tryStart(arg2,
                        arg1)) {
                    if (channel != 0)
                        activeSound[channel] = slotId;
                    return true;
                }
                return false;
            }
            return false;
        }
        // This is reached while running is set or the channel is inactive. A looping slot stays
        // queued so it can start later; a one-shot is dropped.
        if (!players[slotId].looping)
            return true;
        return false;
    }

    private static final void stopChannel(int code) {
        int slotId = (code & 0xfc00000) >> 22;
        int arg = (code & 0x7fff) >> 0;
        // Kinds 4 to 6 map to groups 0 to 2; slot 63 matches any slot in the group.
        int channel = ((code & 0xf0000000) >> 28) - CMD_STOP_CHANNEL;
        for (int k = 0; k < 1; k++)
            if (levels[0] != null &&
                    levels[0].isPlaying(true) &&
                    ((AudioPlayer) levels[0]).slot.group == channel &&
                    (slotId == 63 ||
                            ((AudioPlayer) levels[0]).slot.id == slotId))
                levels[0].stop(arg);

        if (channel != 0)
            activeSound[channel] = -1;
    }

    private static boolean canPlay(int kind, int slotId) {
        if (players[slotId] == null)
            return false;
        if (kind == CMD_PLAY_ONCE &&
                isSolid(slotId) ||
                kind == CMD_PLAY_ONCE + 1 &&
                        isWater(slotId) ||
                kind == 0 &&
                        isEmpty(slotId))
            return true;
        return false;
    }

    /**
     * Picks a playing player to take over. A group-0 sound can be taken when remaining <=
     * priority. A grouped sound needs remaining < priority when the requester is in group 0, and
     * remaining <= priority when the requester is also grouped. With a single player,
     * bestRemaining starts at MAX_VALUE, so only the priority test decides.
     */
    private static final AudioPlayer findChannel(int slotId) {
        SoundSlot slot;
        int priority = (slot = players[slotId]).priority;
        int group = slot.group;
        int bestIndex = -1;
        int bestRemaining = Integer.MAX_VALUE;
        for (int k = 0; k < 1; k++)
            if (levels[k] != null && levels[k].isPlaying(true)) {
                int remaining = levels[k].remaining();
                int candGroup;
                if (
                        (candGroup = ((AudioPlayer) levels[k]).slot.group) == 0 &&
                                remaining <= priority &&
                                remaining <= bestRemaining ||
                                candGroup != 0 &&
                                        group == 0 &&
                                        remaining < priority &&
                                        remaining < bestRemaining ||
                                candGroup != 0 &&
                                        group != 0 &&
                                        remaining <= priority &&
                                        remaining < bestRemaining) {
                    bestIndex = k;
                    bestRemaining = remaining;
                }
            }

        if (bestIndex != -1) {
            boolean looping = ((AudioPlayer) levels[bestIndex]).slot.looping;
            int id = ((AudioPlayer) levels[bestIndex]).slot.id;
            int candGroup = ((AudioPlayer) levels[bestIndex]).slot.group;
            int volume = levels[bestIndex].volume;
            stopChannel(packCommand(CMD_STOP_CHANNEL + candGroup,
                    id,
                    0,
                    0));
            // re-queue the interrupted loop unless a pending command already covers it
            if (looping && candGroup != group) {
                // The pre-empted loop is queued to play again at its old volume unless a pending
                // stop-all, a stop for its group or a play for the same slot is already queued.
                int free = 1;
                for (int q = 0; q < cursorY; q++) {
                    int kind = (queue[q] & 0xf0000000) >> 28;
                    int target = (queue[q] & 0xfc00000) >> 22;
                    if (kind == CMD_STOP_ALL ||
                            kind == CMD_STOP_CHANNEL + candGroup &&
                                    (target == -1 ||
                                            target == id) ||
                            kind == CMD_PLAY_ONCE + candGroup &&
                                    target == id) {
                        free = 0;
                        break;
                    }
                }

                if (free != 0)
                    enqueueCommand(CMD_PLAY_ONCE + candGroup,
                            id,
                            volume,
                            0);
            }
            return levels[bestIndex];
        } else
            return null;
    }

    /**
     * Switching to mode 0 disables the channel, which saves the old mode. Switching up from 0
     * stores the new mode in directionOffsets first, so setEnabled restores it. A change between
     * two non-zero modes only raises changedFlags.
     */
    private static final void setChannelState(int mode, int channel) {
        if (modeTableA[channel] != mode) {
            int previous = modeTableA[channel];
            if (mode == 0 && previous != 0) {
                setEnabled(false, channel);
                modeTableA[channel] = mode;
            } else if (mode != 0 && previous == 0) {
                directionOffsets[channel] = mode;
                setEnabled(true, channel);
            } else {
                changedFlags[channel] = true;
                modeTableA[channel] = mode;
            }
        }
    }

    public static boolean isChanged(int channel) {
        return changedFlags[channel];
    }

    /**
     * Runs only once: paused is set even when reading fails partway. Layout after 3 skipped bytes
     * and a count byte: each slot has a presence flag, then six one-byte fields (looping,
     * priority, group, duration, flag, parent). A slot with parent -1 is followed by a 4-byte
     * length and its data. offset tracks the absolute position, so the first such slot gets offset
     * 11: 4 + 1 + 6.
     */
    public static final void loadSounds() {
        if (!paused) {
            Object marker = null;
            try {
                InputStream resourceAsStream = instance.getClass().getResourceAsStream(toAbsolutePath("/audio"));
                DataInputStream stream;
                (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
                int count = stream.readUnsignedByte();
                int offset = 4;
                for (int slotIndex = 0; slotIndex < count; slotIndex++) {
                    offset++;
                    if (stream.readBoolean()) {
                        boolean looping = stream.readBoolean();
                        int priority = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        int duration = stream.readUnsignedByte();
                        boolean flag = stream.readBoolean();
                        byte parent = stream.readByte();
                        offset += 6;
                        int parentIndex = parent;
                        if (parent == -1)
                            parentIndex = slotIndex;
                        int slotOffset = offset;
                        // A parent must appear earlier in the file, since its slot is looked up
                        // here; otherwise the exception ends loading.
                        if (parentIndex != slotIndex)
                            slotOffset = players[parentIndex].offset;
                        players[slotIndex] = newSoundSlot(slotIndex,
                                priority,
                                group,
                                duration,
                                looping,
                                flag,
                                parentIndex,
                                slotOffset);
                        if (parent == -1) {
                            int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += 4 + length;
                        }
                    }
                }

                stream.close();
                for (int n = 0; n < 1; n++)
                    levels[n] = createPlayer();

            } catch (Exception ignored) {
            }
            paused = true;
        }
    }

    public static void initSounds() {
        loadSounds();
    }

    /**
     * Slots that fail the record check lose their stored sound, and a player bound to such a slot
     * is released and detached.
     */
    public static final int countLoaded() {
        int count = 0;
        for (int id = 0; id < SOUND_SLOTS; id++) {
            boolean loaded;
            if (loaded = isLoaded(id))
                count++;
            if (!loaded) {
                loadedSounds[id] = null;
                for (int n = 0; n < 1; n++)
                    if (levels[n] != null &&
                            ((AudioPlayer) levels[n]).slot != null &&
                            ((AudioPlayer) levels[n]).slot.id == id) {
                        levels[n].release();
                        ((AudioPlayer) levels[n]).slot = null;
                    }

            }
        }

        return count;
    }

    public static final void openAudioStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/audio")));
            bonusPoints2 = 0;
            index = 0;
        }
    }

    /**
     * The data stream only moves forward: bonusPoints2 holds how many bytes have been consumed so
     * far, and each read skips from there to the slot's offset. Slots must therefore be read in
     * ascending offset order, and a slot that shares its parent's offset can't be read again after
     * the parent. For example, with bonusPoints2 at 11 and a slot at offset 30 holding 100 bytes,
     * 19 bytes are skipped and bonusPoints2 becomes 134.
     */
    private static final byte[] readSoundData(SoundSlot slot) {
        try {
            dataStream.skipBytes(slot.offset - bonusPoints2);
            int length;
            byte[] data = new byte[length = dataStream.readInt()];
            readFully(dataStream,
                    data,
                    0,
                    length);
            bonusPoints2 = slot.offset + 4 + length;
            return data;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static final Object getSound(int id) {
        return readSoundData(players[id]);
    }

    private static final boolean hasPendingDuplicate(int id) {
        // The scan starts at id + 1 because a slot without a parent records its own index as
        // parent and must not match itself.
        for (int next = id + 1; next < SOUND_SLOTS; next++)
            if (isPendingFor(id,
                    next))
                return true;
        return false;
    }

    private static final boolean isPendingFor(int id, int other) {
        if (loadedSounds[other] == null &&
                players[other] != null &&
                players[other].parent == id)
            return true;
        return false;
    }

    private static void storeSound(int id, Object value) {
        loadedSounds[id] = value;
    }

    /**
     * Handles one slot per call and returns true once all SOUND_SLOTS slots are done, closing the
     * stream. A slot is read from the stream only if it is loaded and still empty, or if a later
     * slot naming it as parent is still empty. The same object is then stored into every such
     * child, because a child's offset equals the parent's and could not be reached again by the
     * forward-only stream.
     */
    public static final boolean advanceLoad() {
        if (index < SOUND_SLOTS) {
            boolean loaded = isLoaded(index);
            int needs = loadedSounds[index] == null &&
                    loaded ? 1 : 0;
            boolean dup = hasPendingDuplicate(index);
            if (needs != 0 || dup) {
                Object value;
                if (needs == 0 &&
                        (!dup ||
                                loadedSounds[index] != null))
                    value = loadedSounds[index];
                else
                    value = getSound(index);
                if (needs != 0)
                    storeSound(index, value);
                if (dup) {
                    for (int next = index + 1; next < SOUND_SLOTS; next++)
                        if (isPendingFor(index,
                                next))
                            storeSound(next,
                                    value);
                }
            }
            if (loaded)
                levelIds2[1]++;
            index++;
        }
        if (index == SOUND_SLOTS) {
            closeStream();
            return true;
        } else
            return false;
    }

    public static final void pauseAll() {
        running = true;
        for (int n = 0; n < 1; n++)
            if (levels[0] != null)
                levels[0].setPaused(true);

    }

    public static final void resumeAll() {
        running = false;
        for (int n = 0; n < 1; n++)
            if (levels[0] != null)
                levels[0].resume();

    }

    /**
     * Only channels 1 and 2 are handled. All slots in the group are stopped, and a looping sound
     * is queued again at its old volume, so it restarts from the start.
     */
    public static final void stopSlot(int channel) {
        if (channel != 1 &&
                channel != 2)
            return;
        int slotId;
        if ((slotId = activeSound[channel]) == -1)
            return;
        SoundSlot slot;
        if ((slot = players[slotId]) == null)
            return;
        AudioPlayer player;
        if ((player = findPlayer(slotId)) == null)
            return;
        int volume = player.volume;
        enqueueCommand(CMD_STOP_CHANNEL + channel,
                63,
                0,
                0);
        if (slot.looping)
            enqueueCommand(CMD_PLAY_ONCE + channel,
                    slotId,
                    volume,
                    0);
    }

    private static boolean isLoaded(int id) {
        if (players[id] != null &&
                isKeyHeld(readRecordValue(7, id, 0)))
            return true;
        return false;
    }

    public static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
        }
    }

    private static final AudioPlayer findPlayer(int slotId) {
        for (int n = 0; n < 1; n++) {
            AudioPlayer player;
            if ((player = levels[0]) != null &&
                    player.slot != null &&
                    player.slot.id == slotId &&
                    player.isPlaying(true))
                return player;
        }

        return null;
    }

    /**
     * Enabling restores the saved mode, or 1 when none was saved. Disabling saves the current mode
     * and sets it to 0. For channel 0 it queues a stop for every group-0 slot; other channels act
     * on the player of that group instead.
     */
    private static final void setEnabled(boolean enabled, int channel) {
        if (enabled != isEnabled(channel)) {
            enabledFlags[channel] = enabled;
            if (enabled) {
                if (directionOffsets[channel] != 0)
                    modeTableA[channel] = directionOffsets[channel];
                else
                    modeTableA[channel] = 1;
                if (channel != 0) {
                    for (int n = 0; n < 1; n++)
                        if (levels[0] != null &&
                                ((AudioPlayer) levels[0]).slot != null &&
                                ((AudioPlayer) levels[0]).slot.group == channel) {
                            levels[0].resume();
                            changedFlags[channel] = true;
                        }

                }
            } else {
                directionOffsets[channel] = modeTableA[channel];
                modeTableA[channel] = 0;
                if (channel == 0)
                    enqueueCommand(CMD_STOP_CHANNEL,
                            63,
                            0,
                            0);
                else {
                    for (int n = 0; n < 1; n++)
                        if (levels[0] != null &&
                                ((AudioPlayer) levels[0]).slot != null &&
                                ((AudioPlayer) levels[0]).slot.group == channel) {
                            levels[0].setPaused(false);
                            changedFlags[channel] = false;
                        }

                }
            }
        }
    }

    private static final boolean isActive(int channel) {
        if (enabledFlags[channel] &&
                modeTableA[channel] != 0)
            return true;
        return false;
    }

    public static boolean isAnyPlaying() {
        for (int n = 0; n < 1; n++)
            if (levels[0] != null && levels[0].isPlaying(true))
                return true;
        return false;
    }

    public static AudioPlayer createPlayer() {
        return new MidiPlayer();
    }

    public static SoundSlot newSoundSlot(int index,
                                         int priority,
                                         int group,
                                         int duration,
                                         boolean looping,
                                         boolean flag,
                                         int parent,
                                         int offset) {
        return new SoundSlot(index,
                priority,
                group,
                duration,
                looping,
                parent,
                offset);
    }

    /**
     * Ids without their own case return -1. The value for id 22 is the same one paintReport passes
     * to drawPacked.
     */
    public static final long getStringHash(int id) {
        switch (id) {
            case 91:
                return 7600249580945491L;
            case 93:
                return 7600064897351710L;
            case 89:
                return 7600052012449921L;
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 78:
            case 80:
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 87:
            case 88:
            case 90:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 101:
            case 103:
            case 104:
            case 106:
            default:
                return -1;
            case 105:
                return 4503775730466949L;
            case 24:
                return 281479283081246L;
            case 102:
                return 4504024838569999L;
            case 84:
                return 5348204955172894L;
            case 5:
                return 24770644064665621L;
            case 22:
                return 11534556L;
            case 100:
                return 7318688705019968L;
            case 77:
                return 9289090850488335L;
            case 79:
                return 9289090850488350L;
            case 42:
                return 8162950426001438L;
        }
    }

    public static final String getString(int id) {
        if (id < 0)
            return null;
        else
            return strings[id];
    }

    /**
     * Example: id 56 gives menu label 3 and id 60 gives label 7; id 0 gives strings[8].
     */
    public static final String getStringOrFallback(int id) {
        if (id >= 56)
            return getMenuLabel(3 + id - 56);
        else
            return strings[8 + id];
    }

    /**
     * The header is 3 bytes plus a 2-byte count, so offset starts at 5. flagBits[id] keeps the
     * absolute offset of each entry's length field. Ids not in the file stay 0, and the loaders
     * skip them as absent. An entry id of 421 or more ends the scan through the caught exception.
     */
    public static final void loadStringIndex() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/pris").append(getLanguageCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int entryCount = stream.readUnsignedShort();
            int offset = 5;
            for (int e = 0; e < entryCount; e++) {
                int entryId = stream.readUnsignedShort();
                offset += 2;
                flagBits[entryId] = offset;
                int entryLength = stream.readUnsignedShort();
                stream.skipBytes(entryLength);
                offset += 2 + entryLength;
            }

            stream.close();
            return;
        } catch (Exception ignored) {
        }
    }

    public static final int countMissingStrings() {
        int missing = 0;
        for (int id = 0; id < 421; id++)
            if (!isKeyHeld(readRecordValue(5, id, 0))) strings[id] = null;
            else if (strings[id] == null &&
                    flagBits[id] != 0)
                missing++;

        return missing;
    }

    public static final void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/pris").append(getLanguageCode()).toString()));
            bonusPoints2 = 0;
            index = -1;
            advanceIndex();
        }
    }

    /**
     * Reads at most one new string per call, in id order. Entries must lie in ascending id order
     * in the file, because the stream only skips forward. The entry body is read with readUTF,
     * which consumes its own 2-byte length.
     */
    public static final boolean readStrings() {
        int done = 0;
        while (index < 421 && done == 0) try {
            dataStream.skipBytes(flagBits[index] - bonusPoints2);
            int length = dataStream.readUnsignedShort();
            if (strings[index] == null) {
                strings[index] = dataStream.readUTF();
                levelIds2[1]++;
                done = 1;
            } else
                dataStream.skipBytes(length);
            bonusPoints2 = flagBits[index] + 2 + length;
            advanceIndex();
        } catch (Exception ignored) {
        }
        if (index == 421) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
            return true;
        } else
            return false;
    }

    /**
     * Acts as a toggle: when a report exists it is cleared and the screen marked dirty. Otherwise
     * cursorX3 is set to -1 and the strings are reloaded for the check pass. The old value is then
     * restored and the strings are reloaded again before the report is stored.
     */
    public static final void buildReport() {
        if (currentText != null) {
            currentText = null;
            markDirty(true);
        } else {
            cursorY2 = cursorX3;
            cursorX3 = -1;
            countMissingStrings();
            openStringStream();
            while (!readStrings()) ;
            StringBuffer buffer = new StringBuffer();
            StringBuffer buffer1 = new StringBuffer();
            try {
                DataInputStream stream;
                // Records run until an id of -1. Each has a count, then per entry a kind, an arg
                // and one value byte, plus a second value byte only when kind is non-zero.
                // Non-zero results build text such as "12=0:3,2:1; 40=1:2".
                for (short id = (stream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/$check")))).readShort();
                     id != -1;
                     id = stream.readShort()) {
                    byte kindCount = stream.readByte();
                    for (int slot = 0; slot < kindCount; slot++) {
                        byte kind = stream.readByte();
                        int arg = stream.readUnsignedByte();
                        byte valueA;
                        byte valueB = valueA = stream.readByte();
                        if (kind != 0)
                            valueB = stream.readByte();
                        String text = getString(id);
                        buffer1.setLength(0);
                        int result;
                        if (text != null &&
                                (result = checkTextFit(text, valueB, valueA, arg, kind != 0, kind == 2)) != 0) {
                            if (buffer1.length() != 0)
                                buffer1.append(",");
                            buffer1.append(slot);
                            buffer1.append(":");
                            buffer1.append(result);
                        }
                    }

                    if (buffer1.length() != 0) {
                        if (buffer.length() != 0)
                            buffer.append("; ");
                        buffer.append(id);
                        buffer.append("=");
                        buffer.append(buffer1);
                    }
                }

                stream.close();
                System.gc();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            cursorX3 = cursorY2;
            countMissingStrings();
            openStringStream();
            while (!readStrings()) ;
            currentText = buffer.toString();
        }
    }

    /**
     * The static graphics field is swapped for the given one while the helpers draw, then put
     * back. An empty report fills only the top half of the x by y area.
     */
    public static final void paintReport(Graphics graphics, int x, int y) {
        if (currentText != null) {
            if (currentText.length() > 0) {
                Graphics oldGraphics = AppTHQPrison.graphics;
                AppTHQPrison.graphics = graphics;
                drawPacked(11534556L);
                paintFrame(0xff0000);
                int code = getButtonCode(true, true);
                drawWrappedText(graphics,
                        0,
                        0,
                        screenWidth,
                        screenHeight,
                        currentText,
                        code,
                        code, 20);
                popClip();
                AppTHQPrison.graphics = oldGraphics;
            } else {
                setColor(graphics, 65280);
                fillRectangle(graphics, 0, 0, x, y >> 1);
            }
        }
    }

    /**
     * Skips ids whose record check fails or that have no entry in the string file.
     */
    private static void advanceIndex() {
        index++;
        while (index < 421 && (!isKeyHeld(readRecordValue(5, index, 0)) || flagBits[index] == 0))
            index++;
    }

}
