/*
 * Game canvas for a letter-guessing wheel game: isLoadingDone loads resources one step per call,
 * the menu hooks draw and steer menu entries, and updateGame and paintGame run a round as a phase
 * machine. A round picks a random "category|phrase" line from puzzleData, hides its letters, then
 * cycles SPIN, SPINNING, CALL and then SPIN_AGAIN or NEXT_TURN until the last hidden letter is
 * called, which banks that caller's round money and enters ROUND_WON. Mode, contestant count,
 * skill and totals live in saveData bytes, so a paused or exited game comes back at its round;
 * endRound advances the round counter and picks the next round or the results.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// CastleGame — extends GameScreen, the game canvas: loading, menu drawing and the wheel game
public class CastleGame extends GameScreen {

    static int songId;
    /** saveData bytes of Face, Hair, Outfit, Outfit colour and Hair colour. */
    private static final int[] LOOK_BYTES = {5, 3, 1, 2, 4};

    public CastleGame(MIDlet midlet) {
        super(midlet);
        setNewSize(getWidth(), getHeight());
    }

    /** Queues a sound slot and remembers it, so that resumeGame can restart it. */
    static void playSong(int id) {
        songId = id;
        soundManager.queueSlot(id);
    }

    // ===================== Loading =====================
    boolean isLoadingDone() {
        // Each call does one step and returns false; the first call runs case 1, and the sixth and
        // later calls reach default, which returns true to end loading.
        switch (++splashStep) {
            case 1:
                logoImage = readImageResource(1024);
                logoImageEnd = readImageResource(1027);
                break;
            case 2:
                saveData = readFull(1);
                if (saveData == null)
                    startNewGame(false);
                // Byte 82 holds the language plus one, so a 0 there gives -1, the "no language
                // yet" value the check below also catches.
                language = saveData[82] - 1;
                applyLanguage();
                // no language yet: English's strings, so the language menu can show its entries
                if (language <= 0)
                    loadStringTable(5122);
                break;
            case 3:
                fontSprites = readImageFramesDefault(1030);
                hudSprites = readImageFramesDefault(1032);
                footerImage = readImageResource(1033);
                break;
            case 4:
                loadMenuData(0);
                break;
            case 5: {
                byte[] tables = getRawData(1034);
                paletteTables = new short[24][5];
                presetTables = new short[5][3];
                // The inner call reads the 24 x 5 palette grid from offset 0, and its result is
                // passed as the start offset of the 5 x 3 preset grid, so the presets follow the
                // palette in the same blob.
                readShortGrid(presetTables, 5, 3, tables, readShortGrid(paletteTables, 24, 5, tables, 0));
                break;
            }
            default:
                loadImageResource(1025);
                loadImageResource(1026);
                loadImageResource(1028);
                introSprites = readImageFramesDefault(1029);
                addSprite(4, 1028, 0);
                return true;
        }
        return false;
    }

    /** The loading progress bar. */
    void paintProgress(Graphics g, int spriteId, int x, int y, int frame, int lastFrame) {
        g.setColor(0x808080);
        g.drawRect(x - 60, y, 120, 8);
        g.setColor(0xFFCC00);
        // The fill grows with frame / lastFrame inside the 120 px frame: frame 3 of 6 gives 117 *
        // 3 / 6 = 58 px; lastFrame must not be 0.
        g.fillRect(x - 58, y + 2, 117 * frame / lastFrame, 5);
    }

    void onLoad() {
        rebuildSprites();
    }

    void onReset() {
        playSong(8);
        clearAllCells();
    }

    // ===================== Menus =====================
    void onMenuOpened() {
        // Menu types 1, 2, 4, 5 and 6 show text: cells firstCell to lastCell are wrapped to the
        // panel width into itemLabels, with the font chosen first.
        if (menuType == 1 || menuType == 2 || menuType == 4 || menuType == 5 || menuType == 6) {
            setGlyphs(fontSprites);
            itemLabels = wrapText(firstCell, lastCell, panelWidth);
        }
    }

    void paintFrame(Graphics g, boolean boxed) {
        if (boxed)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int top = panelY;
        // A parent title takes an extra 18 px line above the list, drawn at the raised top.
        if (menuParent != 0)
            top -= 18;
        g.setColor(0x102040);
        // The panel always ends at y 301: for top 100 the rect starts at 98 with height 203.
        g.fillRect(listX - 4, top - 2, panelWidth + 8, 303 - top);
        setGlyphs(fontSprites);
        if (menuParent != 0)
            drawString(g, clampText(menuParent), listX + (panelWidth >> 1), top, centreAnchor);
        if (isTextMenu)
            drawItemList(g);
        else
            drawEntryList(g);
        // Menu type 7 also shows the player's contestant sprite, slot 0, at (180, 270).
        if (menuType == 7)
            drawSprite(g, contestantSprites[0], 0, 180, 270, 0);
    }

    void drawEntry(Graphics g, int y, int label, int type, int entry) {
        if (entry == selectedEntry) {
            g.setColor(0xC04000);
            g.fillRect(listX, y, panelWidth, getLineHeight());
        }
        String text = clampText(label);
        // Type 1 entries append string 41 or 42 depending on canPlay.
        if (type == 1)
            text = text + ": " + clampText(soundManager.canPlay() ? 41 : 42);
        String value = null;
        // Types 15 and 21 show a text from the saved choice (58 + byte 0, 60 + byte 6); types 16
        // to 20 show a 1-based number from the byte LOOK_BYTES names, e.g. type 18 reads
        // LOOK_BYTES[2] = 1, so saveData[1] + 1.
        if (type == 15 || type == 21)
            value = clampText(type == 15 ? 58 + saveData[0] : 60 + saveData[6]);
        else if (type >= 16 && type <= 20)
            value = Integer.toString(saveData[LOOK_BYTES[type - 16]] + 1);
        // Entries without a value are centred; entries with one put the label left and the value
        // right-aligned.
        if (value == null) {
            drawString(g, text, listX + (panelWidth >> 1), y, centreAnchor);
        } else {
            drawString(g, text, listX + 2, y, leftAnchor);
            drawString(g, value, listX + panelWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    boolean handleMenuKeys(boolean up, boolean dn, boolean lt, boolean rt) {
        // Text menus are left to the caller, which sees false.
        if (isTextMenu)
            return false;
        if (up || dn) {
            onSelectionChanged(up, false);
            return true;
        }
        // menuBytes holds 4 bytes per entry: byte 1 is the entry type and byte 3 its flags (bit 1
        // read by canContinue); entry 2 has its type at index 9.
        int type = menuBytes[(selectedEntry << 2) + 1];
        // Left and right on value entries (types 15 to 22) step the value by -1 or +1 through
        // handleKey.
        if ((lt || rt) && type >= 15 && type <= 22) {
            handleKey(type, lt ? -1 : 1);
            return true;
        }
        return false;
    }

    void onSelectionChanged(boolean up, boolean held) {
        selectedEntry = up ? findPrevCell(selectedEntry, 2) : findNextCell(selectedEntry, 2);
    }

    boolean canAct() {
        return timer > 150;
    }

    boolean canContinue() {
        return (menuBytes[(selectedEntry << 2) + 3] & 2) != 0;
    }

    void onMenuUpdate() {
        if (menuType == 7)
            animateContestants();
    }

    // ===================== The game =====================
    /** The wheel's 24 wedges: a value, BANKRUPT (-1) or LOSE A TURN (0). */
    static final int[] WEDGES = {500, 300, 900, -1, 200, 400, 700, 100, 600, 0, 300, 800,
            500, -1, 200, 400, 600, 300, 700, 100, 500, 400, 900, 200};
    private static final int[] WEDGE_COLOURS = {0xE02020, 0xF0C000, 0x2060E0, 0x20A040, 0xE07020, 0x9040C0};

    /**
     * GameTest checks these phases by number, 0 to 5, so their values must stay in this order.
     */
    private static final int SPIN = 0, SPINNING = 1, CALL = 2, SPIN_AGAIN = 3, NEXT_TURN = 4, ROUND_WON = 5;

    String category;
    /** The phrase in capitals, and which of its tiles are turned. */
    String phrase;
    /**
     * One flag per phrase character; non-letters start shown, letters turn over as they are
     * called.
     */
    boolean[] shown;
    /**
     * Indexed by letterIndex, 0 for A to 25 for Z.
     */
    boolean[] called = new boolean[26];
    /**
     * Up to three contestants: roundMoney is what each earned this round and is lost on BANKRUPT;
     * totals holds only money banked by winning rounds.
     */
    int[] roundMoney = new int[3];
    int[] totals = new int[3];
    /**
     * Contestant whose turn it is; 0 is the player, others are played by the computer.
     */
    int turn;
    int phase;
    /**
     * Milliseconds in the current phase, summed from frameTime and reset at each phase change.
     */
    private int phaseTime;
    int wedge;
    /**
     * In 1/16 degree, 0 to 5759 (5760 = 360 x 16); paintGame shifts it right by 4 to get degrees.
     */
    int wheelAngle;
    private int wheelSpeed;
    private String message;
    /**
     * Shared timer for the round intro (isStepDone) and the results (stepMenuScreen); startPlay
     * and stepMenuScreen reset it.
     */
    private int hudTime;

    void resetGame() {
        for (int i = 0; i < 3; i++) {
            totals[i] = 0;
            roundMoney[i] = 0;
        }
        // Slot 0, the player's look, is kept; the computer slots are cleared so startPlay gives
        // them fresh random looks.
        contestantSprites[1] = contestantSprites[2] = null;
    }

    /** "Round N" and "Get ready" for about 1.5 s; FIRE skips. */
    boolean isStepDone(boolean initialStep) {
        hudTime += frameTime;
        // Returns true while the intro should stay: until 1500 ms have passed or key 8 is pressed.
        return hudTime < 1500 && !wasKeyPressed((byte) 8);
    }

    void paintHud(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x102040);
        g.fillRect(30, 200, 180, 50);
        setGlyphs(fontSprites);
        drawString(g, clampText(141) + " " + saveData[9], 120, 206, centreAnchor);
        drawString(g, clampText(147), 120, 226, centreAnchor);
    }

    /** Starts round saveData[9]: a new game, the saved one, or back from a pause. */
    void startPlay() {
        hudTime = 0;
        // Coming back from a pause keeps the round as it was: same phrase, phase and money,
        // without a new startRound.
        if (paused) {
            resumeGame();
            return;
        }
        // saveData[8] == 0 means no game in progress: the mode, contestant count and skill are
        // written to bytes 26 to 28 and the zeroed totals stored; otherwise all of them are read
        // back from the same bytes.
        if (saveData[8] == 0) {
            resetGame();
            saveData[26] = (byte) subMode;
            saveData[27] = (byte) cellCount;
            saveData[28] = (byte) selectedIndex;
            storeTotals();
            applySaveSlot(false, true);
        } else {
            subMode = saveData[26];
            cellCount = saveData[27];
            selectedIndex = saveData[28];
            // Totals sit at byte offsets 14, 30 and 34, the same ones storeTotals writes.
            totals[0] = readInt(saveData, 14);
            totals[1] = readInt(saveData, 30);
            totals[2] = readInt(saveData, 34);
        }
        // Only computer slots 1 to cellCount - 1 get a look, so a one-contestant game skips this
        // loop.
        for (int i = 1; i < cellCount; i++) {
            if (contestantSprites[i] == null) {
                cellStates[0][3] = saveData[1];
                cellStates[0][4] = saveData[3];
                cellStates[0][6] = saveData[2];
                contestantSprites[i] = randomLook(i);
            }
        }
        startRound();
        setSoftKeys(0, 7);
        playSong(2);
    }

    private void storeTotals() {
        writeInt(saveData, 14, totals[0]);
        writeInt(saveData, 30, totals[1]);
        writeInt(saveData, 34, totals[2]);
    }

    /** A random puzzle of the language: hidden letters, the rest shown. */
    final void startRound() {
        String all;
        try {
            // UTF-8 keeps accented puzzle letters; if that charset throws, the platform default
            // decoding is used.
            all = new String(puzzleData, "UTF-8");
        } catch (Exception e) {
            all = new String(puzzleData);
        }
        Vector puzzles = new Vector();
        // Lines split on '\n', the last one ending at the string's end; a line is kept only if its
        // first '|' lies after the line's first character and before its end, so "Fruit|Banana" is
        // kept while "|X" and a line with no '|' are not, even if a later line has one.
        for (int i = 0, end; i < all.length(); i = end + 1) {
            end = all.indexOf('\n', i);
            if (end < 0)
                end = all.length();
            if (all.indexOf('|', i) > i && all.indexOf('|', i) < end)
                puzzles.addElement(all.substring(i, end));
        }
        // Needs at least one valid puzzle line.
        String line = (String) puzzles.elementAt(randomInt(puzzles.size()));
        category = line.substring(0, line.indexOf('|'));
        // The phrase is everything after the first '|', in capitals: "Fruit|Banana split" gives
        // category "Fruit" and phrase "BANANA SPLIT".
        phrase = line.substring(line.indexOf('|') + 1).toUpperCase();
        shown = new boolean[phrase.length()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = letterIndex(phrase.charAt(i)) < 0;
        for (int i = 0; i < 26; i++)
            called[i] = false;
        for (int i = 0; i < 3; i++)
            roundMoney[i] = 0;
        turn = 0;
        clearAllCells();
        startTurn();
    }

    /** 0..25 for a letter, accented letters as their base letter; -1 for the rest. */
    static int letterIndex(char c) {
        // Folding first lets accented letters count as their base letter; 'b' gives 1, '-' gives
        // -1.
        c = Character.toUpperCase(latinFold(c));
        return c >= 'A' && c <= 'Z' ? c - 'A' : -1;
    }

    private void startTurn() {
        phase = SPIN;
        phaseTime = 0;
        message = turn == 0 ? clampText(148) : clampText(152) + " " + getLabel(turn);
    }

    void updateGame() {
        phaseTime += frameTime;
        animateContestants();
        // The player acts by keys, computer contestants on timers.
        boolean player = turn == 0;
        switch (phase) {
            case SPIN:
                // The player spins with key 8; a computer spins after 1000 ms.
                if (player ? wasKeyPressed((byte) 8) : phaseTime > 1000)
                    spin();
                break;
            case SPINNING:
                // Each frame the angle moves by speed x frameTime / 16 and the speed drops by
                // (frameTime + 4) / 8: speed 200 at 50 ms adds 625 (about 39 degrees) and drops
                // the speed by 6.
                wheelAngle = (wheelAngle + wheelSpeed * frameTime / 16) % 5760;
                wheelSpeed -= (frameTime + 4) / 8;
                if (wheelSpeed <= 0)
                    landOn((((1440 - wheelAngle) % 5760 + 5760) % 5760) / 240);
                break;
            case CALL:
                if (!player) {
                    if (phaseTime > 700)
                        callLetter(computerLetter());
                } else if (wasKeyPressed((byte) 8)) {
                    // The letter grid has 7 columns and 4 rows, letter = row x 7 + column; keys 2
                    // and 5 move the column back and forward, 1 and 6 the row, all wrapping (+6
                    // mod 7 is -1).
                    callLetter(cursorY * 7 + cursorX);
                } else {
                    if (wasKeyPressed((byte) 2))
                        cursorX = (cursorX + 6) % 7;
                    if (wasKeyPressed((byte) 5))
                        cursorX = (cursorX + 1) % 7;
                    if (wasKeyPressed((byte) 1))
                        cursorY = (cursorY + 3) % 4;
                    if (wasKeyPressed((byte) 6))
                        cursorY = (cursorY + 1) % 4;
                    // The last row holds only letters 21 to 25, so a cursor past Z goes back to
                    // column 4: row 3, column 6 gives 27, clamped to 25.
                    if (cursorY * 7 + cursorX > 25)
                        cursorX = 25 - cursorY * 7;
                }
                break;
            case SPIN_AGAIN:
            case NEXT_TURN:
                if (phaseTime > 1200) {
                    if (phase == NEXT_TURN)
                        turn = cellCount > 1 ? (turn + 1) % cellCount : 0;
                    startTurn();
                }
                break;
            case ROUND_WON:
                if (phaseTime > 2500)
                    endRound();
                break;
        }
    }

    private void spin() {
        phase = SPINNING;
        wheelSpeed = 180 + randomInt(120);
        message = clampText(154);
        playSoundEffect(0);
    }

    /** The wheel stopped on a wedge: a value lets the contestant call a letter. */
    final void landOn(int index) {
        wedge = index;
        phaseTime = 0;
        int value = WEDGES[index];
        // A positive value lets the contestant call; 0 (LOSE A TURN) keeps the round money and -1
        // (BANKRUPT) zeroes it, both passing the turn; totals are untouched either way.
        if (value > 0) {
            phase = CALL;
            message = formatNumber(value) + " - " + clampText(149);
            return;
        }
        if (value < 0)
            roundMoney[turn] = 0;
        message = clampText(value < 0 ? 142 : 143);
        setCellState(turn, (short) 14);
        playSoundEffect(value < 0 ? 6 : 7);
        phase = NEXT_TURN;
    }

    /** Calls a letter: a called one is refused; each tile of it turns over and earns the wedge's value. */
    final void callLetter(int letter) {
        // letter must be 0 to 25. A repeated letter only shows a message; the phase stays, so the
        // same contestant calls again.
        if (called[letter]) {
            message = clampText(144);
            playSoundEffect(9);
            return;
        }
        called[letter] = true;
        phaseTime = 0;
        int count = 0;
        boolean hidden = false;
        // One pass turns the letter's tiles over and notes whether any tile is still hidden after
        // the turn.
        for (int i = 0; i < shown.length; i++) {
            if (letterIndex(phrase.charAt(i)) == letter) {
                shown[i] = true;
                count++;
            }
            hidden |= !shown[i];
        }
        char c = (char) ('A' + letter);
        if (count == 0) {
            message = c + " " + clampText(153);
            setCellState(turn, (short) 14);
            playSoundEffect(3);
            phase = NEXT_TURN;
            return;
        }
        // The wedge value counts once per tile: a 900 wedge with four A's in "A BANANA" earns
        // 3600.
        roundMoney[turn] += WEDGES[wedge] * count;
        message = count + " x " + c;
        setCellState(turn, (short) 15);
        if (hidden) {
            playSoundEffect(1);
            phase = SPIN_AGAIN;
            return;
        }
        // the last letter: its caller banks the round's money
        totals[turn] += roundMoney[turn];
        message = clampText(145) + " " + getLabel(turn);
        playSoundEffect(5);
        phase = ROUND_WON;
    }

    /** A letter of the phrase with chance 1/3, 1/2 or 3/4 by skill, else another uncalled letter. */
    final int computerLetter() {
        int[] chance = {33, 50, 75, 0};
        // Skill 0 to 2 gives a 33, 50 or 75 percent chance of aiming at a phrase letter; index 3
        // gives 0.
        boolean inPhrase = randomInt(100) < chance[selectedIndex];
        int letter = -1;
        // The first pass looks, from a random start wrapping round the alphabet, for an uncalled
        // letter whose presence matches inPhrase; if none fits, the second pass flips the aim, so
        // -1 comes back only when every letter is called.
        for (int tries = 0; tries < 2 && letter < 0; tries++, inPhrase = !inPhrase) {
            int start = randomInt(26);
            for (int i = 0; i < 26 && letter < 0; i++) {
                int l = (start + i) % 26;
                if (!called[l] && hasLetter(l) == inPhrase)
                    letter = l;
            }
        }
        return letter;
    }

    private boolean hasLetter(int letter) {
        for (int i = 0; i < phrase.length(); i++)
            if (letterIndex(phrase.charAt(i)) == letter)
                return true;
        return false;
    }

    /** After the round: the next one, or the results when it was the last. */
    final void endRound() {
        saveData[9]++;
        storeTotals();
        // Quick mode (subMode 3) has one round, others three: the counter goes past the last
        // round, the in-progress flag is cleared so Continue has nothing, and screen 6 shows the
        // results; otherwise screen 4 opens the next round.
        if (saveData[9] > (subMode == 3 ? 1 : 3)) {
            saveData[8] = 0;
            saveGame();
            returnMode = 0;
            changeScreen(6);
            return;
        }
        saveGame();
        changeScreen(4);
    }

    void paintGame(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x104020);
        g.fillRect(0, 0, 240, 88);
        setGlyphs(hudSprites);
        drawString(g, category, 120, 1, centreAnchor);
        // the puzzle, a row of at most 14 tiles for each line of words
        setGlyphs(fontSprites);
        int rowStart = 0, y = 16;
        while (rowStart < phrase.length()) {
            // A row takes up to 14 characters and breaks at its last space when more follows:
            // "BANANA SPLIT SUNDAE" breaks at index 12, giving "BANANA SPLIT" and "SUNDAE".
            int end = Math.min(rowStart + 14, phrase.length());
            if (end < phrase.length() && phrase.lastIndexOf(' ', end) > rowStart)
                end = phrase.lastIndexOf(' ', end);
            // Tiles are 16 px apart and centred on x 120: 12 characters start at 120 - 96 = 24.
            int x = 120 - (end - rowStart) * 8;
            for (int i = rowStart; i < end; i++, x += 16) {
                char c = phrase.charAt(i);
                if (c == ' ')
                    continue;
                // Turned tiles are blue with their letter, hidden ones blank white; spaces leave a
                // gap.
                g.setColor(shown[i] ? 0x2050C0 : 0xF0F0F0);
                g.fillRect(x, y, 15, 17);
                if (shown[i])
                    drawString(g, String.valueOf(c), x + 8, y + 2, centreAnchor);
            }
            rowStart = end + 1;
            y += 18;
        }
        // the wheel, its pointer at the top
        for (int i = 0; i < 24; i++) {
            int value = WEDGES[i];
            // BANKRUPT is black, LOSE A TURN white, and value wedges cycle through the six colours
            // by index.
            g.setColor(value < 0 ? 0x101010 : value == 0 ? 0xFFFFFF : WEDGE_COLOURS[i % WEDGE_COLOURS.length]);
            // Each wedge covers 15 degrees counterclockwise from wheelAngle / 16, matching the
            // index worked out in updateGame.
            g.fillArc(8, 92, 88, 88, (wheelAngle >> 4) + i * 15, 15);
        }
        g.setColor(0x404040);
        g.fillArc(44, 128, 16, 16, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillTriangle(46, 86, 58, 86, 52, 98);
        // the letters, called ones dark, the cursor while the player calls
        for (int l = 0; l < 26; l++) {
            int lx = 104 + (l % 7) * 18, ly = 94 + (l / 7) * 16;
            // The cursor shows only while the player is calling.
            g.setColor(phase == CALL && turn == 0 && l == cursorY * 7 + cursorX ? 0xE06000 : called[l] ? 0x303030 : 0x2050C0);
            g.fillRect(lx, ly, 17, 15);
            drawString(g, String.valueOf((char) ('A' + l)), lx + 9, ly + 1, centreAnchor);
        }
        drawString(g, message, 170, 160, centreAnchor);
        drawString(g, getLabel(turn) + " - " + clampText(146) + " " + formatNumber(totals[turn]), 156, 174, centreAnchor);
        // the contestants with their round money
        setGlyphs(hudSprites);
        for (int i = 0; i < cellCount; i++) {
            // Contestants sit in 80 px columns centred at 40, 120 and 200, the current one on a
            // highlight.
            int x = 40 + i * 80;
            if (i == turn) {
                g.setColor(0x804000);
                g.fillRect(x - 38, 189, 76, 26);
            }
            drawString(g, getLabel(i), x, 189, centreAnchor);
            drawString(g, formatNumber(roundMoney[i]), x, 202, centreAnchor);
            drawSprite(g, contestantSprites[i], i, x, 300, 0);
        }
    }

    /** Saves the game in progress; a won round's money is stored by endRound, with the next round. */
    void onPause() {
        // In ROUND_WON the round's money is already added to totals in memory while the round
        // counter has not advanced; storing it would bank it again when the round is replayed
        // after Continue.
        if (phase != ROUND_WON)
            storeTotals();
        saveGame();
    }

    /** Leaves the game for the main menu; the game stays saved for Continue. */
    void onExit() {
        paused = false;
        changeScreen(3);
    }

    /** The results; a key after a moment returns to the menus. */
    boolean stepMenuScreen(boolean initialStep) {
        hudTime += frameTime;
        // The results stay at least 600 ms; after that key 8, 27 or 29 returns false to leave.
        if (hudTime < 600 || !(wasKeyPressed((byte) 8) || wasKeyPressed((byte) 27) || wasKeyPressed((byte) 29)))
            return true;
        hudTime = 0;
        return false;
    }

    void paintMenu(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x102040);
        g.fillRect(20, 140, 200, 150);
        setGlyphs(fontSprites);
        drawString(g, clampText(150), 120, 146, centreAnchor);
        int best = 0;
        for (int i = 0; i < cellCount; i++) {
            drawString(g, getLabel(i), 30, 172 + i * 18, leftAnchor);
            drawString(g, formatNumber(totals[i]), 210, 172 + i * 18, Graphics.TOP | Graphics.RIGHT);
            // The first contestant with the highest total wins; the loop below flags a tie when
            // any other has the same total: 700, 1200, 1200 gives best 1 and a tie.
            if (totals[i] > totals[best])
                best = i;
        }
        boolean tie = false;
        for (int i = 0; i < cellCount; i++)
            tie |= i != best && totals[i] == totals[best];
        drawString(g, tie ? clampText(155) : clampText(151) + " " + getLabel(best), 120, 240, centreAnchor);
        drawString(g, clampText(156), 120, 266, centreAnchor);
    }
}
