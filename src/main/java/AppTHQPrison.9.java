import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet and game-state machine. Each numbered state has table rows that pack its actions and
 * timing, and a bitmask of the elements it may show.
 */
public class AppTHQPrison extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static Display display;
    public static AppTHQPrison instance;
    public static int globalValue1;
    public static int globalValue2;
    public static int globalValue3;
    private static int globalValue4;
    public static int globalValue5;
    public static int globalValue6;
    private static boolean globalFlag1;
    private static boolean globalFlag2;
    private static boolean globalFlag3;
    private static byte[][] byteTable1;
    private static int globalValue7;
    public static int globalValue8;
    public static int globalValue9;
    private static int globalValue10;
    private static int globalValue11;
    private static int globalValue12;
    private static int globalValue13;
    private static boolean globalFlag4;
    private static int globalValue14;
    private static int globalValue15;
    private static int globalValue16;
    private static int globalValue17;
    private static int globalValue18;
    public static int globalValue19;
    private static int globalValue20;
    private static int globalValue21;
    private static int globalValue22;
    private static int globalValue23;
    private static boolean globalFlag5;
    private static boolean globalFlag6;
    // One bit per element (9 bytes = 72 elements) for every state
    private static byte[][] stateElementMasks;
    private static int[] stateListSelection;
    /**
     * Reset whenever a state starts its timer, and also through resetTicker.
     */
    private static final Ticker ticker;
    private static int currentState;
    private static int globalValue24;
    /**
     * One element per slot, indexed by the element's type from table 1. -128 marks an empty slot.
     */
    private static int[] elementSlots;
    /**
     * Elements of type 2 in the order they were added. Only the first listElementCount entries are
     * valid.
     */
    private static int[] listElements;
    private static int listElementCount;
    private static int stateStartTime;
    private static int stateEndTime;
    private static int currentTime;
    private static boolean repaintNeeded;
    private static boolean redrawRequested;
    private static boolean redrawActive;
    private static Overlay overlay;
    private static int menuItemCount;
    private static int menuSelection;
    private static boolean drawActionDone;
    private static boolean extraActionDone;
    private static boolean stateDrawn;
    private static boolean elementsFrozen;
    /**
     * Last overlay element seen by updateOverlay. -128 means none, and also forces a resync on the
     * next check.
     */
    private static int overlayElement;
    private static int[] intTable1;
    private static String pendingUrl;
    public static int randomSeed;
    public static StringBuffer textBuffer;
    public static StringBuffer auxTextBuffer;
    public static int globalValue25;
    private static String globalText1;
    private static String globalText2;
    private static int globalValue26;
    private static int globalValue27;
    private static int globalValue28;
    private static int globalValue29;
    private static int globalValue30;
    private static int globalValue31;
    private static int globalValue32;
    public static int globalValue33;
    public static byte globalByte1;
    public static int globalValue34;
    public static byte globalByte2;
    public static byte globalByte3;
    private static int globalValue35;
    public static int globalValue36;
    public static int globalValue37;
    public static int globalValue38;
    public static int globalValue39;
    public static int globalValue40;
    public static int globalValue41;
    public static int globalValue42;
    public static byte globalByte4;
    public static byte globalByte5;
    public static byte globalByte6;
    public static int[] intTable2;
    public static byte[] byteArray1;
    public static byte[] byteArray2;
    public static int[] intTable3;
    public static int[] intTable4;
    public static int[] intTable5;
    public static int[] intTable6;
    public static int[] intTable7;
    public static byte[] byteArray3;
    private static int globalValue43;
    private static int globalValue44;
    private static int globalValue45;
    private static int globalValue46;
    public static final byte[] CONSTANT_BYTES;
    public static byte[] byteArray4;
    public static int globalValue47;
    public static int globalValue48;
    public static int globalValue49;
    public static int globalValue50;
    public static int globalValue51;
    private static int[] intTable8;
    private static int[] intTable9;
    private static int[] intTable10;
    private static int globalValue52;
    private static int globalValue53;
    private static int globalValue54;
    private static int globalValue55;
    private static int globalValue56;
    private static int globalValue57;
    public static final int CONSTANT_1;
    public static int globalValue58;
    private static int globalValue59;
    public static final int CONSTANT_2;
    public static final int CONSTANT_3;
    public static final int CONSTANT_4;
    public static final int CONSTANT_5;
    public static final int CONSTANT_6;
    public static final int CONSTANT_7;
    public static final int CONSTANT_8;
    public static final int CONSTANT_9;
    public static final int CONSTANT_10;
    public static final int CONSTANT_11;
    public static final int CONSTANT_12;
    public static final int CONSTANT_13;
    public static final int CONSTANT_14;
    public static final int CONSTANT_15;
    public static final int CONSTANT_16;
    public static final int CONSTANT_17;
    public static final int CONSTANT_18;
    public static final int CONSTANT_19;
    public static final int CONSTANT_20;
    public static final int CONSTANT_21;
    public static final int CONSTANT_22;
    public static final int CONSTANT_23;
    public static final int CONSTANT_24;
    public static final int CONSTANT_25;
    public static final int CONSTANT_26;
    public static final int CONSTANT_27;
    public static final int CONSTANT_28;
    public static int globalValue60;
    public static int globalValue61;
    public static int globalValue62;
    public static int globalValue63;
    public static int globalValue64;
    private static int globalValue65;
    public static int globalValue66;

    // Evaluates condition (id & 0x7f); ids above 127 negate the result
    private static final boolean checkCondition(int id) {
        // Unknown ids and id 0 evaluate to true. So an element with no condition row is always
        // shown, and id 128 is always false.
        boolean result = true;
        switch (id & 0x7f) {
            case 1:
                result = condition1();
                break;
            case 2:
                result = condition2();
                break;
            case 3:
                result = condition3();
                break;
            case 4:
                result = condition4();
                break;
            case 5:
                result = condition5();
                break;
            case 6:
                result = condition6();
                break;
            case 7:
                result = condition7();
                break;
            case 8:
                result = condition8();
                break;
            case 9:
                result = condition9();
                break;
            case 10:
                result = condition10();
                break;
            case 11:
                result = condition11();
                break;
            case 12:
                result = condition12();
                break;
            case 13:
                result = condition13();
                break;
            case 14:
                result = condition14();
                break;
            case 15:
                result = condition15();
                break;
            case 16:
                result = condition16();
                break;
            case 17:
                result = condition17();
                break;
            case 18:
                result = condition18();
                break;
            case 19:
                result = condition19();
                break;
            case 20:
                result = condition20();
                break;
            case 21:
                result = condition21();
                break;
            case 22:
                result = condition22();
                break;
            case 23:
                result = condition23();
                break;
            case 24:
                result = condition24();
                break;
            case 25:
                result = condition25();
                break;
            case 26:
                result = condition26();
                break;
            case 27:
                result = condition27();
                break;
            case 28:
                result = condition28();
                break;
            case 29:
                result = condition29();
                break;
            case 30:
                result = condition30();
                break;
            case 31:
                result = condition31();
                break;
            case 32:
                result = condition32();
                break;
            case 33:
                result = condition33();
                break;
            case 34:
                result = condition34();
                break;
            case 35:
                result = condition35();
                break;
            case 36:
                result = condition36();
                break;
            case 37:
                result = condition37();
                break;
            case 38:
                result = condition38();
                break;
            case 39:
                result = condition39();
                break;
            case 40:
                result = condition40();
                break;
            case 41:
                result = condition41();
                break;
            case 42:
                result = condition42();
                break;
            case 43:
                result = condition43();
                break;
            case 44:
                result = condition44();
                break;
            case 45:
                result = condition45();
                break;
            case 46:
                result = condition46();
                break;
            case 47:
                result = condition47();
                break;
            case 48:
                result = condition48();
                break;
            case 49:
                result = condition49();
                break;
            case 50:
                result = condition50();
                break;
            case 51:
                result = condition51();
                break;
            case 52:
                result = condition52();
                break;
            case 53:
                result = condition53();
                break;
            case 54:
                result = condition54();
                break;
            case 55:
                result = condition55();
                break;
            case 56:
                result = condition56();
                break;
            case 57:
                result = condition57();
                break;
            case 58:
                result = condition58();
                break;
            case 59:
                result = condition59();
                break;
            case 60:
                result = condition60();
                break;
            case 61:
                result = condition61();
                break;
            default:
                break;
        }
        // Bit 7 inverts the looked-up condition. For example, 0x85 is "not condition 5".
        if (id > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    /**
     * Draws the current state once per call. States without a case (78, 81, 83 and anything out of
     * range) still get beginDraw and finishDraw.
     */
    public static final void paintState(Graphics graphics) {
        // Sampled before the readiness check, so the time updateState compares against advances
        // even on frames that are not drawn.
        currentTime = getTime();
        if (!isReadyToDraw()) {
            return;
        }
        repaintNeeded = false;
        // A redraw request made while drawing is kept for the next frame. Only the one pending at
        // entry is visible as redrawActive during this draw.
        redrawActive = redrawRequested;
        redrawRequested = false;
        beginDraw(graphics);
        switch (currentState) {
            case 1:
                drawState1();
                break;
            case 2:
                drawState2();
                break;
            case 3:
                drawState3();
                break;
            case 4:
                drawState4();
                break;
            case 5:
                drawState5();
                break;
            case 6:
                drawState6();
                break;
            case 7:
                drawState7();
                break;
            case 8:
                drawState8();
                break;
            case 9:
                drawState9();
                break;
            case 10:
                drawState10();
                break;
            case 11:
                drawState11();
                break;
            case 12:
                drawState12();
                break;
            case 13:
                drawState13();
                break;
            case 14:
                drawState14();
                break;
            case 15:
                drawState15();
                break;
            case 16:
                drawState16();
                break;
            case 17:
                drawState17();
                break;
            case 18:
                drawState18();
                break;
            case 19:
                drawState19();
                break;
            case 20:
                drawState20();
                break;
            case 21:
                drawState21();
                break;
            case 22:
                drawState22();
                break;
            case 23:
                drawState23();
                break;
            case 24:
                drawState24();
                break;
            case 25:
                drawState25();
                break;
            case 26:
                drawState26();
                break;
            case 27:
                drawState27();
                break;
            case 28:
                drawState28();
                break;
            case 29:
                drawState29();
                break;
            case 30:
                drawState30();
                break;
            case 31:
                drawState31();
                break;
            case 32:
                drawState32();
                break;
            case 33:
                drawState33();
                break;
            case 34:
                drawState34();
                break;
            case 35:
                drawState35();
                break;
            case 36:
                drawState36();
                break;
            case 37:
                drawState37();
                break;
            case 38:
                drawState38();
                break;
            case 39:
                drawState39();
                break;
            case 40:
                drawState40();
                break;
            case 41:
                drawState41();
                break;
            case 42:
                drawState42();
                break;
            case 43:
                drawState43();
                break;
            case 44:
                drawState44();
                break;
            case 45:
                drawState45();
                break;
            case 46:
                drawState46();
                break;
            case 47:
                drawState47();
                break;
            case 48:
                drawState48();
                break;
            case 49:
                drawState49();
                break;
            case 50:
                drawState50();
                break;
            case 51:
                drawState51();
                break;
            case 52:
                drawState52();
                break;
            case 53:
                instance.drawState53();
                break;
            case 54:
                drawState54();
                break;
            case 55:
                drawState55();
                break;
            case 56:
                drawState56();
                break;
            case 57:
                drawState57();
                break;
            case 58:
                drawState58();
                break;
            case 59:
                drawState59();
                break;
            case 60:
                drawState60();
                break;
            case 61:
                drawState61();
                break;
            case 62:
                drawState62();
                break;
            case 63:
                drawState63();
                break;
            case 64:
                drawState64();
                break;
            case 65:
                drawState65();
                break;
            case 66:
                drawState66();
                break;
            case 67:
                drawState67();
                break;
            case 68:
                drawState68();
                break;
            case 69:
                drawState69();
                break;
            case 70:
                drawState70();
                break;
            case 71:
                drawState71();
                break;
            case 72:
                drawState72();
                break;
            case 73:
                drawState73();
                break;
            case 74:
                drawState74();
                break;
            case 75:
                drawState75();
                break;
            case 76:
                drawState76();
                break;
            case 77:
                drawState77();
                break;
            case 79:
                drawState79();
                break;
            case 80:
                drawState80();
                break;
            case 82:
                drawState82();
                break;
            case 84:
                drawState84();
                break;
            case 85:
                drawState85();
                break;
            case 86:
                drawState86();
                break;
            case 87:
                instance.drawState87();
                break;
            case 88:
                drawState88();
                break;
            case 89:
                drawState89();
                break;
            case 90:
                drawState90();
                break;
            case 91:
                instance.drawState91();
                break;
            case 92:
                drawState92();
                break;
            case 93:
                drawState93();
                break;
            case 94:
                drawState94();
                break;
            case 95:
                drawState95();
                break;
            case 96:
                drawState96();
                break;
            case 97:
                drawState97();
                break;
            case 98:
                drawState98();
                break;
            case 99:
                drawState99();
                break;
            case 100:
                drawState100();
                break;
            case 101:
                drawState101();
                break;
            case 102:
                drawState102();
                break;
            case 103:
                drawState103();
                break;
            case 104:
                drawState104();
                break;
            case 105:
                drawState105();
                break;
            case 106:
                drawState106();
                break;
            case 107:
                drawState107();
                break;
            case 108:
                drawState108();
                break;
            case 109:
                instance.drawState109();
                break;
            case 110:
                instance.drawState110();
                break;
            case 111:
                instance.drawState111();
                break;
            case 112:
                drawState112();
                break;
            case 113:
                drawState113();
                break;
            case 114:
                drawState114();
                break;
            default:
                break;
        }
        finishDraw();
        redrawActive = false;
        // Setting this lets updateState run the once-per-state draw action and the extra action.
        // Both wait for the first completed draw.
        stateDrawn = true;
    }

    public static final void resetTicker() {
        ticker.reset();
    }

    // Per-frame update: timeout event, state actions and overlay
    public static final void updateState() {
        if (currentTime >= stateEndTime) {
            triggerEvent(67);
        }
        int actions;
        // Table 0, column 0 packs four action ids. Bits 0-7 run every frame, 8-15 on exit, 16-23
        // on entry, and 24-31 once after the first draw. For example, 0x04030201 gives per-frame
        // 1, exit 2, entry 3 and after-draw 4.
        runAction((actions = getTableValue(0, currentState, 0)) & 0xff);
        if (stateDrawn) {
            if (!drawActionDone) {
                drawActionDone = true;
                runAction(actions >>> 24);
            }
            if (!extraActionDone) {
                extraActionDone = true;
                // Bits 8-15 of table 0, column 1 select the extra action. The top 16 bits of the
                // same word are the state's duration.
                runExtraAction(getTableValue(0, currentState, 1) >> 8 & 0xff);
            }
        }
        if (overlay != null) {
            overlay.update();
            updateOverlay();
        }
    }

    /**
     * When the overlay's element changes, slots 0 and 5 are emptied before the new element is
     * added. If the overlay now reports -128, the state's own elements are re-evaluated instead.
     */
    private static void updateOverlay() {
        if (overlay != null) {
            int element = overlay.getElement();
            if (overlayElement != element) {
                removeElement(elementSlots[0]);
                removeElement(elementSlots[5]);
                if (element != -128) {
                    overlayElement = element;
                    addElement(element);
                } else {
                    overlayElement = -128;
                    refreshElements();
                }
                requestRedraw(true);
            }
        }
    }

    /**
     * Does nothing while elements are frozen or while every element's condition still matches its
     * visibility. Otherwise it rebuilds from scratch and requests a redraw.
     */
    public static final void refreshElements() {
        if (!elementsFrozen) {
            if (!elementsChanged()) {
                return;
            }
            clearElements();
            rebuildElements();
            requestRedraw(true);
        }
    }

    /**
     * Clears the three per-visit flags first, so the after-draw and extra actions can fire again
     * in the new state.
     */
    private static final void enterState() {
        drawActionDone = false;
        stateDrawn = false;
        extraActionDone = false;
        runAction(getTableValue(0, currentState, 0) >> 16 & 0xff);
        int kind;
        // Table 0, column 2, low byte is the state kind. Kind 2 is a menu whose stored selection
        // is pulled back to the last item if it is past the end.
        if ((kind = getTableValue(0, currentState, 2) & 0xff) == 1) {
            setupKindOneState();
        } else if (kind == 2) {
            menuItemCount = getMenuItemCount();
            menuSelection = getMenuSelection();
            if (menuSelection >= menuItemCount) {
                menuSelection = menuItemCount - 1;
                setMenuSelection(menuSelection);
            }
        }
        // Must run after the entry action, so element conditions see any values that action set.
        rebuildElements();
        startStateTimer();
    }

    /**
     * Runs the after-draw action here if the state was left before it ran. That way it fires once
     * per visit whether or not the state was ever drawn.
     */
    private static final void exitState() {
        int actions = getTableValue(0, currentState, 0);
        if (!drawActionDone) {
            runAction(actions >>> 24);
            drawActionDone = true;
        }
        runAction(actions >> 8 & 0xff);
        if (overlay != null) {
            Overlay.release();
        }
        // The overlay, menu and element state are per-state. They are all dropped here so the next
        // state's enterState starts empty.
        overlay = null;
        menuItemCount = 0;
        menuSelection = 0;
        clearElements();
        releaseStateData();
    }

    // Row in table 4 whose key matches the current state and the element
    private static final int findElementRow(int element) {
        // Element ids sit in the upper half and state ids in the lower 16 bits. State 13 with
        // element 5 gives 13 | 5 << 16 = 327693. Linear scan; the first match wins.
        int key = currentState | element << 16;
        int rowCount = getTableRowCount(4);
        for (int row = 0; row < rowCount; row++) {
            if (getTableValue(4, row, 0) == key) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Returns condition id 0 when no row exists. checkCondition treats 0 as true.
     */
    private static final int getElementCondition(int element) {
        int row;
        if ((row = findElementRow(element)) == -1) {
            return 0;
        }
        return getTableValue(4, row, 1);
    }

    /**
     * Fills the element masks for all states. Element = byte index * 8 + bit number. For example,
     * 24 (bits 3 and 4) enables elements 3 and 4, 68 enables 2 and 6, -128 enables element 7, and
     * [38][7] = 3 enables elements 56 and 57.
     */
    public static void initStateElements() {
        clearElements();
        byte[] mask1 = stateElementMasks[1];
        Object none = null;
        mask1[0] = 1;
        stateElementMasks[2][0] = 24;
        stateElementMasks[3][0] = 1;
        stateElementMasks[4][0] = 68;
        stateElementMasks[5][0] = 1;
        stateElementMasks[6][0] = 24;
        stateElementMasks[7][0] = 1;
        stateElementMasks[8][0] = 24;
        stateElementMasks[9][0] = 1;
        stateElementMasks[10][0] = 1;
        stateElementMasks[11][0] = 1;
        byte[] mask13;
        (mask13 = stateElementMasks[13])[0] = 64;
        mask13[1] = 2;
        mask13[4] = -2;
        mask13[5] = 15;
        stateElementMasks[14][0] = -128;
        byte[] mask15;
        (mask15 = stateElementMasks[15])[1] = 16;
        mask15[2] = -64;
        mask15[3] = 57;
        stateElementMasks[16][0] = 1;
        stateElementMasks[18][0] = 1;
        stateElementMasks[19][0] = 1;
        stateElementMasks[20][0] = 24;
        stateElementMasks[21][0] = 1;
        stateElementMasks[23][0] = 1;
        stateElementMasks[24][0] = 24;
        stateElementMasks[25][0] = 1;
        stateElementMasks[26][0] = 68;
        byte[] mask27;
        (mask27 = stateElementMasks[27])[0] = 64;
        mask27[1] = -128;
        byte[] mask28;
        (mask28 = stateElementMasks[28])[0] = 4;
        mask28[2] = 32;
        byte[] mask29;
        (mask29 = stateElementMasks[29])[0] = 64;
        mask29[1] = -128;
        stateElementMasks[30][0] = 1;
        stateElementMasks[31][0] = -128;
        stateElementMasks[32][0] = -128;
        byte[] mask33;
        (mask33 = stateElementMasks[33])[1] = -128;
        mask33[2] = 16;
        stateElementMasks[38][7] = 3;
        stateElementMasks[39][0] = 68;
        stateElementMasks[40][0] = 1;
        byte[] mask42;
        (mask42 = stateElementMasks[42])[0] = 4;
        mask42[2] = 32;
        stateElementMasks[43][0] = 24;
        stateElementMasks[44][0] = 1;
        byte[] mask45;
        (mask45 = stateElementMasks[45])[0] = -64;
        mask45[6] = 112;
        stateElementMasks[46][0] = 1;
        stateElementMasks[47][0] = 24;
        stateElementMasks[48][0] = 1;
        stateElementMasks[49][0] = 1;
        stateElementMasks[50][0] = 1;
        stateElementMasks[51][0] = 1;
        stateElementMasks[52][0] = 1;
        byte[] mask53;
        (mask53 = stateElementMasks[53])[1] = -128;
        mask53[2] = 16;
        stateElementMasks[54][0] = 1;
        stateElementMasks[55][0] = 1;
        byte[] mask59;
        (mask59 = stateElementMasks[59])[1] = 2;
        mask59[2] = 8;
        byte[] mask61;
        (mask61 = stateElementMasks[61])[0] = -128;
        mask61[2] = 16;
        byte[] mask64;
        (mask64 = stateElementMasks[64])[1] = -128;
        mask64[2] = 8;
        byte[] mask67;
        (mask67 = stateElementMasks[67])[0] = 64;
        mask67[1] = -128;
        stateElementMasks[68][0] = 1;
        byte[] mask70;
        (mask70 = stateElementMasks[70])[1] = 1;
        mask70[2] = 8;
        stateElementMasks[73][0] = 24;
        stateElementMasks[74][0] = -128;
        byte[] mask77;
        (mask77 = stateElementMasks[77])[0] = -128;
        mask77[2] = 4;
        stateElementMasks[79][0] = -128;
        byte[] mask80;
        (mask80 = stateElementMasks[80])[0] = -64;
        mask80[2] = 2;
        mask80[3] = 64;
        mask80[5] = 96;
        byte[] mask82;
        (mask82 = stateElementMasks[82])[0] = 64;
        mask82[2] = 3;
        mask82[3] = 64;
        mask82[5] = -124;
        mask82[6] = 1;
        stateElementMasks[84][7] = 24;
        // Byte 8, bit 0 is element 64, in the last of the nine bytes the loops read.
        stateElementMasks[87][8] = 1;
        stateElementMasks[89][0] = 1;
        stateElementMasks[90][0] = 1;
        stateElementMasks[91][0] = 1;
        stateElementMasks[92][0] = -128;
        stateElementMasks[101][0] = 1;
        stateElementMasks[102][0] = -128;
        stateElementMasks[103][0] = 24;
        stateElementMasks[107][0] = 24;
        byte[] mask109;
        (mask109 = stateElementMasks[109])[0] = 64;
        mask109[1] = -128;
        stateElementMasks[110][0] = 1;
        stateElementMasks[111][0] = 24;
        stateElementMasks[112][0] = -64;
        setStateOption(106, false);
    }

    // First pass adds list elements (type 2), second pass the others
    private static final void rebuildElements() {
        int listPass = 1;
        while (true) {
            byte[] mask = stateElementMasks[currentState];
            for (int index = 0; index < 9; index++) {
                byte bits = mask[index];
                int element = index << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        // Table 1, column 0 is the element type. Type 2 marks a list element.
                        int isList = getTableValue(1, element, 0) == 2 ? 1 : 0;
                        if ((listPass != 0 && isList != 0 || listPass == 0 && isList == 0) && checkCondition(getElementCondition(element) & 0xff)) {
                            addElement(element);
                        }
                    }
                    element++;
                }
            }
            if (listPass == 0) {
                // Resetting to -128 makes updateOverlay see a change whenever the overlay
                // currently reports an element. That re-adds the overlay element over anything
                // this rebuild placed in its slot.
                overlayElement = -128;
                updateOverlay();
                return;
            }
            int selection;
            // Only positive selections are clamped. A list that shrank from 5 to 3 entries moves
            // selection 4 to 2.
            if ((selection = stateListSelection[currentState]) > 0 && selection > listElementCount - 1) {
                stateListSelection[currentState] = listElementCount - 1;
            }
            listPass = 0;
        }
    }

    /**
     * Elements that are not type 2 replace whatever element already holds their type's slot. Type
     * 2 elements are appended, with no check for duplicates or for room in listElements.
     */
    public static final void addElement(int element) {
        int type;
        if ((type = getTableValue(1, element, 0)) == 2) {
            listElements[listElementCount++] = element;
            return;
        }
        elementSlots[type] = element;
    }

    /**
     * -128 is the empty marker and is ignored.
     */
    public static final void removeElement(int element) {
        if (element == -128) {
            return;
        }
        int type;
        if ((type = getTableValue(1, element, 0)) == 2) {
            for (int index = 0; index < listElementCount; index++) {
                if (listElements[index] == element) {
                    // Shifts the whole tail left. The last array entry keeps its old value, which
                    // lies past listElementCount. Only the first matching entry is removed.
                    System.arraycopy(listElements, index + 1, listElements, index, listElements.length - (index + 1));
                    listElementCount--;
                    return;
                }
            }
            return;
        }
        // Empties the slot for this element's type, even if a different element of that type
        // currently holds it.
        elementSlots[type] = -128;
    }

    // True when an element's condition no longer matches whether it is shown
    private static final boolean elementsChanged() {
        byte[] mask = stateElementMasks[currentState];
        for (int index = 0; index < 9; index++) {
            byte bits = mask[index];
            int element = index << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(getElementCondition(element) & 0xff)) {
                        if (!isElementActive(element)) {
                            return true;
                        }
                    } else if (isElementActive(element)) {
                        return true;
                    }
                }
                element++;
            }
        }
        return false;
    }

    private static final boolean isElementActive(int element) {
        int type;
        if ((type = getTableValue(1, element, 0)) == 2) {
            for (int index = 0; index < listElementCount; index++) {
                if (listElements[index] == element) {
                    return true;
                }
            }
        } else if (elementSlots[type] == element) {
            return true;
        }
        return false;
    }

    private static final void startStateTimer() {
        ticker.reset();
        stateStartTime = getTime();
        // The timer is set only when element 67's condition for this state holds.
        if (checkCondition(getElementCondition(67) & 0xff)) {
            int duration;
            // The top 16 bits of table 0, column 1 give a duration of 0 to 65535 time units. Zero
            // means the state never times out.
            if ((duration = getTableValue(0, currentState, 1) >>> 16) > 0) {
                stateEndTime = stateStartTime + duration;
                return;
            }
            stateEndTime = Integer.MAX_VALUE;
        }
    }

    private static final void clearElements() {
        listElementCount = 0;
        for (int index = 0; index < elementSlots.length; index++) {
            elementSlots[index] = -128;
        }
    }

    /**
     * Returns true only when the current list item was moved. An empty list is never touched.
     */
    public static final boolean syncSelection() {
        if (getListItemCount() == 0) {
            return false;
        }
        int current;
        int selection = current = getCurrentItem();
        switch (currentState) {
            // Only these states snap the current item through adjustItemIndex. Every other state
            // leaves the item as it is.
            case 13:
            case 45:
            case 80:
            case 82:
                selection = adjustItemIndex(getCurrentItem(), getListItemCount(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            selectItem(selection);
            return true;
        }
        return false;
    }

    /**
     * Opening is deferred: the URL is stored and an exit requested. launchPendingUrl hands it to
     * the platform later. The return value is always 2.
     */
    public static int openUrl(String url) {
        setPendingUrl(url);
        return 2;
    }

    public static void launchPendingUrl() {
        if (pendingUrl != null) {
            try {
                ((MIDlet) instance).platformRequest(pendingUrl);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static void setPendingUrl(String url) {
        AppTHQPrison.pendingUrl = url;
        requestExit();
    }

    // Fixed-point (12 bit) position on an accelerate / cruise / decelerate curve
    public static int easeInOut(int time, int duration, int easeIn, int easeOut) {
        if (time > duration) {
            return 4096;
        }
        int progress = (time << 12) / duration;
        int accelEnd = (easeIn << 12) / duration;
        int decelStart = (duration - easeOut << 12) / duration;
        int speed;
        // duration 100, easeIn 20, easeOut 20 give accelEnd 819, decelStart 3276, speed about 5120
        // (1.25) and halfSpeed 2560.
        int halfSpeed = (speed = fixedDiv(8192, decelStart - accelEnd + 4096)) >> 1;
        // With easeIn 0, accelEnd is 0 and progress is never below it, so the division by accelEnd
        // is never reached.
        if (progress < accelEnd) {
            int acceleration = fixedDiv(halfSpeed, accelEnd);
            int unusedTerm = 0;
            return fixedMul(fixedMul(acceleration, progress), progress);
        }
        // With easeOut 0, decelStart is 4096 and cannot be exceeded, because time <= duration
        // here.
        if (progress > decelStart) {
            int decelLength = 4096 - decelStart;
            int linear = fixedDiv(speed, decelLength);
            int quadratic;
            // At progress 4096 the two quadratic terms cancel the linear one, so the curve ends at
            // 1.0 apart from rounding.
            return fixedMul(fixedMul(quadratic = fixedDiv(-halfSpeed, decelLength), progress), progress) + fixedMul(linear, progress) + quadratic + 4096;
        }
        int offset = fixedMul(accelEnd, halfSpeed);
        // Subtracting accelEnd * speed / 2 joins this line to the ramp at accelEnd. With the
        // example values, time 50 gives 2560 - 511 = 2049, about 0.5.
        return fixedMul(speed, progress) - offset;
    }

    public static final void setRandomSeed(int randomSeed) {
        AppTHQPrison.randomSeed = randomSeed;
    }

    /**
     * The seed step must stay identical to advanceRandom so skipped draws keep sequences aligned.
     * The result is always 0 to 0x7fffffff. The same seed always yields the same sequence.
     */
    public static final int nextRandom() {
        randomSeed = randomSeed + 138805 ^ 0x36728ae2;
        return randomSeed * 612124363 + 11 & 0x7fffffff;
    }

    /**
     * Advances the seed exactly as one nextRandom call would, without producing a value.
     */
    public static final void advanceRandom() {
        randomSeed = randomSeed + 138805 ^ 0x36728ae2;
    }

    public static void runDeferred() {
        runDeferredTask();
    }

    /**
     * Uses the shared textBuffer and overwrites its contents. When nothing is removed, the
     * argument itself is returned rather than a new string.
     */
    public static final String stripSoftHyphens(String s) {
        textBuffer.setLength(0);
        textBuffer.append(s);
        int length = textBuffer.length();
        int removed = 0;
        for (int index = 0; index < length; index++) {
            if (textBuffer.charAt(index) == '\u00ad') {
                textBuffer.delete(index, index + 1);
                length--;
                removed = 1;
            }
        }
        if (removed != 0) {
            return textBuffer.toString();
        }
        return s;
    }
}
