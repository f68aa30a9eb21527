/*
 * Drives a 240x320 MIDP game screen: updateFrame advances a numbered screen state machine (splash,
 * intro, language choice, menus, a stepped screen, play and a second menu screen) and paintFrame
 * draws whichever state is current, with the subclass supplying game logic and most drawing
 * through abstract hooks. Menus come from a resource table of 9-byte menu records and 4-byte
 * entries, which loadMenuData patches and which enterMenu, handleInput, handleSelection and
 * selectEntry walk to move between menus or run numbered actions. Contestant looks are rolled at
 * random or edited key by key, kept in saveData and cellStates, and turned into sprite frames
 * whose palettes are recoloured in fixed-point HSL. Most state is static and shared by the update
 * and paint passes, and onSystemEvent(0) must run before randomInt or any sound call, since it
 * creates the Random and the sound player.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// GameScreen — extends BitmapFont, contains all menu/input/rendering logic
public abstract class GameScreen extends BitmapFont {

    /**
     * Selected language; -1 means none has been chosen yet, which keeps updateFrame in the
     * language screen, and 0 or below also falls back to default resources.
     */
    public static int language;

    static int centreAnchor = Graphics.TOP | Graphics.HCENTER;
    static int leftAnchor = Graphics.TOP | Graphics.LEFT;
    private static int rightAnchor = Graphics.TOP | Graphics.RIGHT;
    /**
     * Size in bytes of a fresh saveData record (0x73 = 115) allocated by startNewGame; index 82 is
     * the highest one the shown code writes.
     */
    private static int saveSize = 0x73;

    static int frameCount = 0;

    // ===================== Preset tables =====================
    static short[][] presetTables;
    /**
     * Rows of hue, saturation, lightness, low and high values, indexed by body type * 12 + outfit
     * colour in loadOutfit; presetTables rows are indexed by hair colour in loadHair.
     */
    static short[][] paletteTables;

    // ===================== State machine =====================
    private static int screenState = 0;
    /**
     * Read by onSystemEvent: music is restarted on event 5 only when this is 0.
     */
    static int gameMode;
    /**
     * Set to 0, 2 or 3 by handleSelection before a mode starts; changeScreen(4) reads value 2 to
     * clear the int at saveData offset 22.
     */
    static int subMode;

    // ===================== Generic flags/counters =====================
    static int selectedIndex = 0;
    /**
     * Set to type - 7 (0 to 3) when a menu entry of type 7 to 10 is chosen.
     */
    static int spareInt;
    /**
     * Reset to 0 when a menu opens and increased by frameTime on each handleInput call, so it
     * measures time spent in the current menu.
     */
    static int timer;

    static boolean spareFlag = false;
    /**
     * Time since the last accepted direction input; handleInput uses it to repeat held direction
     * keys.
     */
    static int idleTime;
    /**
     * Splash progress position; paintFrame draws the progress bar at splashStep - 1 out of
     * splashMax - 1 and draws nothing while it is 0.
     */
    static int splashStep = 0;
    static int spareCounter = 0;
    static int spareCounter2 = 0;
    private static int splashMax = 6;
    /**
     * Sticky: once any record write fails it stays true, and later saveGame and applySaveSlot
     * calls stop trying.
     */
    private static boolean saveFailed;
    /**
     * Set when saveData has changed in a way that should be written when the next exit action
     * (selectEntry 107) runs.
     */
    private static boolean needsSave;
    /**
     * True while a game started by startNewGame is in progress; it sends the continue entry to
     * menu 25 instead of 26 or 1.
     */
    static boolean hasSavedGame;

    public static SoundPlayer soundManager;

    static Image logoImage;
    static Image logoImageEnd;
    static SpriteFrame[] introSprites;
    static Image footerImage;

    // ===================== Sprite arrays =====================
    static SpriteFrame[] fontSprites;
    static SpriteFrame[] hudSprites;
    static SpriteFrame[] spareSprites;
    /**
     * One frame set per contestant slot, matching the three rows of cellStates; slot 0 is the
     * player's own look, taken from saveData.
     */
    static SpriteFrame[][] contestantSprites = new SpriteFrame[3][];
    static SpriteFrame[] extraSprites;
    static SpriteFrame[] extraSprites2;

    // ===================== Game state =====================
    static int[][] cellStates;
    static int spareCount;
    /**
     * Number of active contestant slots (1 or 3); the animation and bulk cell-state loops only
     * touch this many rows.
     */
    static int cellCount;
    /**
     * Menu index to return to after menu 25, menu 6 or screen state 6 ends; it is set to 1 or 3 by
     * handleSelection.
     */
    static int returnMode;

    /**
     * Key bitmasks: isKeyDown tests heldKeys and isKeyPressed tests pressedKeys, which in play is
     * reloaded from newKeys each update and has newKeys OR-ed into it each paint.
     */
    static int heldKeys = 0;
    static int pressedKeys;
    static int newKeys;
    static boolean repaintNeeded;
    static int frameTime;
    static int spareTime;
    static int introTime;
    static int spareValue;
    static int spareX = 0;

    /**
     * Soft-key label text ids; a value of 0 or below draws no label, and a right key of 7 is what
     * allows the play screen to pause.
     */
    private static int rightSoftKey = -1;
    static int leftSoftKey = -1;
    /**
     * Soft-key ids captured by pauseGame and put back by resumeGame, because the pause menu
     * changes them through enterMenu.
     */
    private static int savedLeftKey = 0;
    private static int savedRightKey = 0;
    private static Random random;
    static int spareZ;
    static String[] itemLabels;
    static int itemCount;
    static int scrollOffset;
    static boolean moreBelow;
    static String[] itemHints;
    /**
     * One 9-byte record per menu: [0] parent, [1] type, [2] first entry, [3] last entry, [4] soft
     * keys as two nibbles, [5] cancel, [6] confirm, [7] pause and [8] soft-key targets.
     */
    private static byte[] menuData;
    /**
     * One 4-byte record per menu entry: [0] label or sprite id, [1] action type, [2] target, [3]
     * flags, where bit 1 makes the entry drawn and navigable by findNextCell.
     */
    static byte[] menuBytes;
    static int listX;
    static int panelY;
    static int panelWidth;
    private static int panelHeight;
    static int secondaryWidth;
    static int secondaryHeight;
    static int menuParent;
    private static int currentMenu;
    static int selectedEntry;
    /**
     * Layout family of the open menu; it picks the panel geometry in enterMenu, and types 1, 2, 4,
     * 5 and 6 are treated as scrolling text.
     */
    static int menuType = -1;
    static int firstCell;
    static int lastCell;
    /**
     * Targets for the cancel, confirm, pause and soft-key inputs of the open menu; values below
     * 100 are menu indices and 100 or more are actions run by selectEntry.
     */
    static int cancelEntry;
    private static int confirmEntry;
    private static int pauseEntry;
    private static int softKeyEntry;
    static boolean isTextMenu = false;
    static Image backgroundImage;
    /**
     * Set to 1 when entering menu 22 through an entry of type 4 and to 0 through action 109.
     */
    private static int submenuMode = -1;

    static boolean paused;
    byte[] settingsData = null;
    /**
     * Player record: [0] body type, [1] outfit (-1 for no look yet), [2] outfit colour, [3] hair,
     * [4] hair colour, [5] face, [6] nose, [7] whether saving worked, [8] a marker that changes
     * menu entry 0, and [82] language + 1.
     */
    byte[] saveData = null;
    byte[] puzzleData;
    byte[] spareBytes;
    byte[] spareBytes2;
    boolean spareFlag2;
    /**
     * Progress cursor values reset to 0, 0 and 20 whenever saveData progress is cleared in
     * handleSelection and selectEntry 113.
     */
    int cursorX;
    int spareN;
    int cursorY;
    int cursorMaxY;
    /**
     * Number of finished animation cycles per slot since its last state change; past 5 the random
     * picks in animateContestants widen to include state changes.
     */
    private int[] cellTicks = new int[3];
    private Graphics currentGraphics;

    /**
     * Bit test against the per-frame mask, so any bit of a multi-bit key mask is enough to return
     * true.
     */
    static boolean isKeyPressed(int key) {
        if ((pressedKeys & key) != 0)
            return true;
        else
            return false;
    }

    static boolean isKeyDown(int key) {
        if ((heldKeys & key) != 0)
            return true;
        else
            return false;
    }

    static int sinDegrees(int angle) {
        // Shifts by 270 degrees so the result is sinFixed(angle + 270), the negated cosine; for
        // angle 0 it calls sinFixed(270), which folds to 90 and gives -257.
        for (angle += 270; angle > 360; angle -= 360);
        return sinFixed(angle);
    }

    static int randomInt(int bound) {
        // Gives 0 to bound - 1 because the remainder of a signed int is taken before abs; bound
        // must be positive, and random exists only after onSystemEvent(0).
        return Math.abs(random.nextInt() % bound);
    }

    static String formatNumber(int value) {
        StringBuffer buf = new StringBuffer(Integer.toString(value));
        // Inserts a comma every three digits from the right; for 1234567 it inserts at 4 (i=3)
        // giving "1234,567", then at 1 (i=7) giving "1,234,567", then stops at i=11.
        for (int i = 3; i < buf.length(); i++, i += 3)
            buf.insert(buf.length() - i, ',');
        return buf.toString();
    }

    /**
     * Walks forward from id to the next entry whose flag byte has any bit of flag set, returning
     * id itself when none exists up to lastCell, which callers use as the end signal.
     */
    static int findNextCell(int id, int flag) {
        int n = id;
        do {
            n++;
            if (n > lastCell)
                return id;
        } while ((menuBytes[(n << 2) + 3] & flag) == 0);
        return n;
    }

    /**
     * Backward counterpart of findNextCell; it stops at firstCell and returns id unchanged when no
     * earlier entry qualifies.
     */
    static int findPrevCell(int id, int flag) {
        int n = id;
        do {
            n--;
            if (n < firstCell)
                return id;
        } while ((menuBytes[(n << 2) + 3] & 2) == 0);
        return n;
    }

    static void playSoundEffect(int id) {
        soundManager.queueSlot(id);
    }

    private static String replaceAll(String src, String from, String to) {
        // Searches again from the start of the rebuilt string on each pass, so every occurrence of
        // from is replaced.
        for (int i = src.indexOf(from); i != -1; i = src.indexOf(from)) {
            src = new StringBuffer().append(src.substring(0, i))
                    .append(to).append(src.substring(i + from.length())).toString();
        }
        return src;
    }

    // Fixed-point sine of an angle in degrees (Taylor series)
    static int sinFixed(int angle) {
        // Remembers the sign before folding: angles up to 180 give a positive result and those
        // above give a negative one.
        int s = (angle <= 180) ? 1 : 0;
        // Folds the angle into 0..90 using the symmetries of sine, for example 150 becomes 30, 200
        // becomes 20 and 300 becomes 60.
        if (angle > 90) {
            if (angle < 270) {
                if (angle < 180)
                    angle = 180 - angle;
                else
                    angle -= 180;
            } else
                angle = 360 - angle;
        }
        // Converts degrees to a fixed-point argument with 8 fractional bits (90 becomes 402); the
        // square keeps 16 fractional bits.
        int i = angle * 804 / 180, i2 = i * i;
        int i3 = i2 * i >> 16;
        // Sums the first three terms x - x^3/6 + x^5/120 with shifts that keep every term at 8
        // fractional bits; for 90 degrees it gives 402 - 165 + 20 = 257, close to 256.
        int ret = i + (-i3 / 6
                + (i3 * (i2 >> 8) / 120 >> 8));
        return s != 0 ? ret : -ret;
    }

    /**
     * Stores value big-endian in four bytes starting at offset, the layout readBigEndian reads
     * back.
     */
    static void writeInt(byte[] data, int offset, int value) {
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Called once per update in play to run each contestant's idle animation: when a slot's
     * current animation finishes, its state picks a new animation from the slot's sprite set and
     * sometimes a new state.
     */
    final void animateContestants() {
        // At most one slot may leave the rest state 0 and at most one may leave state 10 in a
        // single call, so contestants do not change in step.
        boolean wakeChosen = false, idleChosen = false;
        for (int i = 0; i < cellCount; i++) {
            // advanceSprite returns false once the slot's animation has finished; only then is a
            // new one picked.
            boolean animDone = !advanceSprite(i, frameTime);
            // Slot 0 reads its body type from saveData and the others from cellStates, and the
            // body type picks sprite set 1026 for 0 or 1025 otherwise.
            int st = (i == 0) ? saveData[0] : cellStates[i][2];
            int sq = st == 0 ? 1026 : 1025;
            // After more than five completed cycles in a state, the wider random range also
            // includes the values that change state.
            boolean p2 = cellTicks[i] > 5;
            if (animDone) {
                switch (cellStates[i][1]) {
                    case 0:
                        if (!idleChosen) {
                            idleChosen = true;
                            setCellState(i, (short) (1 + randomInt(3)));
                        }
                        break;
                    case 1: {
                        // With fewer than six cycles r is 0 to 3 (animations 1 to 4) and the state
                        // stays; later r of 4, 5 or 6 also moves the slot to state 5, 2 or 3.
                        int r = p2 ? randomInt(7) : randomInt(4);
                        addSprite(i, sq, r + 1);
                        if (r == 4)
                            setCellState(i, (short) 5);
                        if (r == 5)
                            setCellState(i, (short) 2);
                        if (r == 6)
                            setCellState(i, (short) 3);
                        break;
                    }
                    case 2: {
                        int r = p2 ? randomInt(4) : randomInt(2);
                        // Values 2 and 3 also switch to state 4 or 1, and the code then runs the
                        // state 5 block as well, which adds another animation.
                        addSprite(i, sq, r + 8);
                        if (r == 2)
                            setCellState(i, (short) 4);
                        if (r == 3)
                            setCellState(i, (short) 1);
                    }
                    // continues with the case 5 animation
                    case 5: {
                        int r = p2 ? randomInt(5) : randomInt(4);
                        addSprite(i, sq, r + 22);
                        if (r == 4)
                            setCellState(i, (short) 1);
                        break;
                    }
                    case 3: {
                        int r = p2 ? randomInt(6) : randomInt(4);
                        addSprite(i, sq, r + 12);
                        if (r == 4)
                            setCellState(i, (short) 1);
                        if (r == 5)
                            setCellState(i, (short) 7);
                        break;
                    }
                    case 4: {
                        int r = p2 ? randomInt(4) : randomInt(3);
                        addSprite(i, sq, r + 18);
                        if (r == 3)
                            setCellState(i, (short) 2);
                        break;
                    }
                    case 7: {
                        int r = p2 ? randomInt(4) : randomInt(3);
                        addSprite(i, sq, r + 27);
                        if (r == 3)
                            setCellState(i, (short) 3);
                        break;
                    }
                    // States 8 and 13 always pass into state 10 after their animation.
                    case 8:
                    case 13:
                        setCellState(i, (short) 10);
                        break;
                    case 10:
                        // Each call, one slot in state 10 has a one-in-three chance of moving to
                        // state 11 or 12.
                        if (!wakeChosen && randomInt(3) == 0) {
                            wakeChosen = true;
                            setCellState(i, (short) (11 + randomInt(2)));
                        }
                        break;
                    default:
                        // Every other state (for example 11, 12, 14 and 15) returns to state 0
                        // once its animation ends.
                        setCellState(i, (short) 0);
                        break;
                }
                // Counted after any setCellState call, so a slot that just changed state starts at
                // one completed cycle.
                cellTicks[i]++;
            }
        }
    }

    private static void arrayCopy(Object[] src, int srcPos, Object[] dst, int dstStart, int dstEnd) {
        // dstEnd is inclusive, so copying into 4..20 moves 17 elements starting at src[srcPos].
        System.arraycopy(src, srcPos, dst, dstStart, dstEnd - dstStart + 1);
    }

    final boolean isActionPressed() {
        return wasKeyPressed((byte) 29) || wasKeyPressed((byte) 15);
    }

    /**
     * Maps each language to a background resource id; 0, negative and unknown values share
     * language 1's id, while 7 and 8 give -1.
     */
    static int getBackgroundId() {
        switch (language) {
            case 1:
                return 5120;
            case 2:
                return 6144;
            case 3:
                return 7168;
            case 4:
                return 8192;
            case 5:
                return 9216;
            case 6:
                return 10240;
            case 7:
                return -1;
            case 8:
                return -1;
            default:
                return 5120;
        }
    }

    // Mixes two RGB colours, alpha 0..256 weighting the first
    static int blendColor(int from, int to, int alpha) {
        // Each channel is alpha * from + (256 - alpha) * to, divided by 256; from 0xFF0000, to
        // 0x0000FF and alpha 128 give 0x7F007F.
        int inv = 256 - alpha;
        return (0xff0000 & alpha * (from >> 16 & 0xff) + inv * (to >> 16 & 0xff) << 8)
                + (0xff00 & alpha * (from >> 8 & 0xff) + inv * (to >> 8 & 0xff))
                + (alpha * (from & 0xff) + inv * (to & 0xff) >> 8);
    }

    static int averageColor(int c1, int c2) {
        // Halves each channel before adding, and the 0x7f7f7f mask drops the bit that the shift
        // moves into the next channel; white and black give 0x7F7F7F.
        return (c1 >> 1 & 0x7f7f7f) + (c2 >> 1 & 0x7f7f7f);
    }

    abstract boolean canContinue();

    /**
     * True if the key was pressed this frame, or, when allowHeld is set, if it is still held.
     */
    final boolean isKeyActive(byte key, boolean allowHeld) {
        if (!wasKeyPressed(key) && (!allowHeld || !isKeyHeld(key)))
            return false;
        return true;
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Stretches the byte values from index 3 up to end: values at or below low become 0, at or
     * above high become 255, and the rest scale linearly, so with low 64 and high 192 a value of
     * 128 becomes 127.
     */
    private static void adjustContrast(byte[] data, int offset, int end, int low, int high, int reserved) {
        int range;
        // A zero range leaves the data unchanged, which is what loadHair gets by passing 0 and 0.
        if ((range = high - low) == 0)
            return;
        for (int i = 3; i < end; i++) {
            int v;
            if ((v = data[i] & 0xff) <= low)
                data[i] = 0;
            else if (v >= high)
                data[i] = -1;
            else
                data[i] = (byte) ((v - low) * 255 / range);
        }
    }

    abstract void resetGame();

    static void markDirty() {
        needsSave = true;
    }

    abstract void paintGame(Graphics g);

    public static void drawSpriteList(Graphics g, SpriteFrame[] frames, int start, int end, int x, int y, int anchor) {
        for (int i = start; i <= end; i++)
            frames[i].draw(g, x, y, anchor);
    }

    abstract void paintHud(Graphics g);

    abstract void paintMenu(Graphics g);

    abstract void paintFrame(Graphics g, boolean boxed);

    abstract void paintProgress(Graphics g, int spriteId, int x, int y, int frame, int lastFrame);

    final void drawEntryList(Graphics g) {
        // Draws the entries of the open menu from firstCell to lastCell, one text line per visible
        // entry, and centres the block vertically when it is shorter than the panel.
        int curY = panelY;
        setGlyphs(fontSprites);
        int fontH = getLineHeight();
        // Counts every entry in the range, visible or not, so hidden entries still reduce the
        // centring offset.
        int totalH = (lastCell - firstCell + 1) * fontH;
        if (totalH < panelHeight)
            curY += (panelHeight - totalH) >> 1;
        int i = firstCell, prev;
        // The loop ends when findNextCell returns the same entry, meaning no further visible entry
        // exists.
        do {
            prev = i;
            int off = i << 2;
            int offset = menuBytes[off + 1];
            int flag = menuBytes[off + 3];
            int spriteId = menuBytes[off];
            // Only entries with flag bit 1 are drawn and take up a line; hidden ones are skipped
            // without moving y.
            if ((flag & 1) != 0) {
                drawEntry(g, curY, spriteId, offset, i);
                curY += fontH;
            }
            i = findNextCell(i, 1);
        } while (prev != i);
    }

    abstract void drawEntry(Graphics g, int y, int spriteId, int offset, int pos);

    final void drawItemList(Graphics g) {
        // Draws the wrapped lines in itemLabels from scrollOffset down, clipped to the panel, with
        // a scrollbar when they overflow it.
        g.setClip(0, GameScreen.panelY, 240, panelHeight);
        int offsetX = 0;
        setGlyphs(fontSprites);
        int fontH = getLineHeight();
        int leftover = panelHeight - itemCount * fontH;
        int startY = GameScreen.panelY;
        // When the lines overflow, text shifts 2 pixels left to clear the scrollbar; otherwise the
        // block is centred in the spare height.
        if (leftover < 0) {
            offsetX = -2;
        } else {
            startY = GameScreen.panelY + (leftover >> 1);
        }
        int endIdx = GameScreen.scrollOffset;
        int curY = startY;
        for (; endIdx < itemCount; curY += fontH, endIdx++) {
            // Stops before a line that would cross the bottom of the panel, so endIdx ends as the
            // index of the first line not drawn.
            if (curY > GameScreen.panelY + panelHeight - fontH)
                break;
            if (GameScreen.itemLabels[endIdx] != null) {
                // Without hints each label is centred on the panel; with hints, labels are
                // left-aligned and the hint is right-aligned on the same row.
                int anchor = GameScreen.centreAnchor;
                if (GameScreen.itemHints != null)
                    anchor = GameScreen.leftAnchor;
                drawString(g, GameScreen.itemLabels[endIdx], GameScreen.listX + offsetX +
                                (GameScreen.itemHints == null ? (GameScreen.panelWidth - 4) / 2 + 1 : 0),
                        curY, anchor);
                if (GameScreen.itemHints != null && GameScreen.itemHints[endIdx] != null) {
                    drawString(g, GameScreen.itemHints[endIdx], GameScreen.listX + offsetX + offsetX + GameScreen.panelWidth - 2, curY,
                            GameScreen.rightAnchor);
                }
            }
        }
        // True when the lines from scrollOffset onward are taller than the panel; scrollList needs
        // it to allow scrolling down.
        GameScreen.moreBelow = (itemCount - GameScreen.scrollOffset) * fontH > GameScreen.panelHeight;
        if (GameScreen.moreBelow)
            endIdx--;
        clipToScreen(g);
        if (leftover < 0) {
            int barW = 3;
            int total = itemCount;
            int trackH = GameScreen.panelHeight - 1;
            // The thumb spans scrollOffset..endIdx scaled onto the track; with 10 lines of height
            // 15 in a 54-pixel panel, 3 lines fit, moreBelow lowers endIdx to 2, and the thumb
            // runs from 0 to 10 pixels.
            int startPos = GameScreen.panelY + GameScreen.scrollOffset * trackH / total;
            int endPos = GameScreen.panelY + endIdx * trackH / total;
            int barX = GameScreen.listX + GameScreen.panelWidth - 4;
            g.setColor(0x4444FF);
            g.fillRect(barX, startPos, barW, endPos - startPos);
            g.setColor(0xAAAAAA);
            g.drawRect(barX - 1, GameScreen.panelY, 4, trackH);
        }
    }

    abstract void onPause();

    abstract void onExit();

    // ===================== Utility helpers =====================
    final String getLabel(int index) {
        // Index 0 gives string 139 alone; any other index gives string 140 followed by the number
        // index + 1, so 2 becomes string 140 plus "3".
        return (index == 0) ? clampText(139)
                : new StringBuffer().append(clampText(140)).append(index + 1).toString();
    }

    /**
     * Rolls a random look for a contestant slot, stores it in cellStates (and in saveData for slot
     * 0), registers the slot's idle animation and returns the built frames.
     */
    final SpriteFrame[] randomLook(int slot) {
        int st = randomInt(2);
        // Hair, outfit and outfit colour are rolled against cellStates fields 4, 3 and 6 so that a
        // slot does not repeat the values of any lower-numbered slot.
        int hair = pickUniqueValue(slot, 4, 7);
        int outfit = pickUniqueValue(slot, 3, 5);
        int face = randomInt(3);
        int hairColour = randomInt(5);
        int outfitColour = pickUniqueValue(slot, 6, 12);
        int nose = randomInt(2);
        if (slot == 0) {
            saveData[3] = (byte) hair;
            saveData[1] = (byte) outfit;
            saveData[5] = (byte) face;
            saveData[6] = (byte) nose;
            saveData[4] = (byte) hairColour;
            saveData[2] = (byte) outfitColour;
            saveData[0] = (byte) st;
        }
        cellStates[slot][2] = st;
        cellStates[slot][3] = outfit;
        cellStates[slot][4] = hair;
        cellStates[slot][5] = face;
        cellStates[slot][7] = hairColour;
        cellStates[slot][6] = outfitColour;
        cellStates[slot][8] = nose;
        // Starts animation 0 from the sprite set picked by body type, the same choice setCellState
        // and animateContestants make.
        addSprite(slot, (st == 0) ? 1026 : 1025, 0);
        return buildSprites(st, hair, outfit, face, hairColour, outfitColour, nose != 0);
    }

    /**
     * Rerolls until the value differs from the given field of every slot below id; slot 0 keeps
     * its first roll, and each collision triggers a full recheck.
     */
    private static int pickUniqueValue(int id, int field, int range) {
        int v = randomInt(range);
        for (boolean again = true; again; ) {
            again = false;
            for (int j = 0; j < id; j++) {
                if (cellStates[j][field] == v) {
                    again = true;
                    v = randomInt(range);
                }
            }
        }
        return v;
    }

    // Shifts hue, saturation and lightness of the RGB triples in a palette
    private void transformPalette(byte[] data, int endOff, int hueN, int satN, int lightN) {
        for (int i = 3; i <= data.length - endOff; i += 3) {
            byte ri = data[i], gi = data[i + 1], bi = data[i + 2];
            // Scales each channel by 256 so that 255 maps to 65280, in the same units as
            // saturation and lightness.
            long rf = (ri & 0xFF) << 8;
            long gf = (gi & 0xFF) << 8;
            long bf = (bi & 0xFF) << 8;
            long maxC = Math.max(rf, Math.max(gf, bf));
            long minC = Math.min(rf, Math.min(gf, bf));
            long[] hsl;
            // Grey pixels, where all channels are equal, have no defined hue and are left
            // unchanged.
            if (maxC == minC) {
                hsl = null;
            } else {
                long l, h, s;
                // Standard RGB to HSL hue: 10922 is a sixth of the circle and 21845 and 43690 are
                // a third and two thirds, so pure green starts at 21845.
                if (maxC == rf)
                    h = gf >= bf ? (10922 * (gf - bf) / (maxC - minC)) :
                            (10922 * (gf - bf) / (maxC - minC) + 65536);
                else if (maxC == gf)
                    h = 21845 + 10922 * (bf - rf) / (maxC - minC);
                else
                    h = 43690 + 10922 * (rf - gf) / (maxC - minC);
                l = (maxC + minC) >> 1;
                // Saturation divides the channel spread by 2L below half lightness and by 2 - 2L
                // above it, in 16-bit fixed point.
                if (l <= 32768)
                    s = ((maxC - minC) << 16) / (l << 1);
                else
                    s = ((maxC - minC) << 16) / (131072 - (l << 1));
                hsl = new long[]{h, s, l};
            }
            if (hsl != null) {
                // hueN is in degrees; 90 adds 16384, a quarter turn, and the result is wrapped
                // back into 0..65536.
                hsl[0] += (hueN << 16) / 360;
                if (hsl[0] < 0)
                    hsl[0] += 65536;
                else if (hsl[0] > 65536)
                    hsl[0] -= 65536;
                // satN and lightN are percentages from -100 to 100: negative values scale toward
                // 0, positive ones move part of the way toward full, for example satN 50 takes
                // 32768 to 49152.
                if (satN < 0)
                    hsl[1] = hsl[1] * (satN + 100) / 100;
                else
                    hsl[1] += (65536 - hsl[1]) * satN / 100;
                if (lightN < 0)
                    hsl[2] = hsl[2] * (lightN + 100) / 100;
                else
                    hsl[2] += (65536 - hsl[2]) * lightN / 100;
                long H = hsl[0], S = hsl[1], L = hsl[2];
                // Standard HSL to RGB: q and p are the upper and lower channel levels, and each
                // channel is then read from the hue offset by a third of a turn.
                long q = (L < 32768) ? ((L * (S + 65536)) >> 16) : (L + S - ((L * S) >> 16));
                long p = ((131072 * L) >> 16) - q;
                long[] rgbF = new long[3];
                rgbF[0] = H + 21845;
                rgbF[1] = H;
                rgbF[2] = H - 21845;
                for (int j = 0; j < 3; j++) {
                    if (rgbF[j] < 0)
                        rgbF[j] += 65536;
                    else if (rgbF[j] > 65536)
                        rgbF[j] -= 65536;
                }
                byte[] result = new byte[3];
                for (int j = 0; j < 3; j++) {
                    // Each channel rises from p to q over the first sixth, holds q until a half
                    // turn, falls back over the next sixth and then holds p; the >> 8 brings it
                    // back to 0..255.
                    if (rgbF[j] < 10922)
                        rgbF[j] = p + (((q - p)
                                * ((393216 * rgbF[j]) >> 16))
                                >> 16);
                    else if (rgbF[j] < 32768)
                        rgbF[j] = q;
                    else if (rgbF[j] < 43690)
                        rgbF[j] = p + (((q - p)
                                * ((393216
                                * (43690 - rgbF[j]))
                                >> 16))
                                >> 16);
                    else
                        rgbF[j] = p;
                    result[j] = (byte) (rgbF[j] >> 8);
                }
                data[i] = result[0];
                data[i + 1] = result[1];
                data[i + 2] = result[2];
            }
        }
    }

    final void rebuildSprites() {
        // A negative outfit byte marks a record with no look yet (startNewGame sets -1), so a
        // random look is rolled and saved instead.
        if (saveData[1] >= 0) {
            contestantSprites[0] = buildSprites(saveData[0],
                    saveData[3], saveData[1], saveData[5],
                    saveData[4], saveData[2],
                    saveData[6] == 1);
            addSprite(0, saveData[0] == 0 ? 1026 : 1025, 0);
        } else
            contestantSprites[0] = randomLook(0);
    }

    abstract void startPlay();

    /**
     * Opens menu index: loads its 9-byte record, sets the panel geometry for its type, applies its
     * default soft keys and tells the subclass through onMenuOpened.
     */
    private void enterMenu(int index) {
        requestRepaint();
        timer = 0;
        // index * 9, the start of this menu's record; currentMenu is set before the record is read
        // further because later lines index by it.
        int off = (index << 3) + index;
        currentMenu = index;
        menuParent = menuData[off];
        selectedEntry = firstCell = menuData[off + 2];
        lastCell = menuData[off + 3];
        menuType = menuData[off + 1];
        if (menuType == 3)
            System.out.println(new StringBuffer().append("Menu: ").append(index).append(", MENU_GAME, ")
                    .append(firstCell).append("->").append(lastCell).toString());
        else if (menuType == 4)
            System.out.println(new StringBuffer().append("Menu: ").append(index).append(", MENU_GAME_TEXT, ")
                    .append(firstCell).append("->").append(lastCell).toString());
        cancelEntry = menuData[off + 5];
        confirmEntry = menuData[off + 6];
        pauseEntry = menuData[off + 7];
        softKeyEntry = menuData[off + 8];
        switch (menuType) {
            case 0:
            case 2:
                listX = 22;
                panelY = 203;
                panelWidth = 198;
                panelHeight = 54;
                break;
            case 1:
            case 5:
            case 6:
            case 7:
                listX = 22;
                panelY = 138;
                panelWidth = 196;
                panelHeight = 135;
                secondaryWidth = 120;
                secondaryHeight = 124;
                // A positive parent byte pushes the list 18 pixels down and shortens the panel by
                // as much.
                if (menuData[GameScreen.currentMenu * 9] > 0) {
                    panelY += 18;
                    panelHeight -= 18;
                }
                if (menuType == 7)
                    panelWidth = 106;
                break;
            case 3:
            case 4:
                listX = 42;
                panelY = 129;
                panelWidth = 157;
                panelHeight = 64;
                secondaryWidth = 120;
                secondaryHeight = 132;
                break;
        }
        int defCursor = menuData[off + 4];
        // The high nibble is the left soft key and the low nibble the right, so 0x12 gives left 1
        // and right 2.
        int x = (defCursor & 0xF0) >> 4;
        int y = defCursor & 0xF;
        // The first-time language menu hides the right soft key and sets confirm to 100, an action
        // selectEntry has no case for, so confirming does nothing there.
        if (language <= 0 && GameScreen.currentMenu == 30) {
            y = 0;
            confirmEntry = 100;
        }
        setSoftKeys(x, y);
        onMenuOpened();
        if (menuType == 7)
            cellCount = 1;
        // Opening menu 1 clears the saveData marker and rewrites entry 0 to match.
        if (index == 1) {
            saveData[8] = 0;
            updateSaveMarkers();
        }
        isTextMenu = (menuType == 1 || menuType == 4 || menuType == 5 || menuType == 6 || menuType == 2);
    }

    abstract void onMenuOpened();

    abstract void onLoad();

    private static int[] interpolateRange(int aStart, int aEnd,
                                          int bStart, int bEnd, int alpha) {
        // Moves each end from a toward b by alpha percent; with aStart 10, bStart 50 and alpha 25
        // the start becomes 10 + 25 * 40 / 100 = 20.
        return new int[]{
                aStart + alpha * (bStart - aStart) / 100,
                aEnd + alpha * (bEnd - aEnd) / 100
        };
    }

    /**
     * Moves values[start] and values[start + 2] toward range[0] and range[1] by alpha percent, in
     * place.
     */
    final void interpolateInts(int[] values, int start, int[] range, int alpha) {
        int[] result = interpolateRange(
                values[start], values[start + 2], range[0], range[1], alpha);
        values[start] = result[0];
        values[start + 2] = result[1];
    }

    final int[] interpolatePoint(int[] from, int[] to, int alpha) {
        return interpolateRange(from[0], from[1], to[0], to[1], alpha);
    }

    abstract void onSelectionChanged(boolean up, boolean held);

    /**
     * Assembles a full frame set: hair fills 0..1, nose 2..3, head 4..20 (or 4..21) and outfit
     * 21..47 (or 22..50), so body type 0 uses 48 frames and the other 51.
     */
    final SpriteFrame[] buildSprites(int st, int hair, int outfit, int face, int hairColour, int outfitColour, boolean pointedNose) {
        int n;
        if (st == 0)
            n = 48;
        else
            n = 51;
        SpriteFrame[] frames = new SpriteFrame[n];
        loadHead(frames, st, face, pointedNose);
        loadHair(frames, st, hair, hairColour);
        loadOutfit(frames, st, outfit, outfitColour);
        return frames;
    }

    private void loadOutfit(SpriteFrame[] frames, int st, int outfit, int colour) {
        int p0, pc;
        if (st == 0) {
            p0 = 21;
            pc = 47;
        } else {
            p0 = 22;
            pc = 50;
        }
        // Twelve palette rows per body type, so body type 1 with colour 3 reads row 15.
        short[] p = paletteTables[st * 12 + colour];
        short hue = p[0], sat = p[1], light = p[2], low = p[3], high = p[4];
        int lutOff = st == 0 ? 4131 : 4126;
        int sqOff = st == 0 ? 4101 : 4096;
        byte[] lut = readBlob(lutOff + outfit);
        // The last 55 bytes of the blob are excluded from the recolour and the contrast stretch.
        transformPalette(lut, 55, hue, sat, light);
        adjustContrast(lut, 3, lut.length - 55, low, high, 0);
        // Called after the palette bytes change and before parseSpriteSet reads them.
        SpriteCanvas.writeChunkCrc(lut);
        arrayCopy(parseSpriteSet(sqOff + outfit, lut), 0, frames, p0, pc);
    }

    /**
     * Fills all of dst from src starting at pos and returns the position just after the bytes
     * read.
     */
    static int copyBytes(byte[] src, byte[] dst, int pos) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[pos];
            pos++;
        }
        return pos;
    }

    private void loadHead(SpriteFrame[] frames, int st, int face, boolean pointedNose) {
        int id, n;
        if (st == 0) {
            id = 4109;
            n = 20;
        } else {
            id = 4106;
            n = 21;
        }
        SpriteFrame[] headFrames = readImageFramesDefault(id + face);
        // Frames from index 3 of the head set go into slots 4..n.
        arrayCopy(headFrames, 3, frames, 4, n);
        // A pointed nose copies head frames 0 and 1 into slots 2 and 3; otherwise both slots share
        // head frame 2.
        if (pointedNose)
            arrayCopy(headFrames, 0, frames, 2, 3);
        else
            for (int i = 2; i <= 3; i++)
                frames[i] = headFrames[2];
    }

    abstract boolean isStepDone(boolean initialStep);

    private void loadHair(SpriteFrame[] frames, int st, int hair, int colour) {
        // Hair colour rows come from presetTables, not the outfit palette table, and only hue,
        // saturation and lightness are used.
        short[] p = presetTables[colour];
        short hue = p[0], sat = p[1], light = p[2];
        int sqOffset = st == 0 ? 4119 : 4112;
        int lutOffset = st == 0 ? 4149 : 4142;
        byte[] lut = readBlob(lutOffset + hair);
        transformPalette(lut, 4, hue, sat, light);
        // Passes a zero range, so the contrast stretch leaves the hair palette as recoloured.
        adjustContrast(lut, 3, lut.length - 4, 0, 0, 0);
        SpriteCanvas.writeChunkCrc(lut);
        arrayCopy(parseSpriteSet(sqOffset + hair, lut), 0, frames, 0, 1);
    }

    abstract boolean isLoadingDone();

    /**
     * Reads p.length big-endian ints from off and returns the offset after the last one.
     */
    final int readInts(byte[] m, int[] p, int off) {
        for (int i = 0; i < p.length; i++) {
            p[i] = readBigEndian(m, off, 4);
            off += 4;
        }
        return off;
    }

    /**
     * Loads the string table for the current language, swaps in its background image and, for
     * languages above 0, reloads puzzleData.
     */
    public final void applyLanguage() {
        switch (GameScreen.language) {
            case 1:
                loadStringTable(5122);
                break;
            case 2:
                loadStringTable(6146);
                break;
            case 3:
                loadStringTable(7170);
                break;
            case 4:
                loadStringTable(8194);
                break;
            case 5:
                loadStringTable(9218);
                break;
            case 6:
                loadStringTable(10242);
                break;
            case 7:
                loadStringTable(-1);
                break;
            case 8:
                loadStringTable(-1);
                break;
        }
        try {
            // Releases the old background and asks for a collection before loading the new one, so
            // two images need not be held at once.
            GameScreen.backgroundImage = null;
            System.gc();
        } catch (Exception e) {
        }
        GameScreen.backgroundImage = readImageResource(getBackgroundId());
        if (GameScreen.language > 0) {
            readString(language);
            // Drops the old puzzle data first for the same reason before loading the new
            // language's copy.
            if (puzzleData != null) {
                puzzleData = null;
                try {
                    System.gc();
                } catch (Exception e) {
                }
            }
            switch (language) {
                case 1:
                    puzzleData = getResource(5121);
                    break;
                case 2:
                    puzzleData = getResource(6145);
                    break;
                case 3:
                    puzzleData = getResource(7169);
                    break;
                case 4:
                    puzzleData = getResource(8193);
                    break;
                case 5:
                    puzzleData = getResource(9217);
                    break;
                case 6:
                    puzzleData = getResource(10241);
                    break;
                case 7:
                    puzzleData = getResource(-1);
                    break;
                case 8:
                    puzzleData = getResource(-1);
                    break;
            }
        }
    }

    abstract boolean stepMenuScreen(boolean initialStep);

    /**
     * Loads the menu table from resource 1031 and patches it: menu records come first, then 4-byte
     * entries, and an extra entry plus language entries are added.
     */
    final void loadMenuData(int menuId) {
        try {
            byte[] table = getRawData(1031);
            // The first byte is the menu count, followed by count 9-byte records; one record more
            // is allocated for the language menu written below.
            int count = table[0] * 9;
            GameScreen.menuData = new byte[(count + 1) * 9];
            int col = 0;
            int i;
            for (i = 1; i < count + 1; i++)
                GameScreen.menuData[i - 1] = table[i];
            // Raises first-entry and last-entry indices below 34 by one for the records from 1
            // onward, because a new entry is inserted at index 3 and shifts the entries after it.
            for (i = 11; i < 270; i += 9)
                if (GameScreen.menuData[i] < 34)
                    GameScreen.menuData[i]++;
            for (i = 12; i < 270; i += 9)
                if (GameScreen.menuData[i] < 34)
                    GameScreen.menuData[i]++;
            // Writes record 30, the language menu: type 0, entries 34 through 34 + languageCount -
            // 1, soft keys 0x12, cancel action 101 and soft-key target 100.
            GameScreen.menuData[135 * 2] = -75;
            GameScreen.menuData[135 * 2 + 1] = 0;
            GameScreen.menuData[135 * 2 + 2] = 34;
            GameScreen.menuData[135 * 2 + 3] = (byte) (34 + GameMIDletWHEEL.languageCount - 1);
            GameScreen.menuData[135 * 2 + 4] = 18;
            GameScreen.menuData[135 * 2 + 5] = 101;
            GameScreen.menuData[135 * 2 + 6] = 0;
            GameScreen.menuData[135 * 2 + 7] = 0;
            GameScreen.menuData[135 * 2 + 8] = 100;
            // Overrides menu 1's last entry to 8, and menuData[3] below sets menu 0's last entry
            // to 6.
            GameScreen.menuData[12] = 8;
            int itemStart = count + 1;
            GameScreen.menuBytes = new byte[table.length - itemStart];
            // Copies the entries and prints them to standard output, with the label of the first
            // byte of each entry and a separator after every four bytes.
            for (i = itemStart; i < table.length; i++) {
                GameScreen.menuBytes[i - itemStart] = table[i];
                if (col == 0)
                    System.out.println(clampText(GameScreen.menuBytes[i - itemStart]));
                System.out.println(new StringBuffer().append("menuItems[").append(i - itemStart).append("]=").append(GameScreen.menuBytes[i - itemStart]).toString());
                col++;
                if (col == 4) {
                    col = 0;
                    System.out.println("------------------------------");
                }
            }
            // New entry array with room for the inserted entry and one entry per language.
            byte[] tmpMenuBytes = new byte[GameScreen.menuBytes.length + 4 + 4 * GameMIDletWHEEL.languageCount];
            for (i = 0; i < 12; i++)
                tmpMenuBytes[i] = GameScreen.menuBytes[i];
            // Inserted entry 3: type 0 with target 30, so it opens the language menu, and flags 3
            // make it drawn and selectable.
            tmpMenuBytes[12] = -75;
            tmpMenuBytes[13] = 0;
            tmpMenuBytes[14] = 30;
            tmpMenuBytes[15] = 3;
            // Entries from index 3 onward move up by one entry to make room.
            for (i = 16; i < GameScreen.menuBytes.length + 4; i++)
                tmpMenuBytes[i] = GameScreen.menuBytes[i - 4];
            for (i = 0; i < GameMIDletWHEEL.languageCount; i++) {
                // Each language entry has a label id offset by the language's id, type 0, target
                // 31 and flags 3.
                tmpMenuBytes[GameScreen.menuBytes.length + 4 + (i << 2)] = (byte) (172 + GameMIDletWHEEL.instance.languages[i]);
                tmpMenuBytes[GameScreen.menuBytes.length + 4 + (i << 2) + 1] = 0;
                tmpMenuBytes[GameScreen.menuBytes.length + 4 + (i << 2) + 2] = 31;
                tmpMenuBytes[GameScreen.menuBytes.length + 4 + (i << 2) + 3] = 3;
            }
            GameScreen.menuBytes = null;
            GameScreen.menuBytes = tmpMenuBytes;
            GameScreen.menuData[3] = 6;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads p.length big-endian shorts from off and returns the offset after the last one.
     */
    final int readShorts(byte[] m, short[] p, int off) {
        for (int i = 0; i < p.length; i++) {
            p[i] = (short) (readBigEndian(m, off, 2));
            off += 2;
        }
        return off;
    }

    /**
     * Fills a rows x cols grid row by row from big-endian shorts and returns the next offset.
     */
    final int readShortGrid(short[][] g, int rows, int cols, byte[] m, int off) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g[r][c] = (short) (readBigEndian(m, off, 2));
                off += 2;
            }
        }
        return off;
    }

    abstract void onMenuUpdate();

    abstract boolean canAct();

    /**
     * Turns keys into menu actions: direction keys with auto-repeat, then pause, back, confirm and
     * soft-key targets, and finally scrolling for text menus.
     */
    private void handleInput() {
        boolean up, dn, lt, rt;
        // Held direction keys repeat after 150 time units in text menus and 400 elsewhere.
        int delay = isTextMenu ? 150 : 400;
        timer += frameTime;
        up = (wasKeyPressed((byte) 1) ||
                (isKeyHeld((byte) 1) && idleTime > delay));
        dn = (wasKeyPressed((byte) 6) ||
                (isKeyHeld((byte) 6) && idleTime > delay));
        lt = (wasKeyPressed((byte) 2) ||
                (isKeyHeld((byte) 2) && idleTime > delay));
        rt = (wasKeyPressed((byte) 5) ||
                (isKeyHeld((byte) 5) && idleTime > delay));
        // idleTime grows every frame and resets when any direction fires, so a held key fires
        // again only after the delay has passed once more.
        idleTime += frameTime;
        if (up || dn || rt || lt)
            idleTime = 0;
        // The subclass gets the directions first and can consume the whole frame by returning
        // true.
        if (handleMenuKeys(up, dn, lt, rt))
            return;
        if (!canAct())
            return;
        boolean held = isKeyHeld((byte) 15);
        // Key 4 selects the pause target, except in the first-time language menu and in menu 16.
        if (wasKeyPressed((byte) 4)) {
            if (GameScreen.currentMenu == 30 && GameScreen.language < 0)
                return;
            if (GameScreen.currentMenu == 16)
                return;
            selectEntry(pauseEntry, true, false);
        }
        // Only one of back, confirm and soft key is handled per frame, in that order; confirm also
        // passes whether key 15 is held.
        if (isBackPressed(false))
            selectEntry(cancelEntry, false, false);
        else if (isActionPressed())
            selectEntry(confirmEntry, false, held);
        else if (wasKeyPressed((byte) 8) && softKeyEntry != 100)
            selectEntry(softKeyEntry, false, false);
        else if (wasKeyPressed((byte) 8) && !GameScreen.isTextMenu) {
            handleSelection();
        }
        if (GameScreen.isTextMenu) {
            if (up) {
                scrollList(true);
                return;
            }
            if (dn)
                scrollList(false);
        }
    }

    abstract boolean handleMenuKeys(boolean up, boolean dn, boolean lt, boolean rt);

    /**
     * Event 0 sets up the shared objects (sound player, cell state grid, frame time, pause and
     * Random); every event is then passed to the superclass.
     */
    public final void onSystemEvent(int event) {
        if (event == 0) {
            soundPlayer = GameScreen.soundManager = new SoundPlayer(this, 10);
            GameScreen.cellStates = new int[3][15];
            setFrameTime(15);
            setPause(200);
            GameScreen.random = new Random();
        } else if (event == 1) {
            // Event 1 pauses the game only while playing with the right soft key set to 7.
            if (GameScreen.screenState == 5 && GameScreen.rightSoftKey == 7)
                pauseGame();
        } else if (event == 2) {
        } else if (event == 5 && GameScreen.gameMode == 0 && GameScreen.currentMenu == 0 && GameScreen.soundManager.finished)
            GameScreen.soundManager.queueSlot(GameScreen.soundManager.playingIndex);
        super.onSystemEvent(event);
    }

    /**
     * Paints the current screen state, then the footer strip and soft-key labels on every state
     * from 3 upward.
     */
    public final void paintFrame(Graphics g) {
        this.currentGraphics = g;
        GameScreen.repaintNeeded = true;
        if (GameScreen.screenState <= 0)
            return;
        if (GameScreen.screenState == 1) {
            if (GameScreen.splashStep > 0) {
                clearScreen(this.currentGraphics);
                // Centres on the first logo image's size and draws the second image to its right,
                // with the progress bar 5 pixels below.
                int x = 240 - GameScreen.logoImage.getWidth() >> 1;
                int y = 320 - GameScreen.logoImage.getHeight() >> 1;
                this.currentGraphics.drawImage(GameScreen.logoImage, x, y,
                        GameScreen.leftAnchor);
                this.currentGraphics.drawImage(GameScreen.logoImageEnd,
                        x + GameScreen.logoImage.getWidth(), y,
                        GameScreen.leftAnchor);
                paintProgress(this.currentGraphics, 3, 120,
                        y + GameScreen.logoImage.getHeight() + 5,
                        GameScreen.splashStep - 1, GameScreen.splashMax - 1);
            }
            return;
        }
        if (GameScreen.screenState == 2) {
            clearScreen(this.currentGraphics);
            if (GameScreen.introSprites != null)
                drawSprite(this.currentGraphics, GameScreen.introSprites, 4, 120, 160, 0);
            return;
        }
        // Clips out the 17-pixel footer so the state painters cannot draw over it.
        GameScreen.setClipArea(this.currentGraphics);
        if (GameScreen.screenState == 4)
            paintHud(this.currentGraphics);
        else if (GameScreen.screenState == 6)
            paintMenu(this.currentGraphics);
        else if (GameScreen.screenState == 3 || GameScreen.screenState == 7)
            paintFrame(this.currentGraphics, true);
        else if (GameScreen.screenState == 5) {
            // Merges keys that arrived since the last update so the play painter sees them.
            GameScreen.pressedKeys |= GameScreen.newKeys;
            if (isKeyPressed(1) && !GameScreen.paused) {
                GameScreen.repaintNeeded = true;
            }
            paintGame(this.currentGraphics);
            if (GameScreen.paused)
                paintFrame(this.currentGraphics, false);
        }
        g.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
        int fw = GameScreen.footerImage.getWidth();
        int fx = 0;
        // Tiles the footer image across the 240-pixel width along the bottom 17 pixels.
        while (fx < 240) {
            g.drawImage(GameScreen.footerImage, fx, DESIGN_HEIGHT - 17, GameScreen.leftAnchor);
            fx += fw;
        }
        setGlyphs(GameScreen.hudSprites);
        int lsk = GameScreen.leftSoftKey, rsk = GameScreen.rightSoftKey;
        if (lsk > 0)
            drawString(g, clampText(lsk), 3, DESIGN_HEIGHT - 15, GameScreen.leftAnchor);
        if (rsk > 0)
            drawString(g, clampText(rsk), 237, DESIGN_HEIGHT - 15, GameScreen.rightAnchor);
    }

    /**
     * Pauses only once: stops the sound, keeps the soft keys for resumeGame and opens menu 5.
     */
    private void pauseGame() {
        if (!GameScreen.paused) {
            GameScreen.soundManager.stopCurrent();
            GameScreen.paused = true;
            GameScreen.repaintNeeded = true;
            GameScreen.savedLeftKey = GameScreen.leftSoftKey;
            GameScreen.savedRightKey = GameScreen.rightSoftKey;
            enterMenu(5);
            onPause();
        }
    }

    /**
     * Runs the selected entry of the open menu based on its type byte, with special handling for
     * entry 3 of menu 0 and for the language menu.
     */
    private void handleSelection() {
        if (!canContinue())
            return;
        byte[] mi = GameScreen.menuBytes;
        int off = GameScreen.selectedEntry << 2;
        int type = mi[off + 1];
        int target = mi[off + 2];
        SpriteCanvas.isPaused = false;
        if (GameScreen.currentMenu == 0) {
            if (GameScreen.selectedEntry == 3) {
                enterMenu(30);
                return;
            }
        }
        if (GameScreen.currentMenu == 30) {
            boolean firstLanguage = GameScreen.language < 0;
            // Language entries start at 34, so entry 34 picks the first language in the list.
            GameScreen.language = GameMIDletWHEEL.instance.languages[GameScreen.selectedEntry - 34];
            // Stores the language as language + 1 so that 0 can mean no language.
            saveData[82] = (byte) (GameScreen.language + 1);
            saveGame();
            applyLanguage();
            // Choosing a language also clears progress: the counters and cursors are reset and
            // saved again.
            saveData[9] = 1;
            saveData[10] = 20;
            writeInt(saveData, 14, 0);
            writeInt(saveData, 18, 0);
            cursorX = 0;
            cursorY = 0;
            saveData[18] = 0;
            cursorMaxY = 20;
            saveData[8] = 0;
            saveGame();
            updateSaveMarkers();
            // On the first choice the menu is left as is; updateFrame then sees a language set and
            // moves on to the main menu.
            if (!firstLanguage)
                enterMenu(0);
            return;
        }
        switch (type) {
            case 0:
                enterMenu(target);
                break;
            case 10:
                // Type 10 uses one contestant and then falls through to types 7 to 9, which set
                // selectedIndex to type - 7 and open menu 19.
                cellCount = 1;
            case 7:
            case 8:
            case 9:
            {
                saveData[8] = 0;
                GameScreen.selectedIndex = type - 7;
                enterMenu(19);
            }
            break;
            case 2:
                // Continue goes to menu 25 for a game in progress, to menu 26 when the marker is
                // set, and to menu 1 otherwise.
                if (GameScreen.hasSavedGame) {
                    enterMenu(25);
                    GameScreen.returnMode = 1;
                    GameScreen.needsSave = true;
                    break;
                }
                if (saveData[8] > 0) {
                    enterMenu(26);
                    break;
                }
                enterMenu(1);
                break;
            case 12:
                onExit();
                break;
            case 3:
                GameScreen.subMode = 0;
                GameScreen.cellCount = 3;
                enterMenu(2);
                break;
            case 11:
                enterMenu(6);
                if (GameScreen.hasSavedGame)
                    GameScreen.needsSave = true;
                GameScreen.returnMode = 3;
                break;
            case 4:
                saveData[8] = 0;
                GameScreen.subMode = 2;
                GameScreen.cellCount = 1;
                enterMenu(22);
                GameScreen.submenuMode = 1;
                break;
            case 5:
                saveData[8] = 0;
                GameScreen.subMode = 3;
                GameScreen.cellCount = 1;
                enterMenu(19);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Appearance entries apply a +1 step to the matching look field.
                handleKey(type, 1);
                break;
            case 1:
                // Toggles sound and plays a confirmation sample, slot 2 in the pause menu and slot
                // 8 elsewhere.
                GameScreen.soundManager.setEnabled(!GameScreen.soundManager.canPlay());
                if (GameScreen.soundManager.canPlay()) {
                    if (GameScreen.currentMenu == 5)
                        GameScreen.soundManager.queueSlot(2);
                    else
                        GameScreen.soundManager.queueSlot(8);
                } else
                    GameScreen.soundManager.stopCurrent();
                break;
        }
    }

    /**
     * Runs a target from the open menu: values below 100 open that menu, and 101 to 114 are
     * actions.
     */
    private void selectEntry(int target, boolean pause, boolean lsk) {
        if (target < 100)
            enterMenu(target);
        switch (target) {
            case 101:
                handleSelection();
                break;
            case 102:
                if (GameScreen.screenState == 5)
                    applySaveSlot(false, true);
                onSystemEvent(3);
                break;
            case 103:
                startNewGame(true);
                enterMenu(3);
                break;
            case 104:
                onExit();
                break;
            case 105:
            case 106:
                // For the sound prompt, a confirm made while key 15 is held does nothing.
                if (lsk) {
                    return;
                } else {
                    GameScreen.soundManager.setEnabled(target == 105);
                    GameScreen.soundManager.queueSlot(8);
                }
                // After the sound choice, menu 20 is shown if saving has failed and menu 0
                // otherwise.
                if (saveFailed)
                    enterMenu(20);
                else
                    enterMenu(0);
                break;
            case 107:
                // Saves only if something changed since the last write, then clears the flag.
                if (GameScreen.needsSave)
                    saveGame();
                GameScreen.needsSave = false;
                // From the pause key or a held confirm it goes to menu 3 (when returnMode is 3) or
                // menu 0; otherwise the game in progress ends and returnMode's menu opens.
                if (pause || lsk) {
                    if (GameScreen.returnMode == 3)
                        enterMenu(3);
                    else
                        enterMenu(0);
                } else {
                    GameScreen.hasSavedGame = false;
                    enterMenu(GameScreen.returnMode);
                }
                break;
            case 108:
                enterMenu(19);
                break;
            case 109:
                enterMenu(22);
                GameScreen.submenuMode = 0;
                break;
            case 111:
                enterMenu(22);
                break;
            case 112:
                onSelectionChanged(true, false);
                break;
            case 113:
                // Resets progress the same way as choosing a language, saves, and falls through to
                // start screen state 4.
                saveData[9] = 1;
                saveData[10] = 20;
                writeInt(saveData, 14, 0);
                writeInt(saveData, 18, 0);
                cursorX = 0;
                cursorY = 0;
                saveData[18] = 0;
                cursorMaxY = 20;
                saveData[8] = 0;
                saveGame();
            case 114:
                changeScreen(4);
                break;
            default:
                break;
        }
    }

    final int readInt(byte[] m, int off) {
        return readBigEndian(m, off, 4);
    }

    /**
     * Combines len bytes big-endian with each byte unsigned, so {0x01, 0xFF} gives 511.
     */
    private static int readBigEndian(byte[] m, int off, int len) {
        int v = 0;
        for (int i = 0; i < len; i++)
            v = v << 8 | (m[off + i] & 0xFF);
        return v;
    }

    /**
     * Undoes pauseGame: restores the soft keys, sets key bit 1 and restarts the current song if
     * the player has finished.
     */
    final void resumeGame() {
        if (GameScreen.paused) {
            GameScreen.paused = false;
            GameScreen.leftSoftKey = GameScreen.savedLeftKey;
            GameScreen.rightSoftKey = GameScreen.savedRightKey;
            GameScreen.pressedKeys |= 1;
            if (GameScreen.soundManager.finished)
                CastleGame.playSong(CastleGame.songId);
        }
    }

    /**
     * Writes the settings record, then sets the saveData marker to 0 when enable is true or 1
     * otherwise, saving the game record only when the marker changed and persist is set.
     */
    final void applySaveSlot(boolean enable, boolean persist) {
        if (!saveFailed)
            saveFailed |= !SpriteCanvas.writeRecords(0, settingsData);
        if (saveData != null) {
            byte prev = saveData[8];
            saveData[8] = (byte) (enable ? 0 : 1);
            if (prev != saveData[8] && persist)
                saveGame();
        }
    }

    final void saveGame() {
        // The game record is written to record 1 and settings to record 0; after a failure no more
        // writes are attempted.
        if (!saveFailed)
            saveFailed |= !SpriteCanvas.writeRecords(1, saveData);
    }

    /**
     * true scrolls up to 0 at most; false scrolls down only while more lines remain below the
     * panel.
     */
    private static void scrollList(boolean dir) {
        if (dir) {
            if (GameScreen.scrollOffset > 0)
                GameScreen.scrollOffset--;
        } else if (GameScreen.scrollOffset < GameScreen.itemCount - 1 && GameScreen.moreBelow)
            GameScreen.scrollOffset++;
    }

    final boolean isBackPressed(boolean softKey) {
        // Key 27 always counts as back; key 8 counts only when softKey is true.
        return wasKeyPressed((byte) 27) ||
                (softKey && wasKeyPressed((byte) 8));
    }

    /**
     * Runs the setup for screen state next while the old state is still current, then ends input
     * for this frame, switches state and asks for a repaint.
     */
    final void changeScreen(int next) {
        switch (next) {
            case 7:
                enterMenu(30);
                onReset();
                break;
            case 3:
                updateSaveMarkers();
                enterMenu(0);
                onReset();
                break;
            case 6:
                setSoftKeys(-1, -1);
                break;
            case 4:
                if (GameScreen.subMode == 2)
                    writeInt(saveData, 16
                            + 6, 0);
                setSoftKeys(-1, -1);
                break;
            case 2:
                break;
            case 5:
                startPlay();
                break;
        }
        endInput();
        GameScreen.screenState = next;
        requestRepaint();
    }

    /**
     * Resets the game and replaces saveData with a zeroed record that has no look, the current
     * language and an int of 20 at offset 10, writing it if saving still works.
     */
    final void startNewGame(boolean buildLook) {
        resetGame();
        // Runs before saveData is replaced, so the marker is cleared on the old record without
        // writing it.
        applySaveSlot(true, false);
        saveData = new byte[saveSize];
        for (int i = 0; i < saveSize; i++)
            saveData[i] = 0;
        saveData[1] = -1;
        saveData[9] = 1;
        saveData[82] = (byte) (GameScreen.language > 0 ? GameScreen.language + 1 : 0);
        GameScreen.hasSavedGame = true;
        writeInt(saveData, 8 + 2, 20);
        // Byte 7 records whether saving worked when the game started.
        saveData[7] = (byte) (saveFailed ? 0 : 1);
        if (!saveFailed)
            saveGame();
        if (buildLook) {
            // The outfit byte is -1 here, so rebuildSprites rolls a random look for slot 0.
            rebuildSprites();
            updateSaveMarkers();
        }
    }

    static void setClipArea(Graphics g) {
        g.setClip(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT - 17);
    }

    abstract void onReset();

    /**
     * Sets a slot's animation state, resets its cycle count and, for states 0, 8, 10, 11, 12, 14
     * and 15, starts that state's animation at once; other states keep the running animation until
     * it ends.
     */
    final void setCellState(int id, short state) {
        cellTicks[id] = 0;
        cellStates[id][1] = state;
        int sq = id > 0 ? (cellStates[id][2] == 0 ? 1026 : 1025) : (saveData[0] == 0 ? 1026 : 1025);
        switch (state) {
            case 0:
                addSprite(id, sq, 1 + randomInt(2));
                break;
            case 8:
                addSprite(id, sq, 31);
                return;
            case 10:
                addSprite(id, sq, 0);
                return;
            case 11:
                addSprite(id, sq, 32);
                return;
            case 12:
                addSprite(id, sq, 36);
                return;
            case 14:
                addSprite(id, sq, 35);
                return;
            case 15:
                addSprite(id, sq, 33 + randomInt(2));
                return;
            default:
                return;
        }
    }

    final void markAllCellsSet() {
        // Only the first cellCount slots are changed.
        for (int i = 0; i < cellCount; i++)
            setCellState(i, (short) 10);
    }

    final void clearAllCells() {
        for (int i = 0; i < cellCount; i++)
            setCellState(i, (short) 0);
    }

    /**
     * Rewrites menu entry 0: with the marker set it becomes a type 0 entry opening menu 7,
     * otherwise a type 2 continue entry.
     */
    private void updateSaveMarkers() {
        if (saveData[8] > 0) {
            menuBytes[1] = 0;
            menuBytes[2] = 7;
        } else
            menuBytes[1] = 2;
    }

    /**
     * Passing -1 hides a label, since paintFrame draws only positive ids.
     */
    static void setSoftKeys(int left, int right) {
        GameScreen.rightSoftKey = right;
        GameScreen.leftSoftKey = left;
    }

    /**
     * Word-wraps the strings with ids start to end into lines that fit the current panel, stores
     * the count in itemCount and resets scrolling.
     */
    final String[] wrapText(int start, int end, int maxW) {
        GameScreen.itemHints = null;
        String[] lines = new String[356];
        int lineIdx = 0;
        String text = null;
        for (int i = start; i <= end; i++) {
            // Id 63 is built from string 103, a newline, string 44 and the MIDlet-Version
            // property; ids 62 and -1 give no text.
            if (i == -1)
                text = null;
            else if (i == 63)
                text = new StringBuffer().append(clampText(103)).append("\n")
                        .append(clampText(44)).append(" ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString();
            else if (i == 62)
                text = null;
            else
                text = clampText(i);
            // Replaces the LSK and RSK placeholders in string 75 with strings 83 and 84.
            if (i == 75) {
                text = replaceAll(
                        replaceAll(text, "LSK", clampText(83)), "RSK",
                        clampText(84));
            }
            int len = text.length();
            int pos = 0, off = 0, result = 0, ww = 0;
            // String 74 keeps 3 more pixels free than the others.
            if (i == 74)
                ww = 3;
            // the available width always comes from the current panel
            int maxWidth = panelWidth - 1 - 4 - ww - 4;
            result = off;
            // Each pass measures characters from the current start until the width passes maxWidth
            // or a newline is reached, then picks the break point.
            while (result < len) {
                ww = 0;
                boolean l = false;
                char c;
                for (; ww <= maxWidth && off < len; off++) {
                    c = text.charAt(off);
                    if (c == '\n') {
                        l = true;
                        break;
                    }
                    ww += this.charWidth(c);
                }
                // When the scan stopped on a space, steps back one so the space is not taken as
                // the break.
                if (off < len && text.charAt(off) == ' ' && off > 0)
                    off--;
                if (l)
                    ww = off;
                else if (off == len)
                    ww = len - 1;
                else {
                    // Breaks after the last space or period before the overflow, but not at a
                    // period followed by '0', which is taken as part of a number.
                    pos = text.lastIndexOf('.', off - 1);
                    int space = text.lastIndexOf(' ', off);
                    ww = Math.max(space, pos);
                    if (ww == pos && pos > 0 && pos < text.length() &&
                            text.charAt(pos + 1) == '0') {
                        ww = space;
                    }
                    if (ww == pos && pos > 0 && space > 0 &&
                            pos < text.length()) {
                        text.charAt(pos + 1);
                    }
                    // With no space or period the line breaks hard at the overflow; a break before
                    // the line start moves to just before the overflow.
                    if (ww == -1)
                        ww = Math.min(off, len - 1);
                    else if (ww < result)
                        ww = off - 1;
                }
                // Takes the line up to and including the break character, trimmed, and starts the
                // next line right after it.
                lines[lineIdx] = text.substring(result, ww + 1).trim();
                off = result = ww + 1;
                lineIdx++;
            }
        }
        GameScreen.itemCount = lineIdx;
        GameScreen.scrollOffset = 0;
        GameScreen.moreBelow = false;
        return lines;
    }

    /**
     * Runs once per frame: reads the frame time and input, then advances the current screen state.
     */
    public final void updateFrame() {
        frameTime = getFrameTime();
        beginInput();
        if (GameScreen.screenState <= 0) {
            changeScreen(1);
            return;
        }
        if (GameScreen.screenState == 1) {
            // When loading is done the splash ends and its logo images are released.
            if (isLoadingDone()) {
                changeScreen(2);
                GameScreen.logoImage = null;
                GameScreen.logoImageEnd = null;
            }
            return;
        }
        if (GameScreen.screenState == 4) {
            if (!isStepDone(true))
                changeScreen(5);
            return;
        }
        if (GameScreen.screenState == 6) {
            // When the menu screen reports it is finished, control returns to the menus at
            // returnMode.
            if (!stepMenuScreen(true)) {
                changeScreen(3);
                enterMenu(GameScreen.returnMode);
            }
            return;
        }
        if (GameScreen.screenState == 2) {
            GameScreen.introTime += frameTime;
            advanceSprite(4, frameTime);
            // The intro runs for 2000 time units; there is no return, so the language state below
            // is handled in the same frame.
            if (GameScreen.introTime >= 2000) {
                changeScreen(7);
                GameScreen.introSprites = null;
            }
        }
        if (GameScreen.screenState == 7) {
            // Stays in the language menu until one is chosen; once set, it goes straight to menu
            // 16 and falls through into the menu update.
            if (GameScreen.language == -1) {
                handleInput();
                return;
            }
            changeScreen(3);
            enterMenu(16);
            onLoad();
        }
        if (GameScreen.screenState == 3) {
            onMenuUpdate();
            handleInput();
            return;
        }
        if (GameScreen.screenState == 5) {
            GameScreen.pressedKeys = GameScreen.newKeys;
            if (GameScreen.paused) {
                handleInput();
                return;
            }
            // With the right soft key at 7, confirm or key 4 pauses instead of updating the game.
            if (GameScreen.rightSoftKey == 7 && (isActionPressed() || wasKeyPressed((byte) 4))) {
                pauseGame();
                return;
            }
            updateGame();
        }
    }

    /**
     * Applies step d to one field of the player's look, wraps it into range, reloads only the
     * affected frames and marks the game for saving.
     */
    final void handleKey(int key, int d) {
        boolean changed = true;
        switch (key) {
            case 15:
                // Changing body type changes the frame count and sprite set, so every frame is
                // rebuilt.
                saveData[0] = (byte) (1 - saveData[0]);
                rebuildSprites();
                break;
            case 17: {
                int oldState = saveData[0];
                // Hair wraps over 7 styles, hair colour over 5, outfit over 5, outfit colour over
                // 12 and face over 3.
                saveData[3] = (byte) wrapIndex(saveData[3] + d,
                        7);
                loadHair(contestantSprites[0], oldState, saveData[3],
                        saveData[4]);
                break;
            }
            case 20:
                saveData[4] = (byte) wrapIndex(saveData[4] + d,
                        7 - 2);
                loadHair(contestantSprites[0], saveData[0], saveData[3],
                        saveData[4]);
                break;
            case 18:
                saveData[1] = (byte) wrapIndex(saveData[1] + d,
                        7 - 2);
                loadOutfit(contestantSprites[0], saveData[0], saveData[1],
                        saveData[2]);
                break;
            case 19:
                saveData[2] = (byte) wrapIndex(saveData[2] + d,
                        12);
                loadOutfit(contestantSprites[0], saveData[0], saveData[1],
                        saveData[2]);
                break;
            case 16:
                saveData[5] = (byte) wrapIndex(saveData[5] + d,
                        7 - 4);
                loadHead(contestantSprites[0], saveData[0], saveData[5],
                        saveData[6] != 0);
                break;
            case 21:
                saveData[6] = (byte) (1 - saveData[6]);
                loadHead(contestantSprites[0], saveData[0], saveData[5],
                        saveData[6] != 0);
                break;
            case 22:
                contestantSprites[0] = randomLook(0);
                break;
            default:
                changed = false;
                break;
        }
        if (changed)
            GameScreen.needsSave = true;
    }

    abstract void updateGame();

    /**
     * Wraps by one step: anything at or above len becomes 0 and anything below 0 becomes len - 1,
     * so with len 5, 5 becomes 0 and -1 becomes 4.
     */
    static int wrapIndex(int val, int len) {
        if (val >= len)
            val = 0;
        if (val < 0)
            val = len - 1;
        return val;
    }
}
