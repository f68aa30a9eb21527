import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// CastleGame — extends GameScreen, the game canvas: loading, menu drawing and the wheel game
public class CastleGame extends GameScreen {

    static int songId;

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
        switch (++splashStep) {
            case 1:
                logoImage = readImageResource(1024);
                logoImageEnd = readImageResource(1027);
                break;
            case 2:
                saveData = readFull(1);
                if (saveData == null)
                    startNewGame(false);
                level = saveData[82] - 1;
                applyLevelSettings();
                // no language yet: English's strings, so the language menu can show its entries
                if (level <= 0)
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
    void paintSprite(Graphics g, int spriteId, int x, int y, int frame, int lastFrame) {
        g.setColor(0x808080);
        g.drawRect(x - 60, y, 120, 8);
        g.setColor(0xFFCC00);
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
        if (menuType == 1 || menuType == 2 || menuType == 4 || menuType == 5 || menuType == 6) {
            setGlyphs(fontSprites);
            itemLabels = wrapText(firstCell, lastCell, panelWidth);
        }
    }

    void paintFrame(Graphics g, boolean boxed) {
        if (boxed)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int top = panelY;
        if (menuParent != 0)
            top -= 18;
        g.setColor(0x102040);
        g.fillRect(listX - 4, top - 2, panelWidth + 8, 303 - top);
        setGlyphs(fontSprites);
        if (menuParent != 0)
            drawString(g, clampText(menuParent), listX + (panelWidth >> 1), top, textColor);
        if (isTextMenu)
            drawItemList(g);
        else
            drawLevelList(g);
        if (menuType == 7)
            drawSprite(g, mapSprites[0], 0, 180, 270, 0);
    }

    void drawSpriteAt(Graphics g, int y, int label, int type, int entry) {
        if (entry == selectedEntry) {
            g.setColor(0xC04000);
            g.fillRect(listX, y, panelWidth, readUnsigned());
        }
        String text = clampText(label);
        if (type == 1)
            text = text + ": " + clampText(soundManager.canPlay() ? 41 : 42);
        String value = null;
        if (type == 15 || type == 21)
            value = clampText(type == 15 ? 58 + saveData[0] : 60 + saveData[6]);
        else if (type >= 16 && type <= 20)
            value = Integer.toString(saveData[LOOK_BYTES[type - 16]] + 1);
        if (value == null) {
            drawString(g, text, listX + (panelWidth >> 1), y, textColor);
        } else {
            drawString(g, text, listX + 2, y, highlightColor);
            drawString(g, value, listX + panelWidth - 2, y, 0x18);
        }
    }

    /** saveData bytes of Face, Hair, Outfit, Outfit colour and Hair colour. */
    private static final int[] LOOK_BYTES = {5, 3, 1, 2, 4};

    boolean handleMenuKeys(boolean up, boolean dn, boolean lt, boolean rt) {
        if (isTextMenu)
            return false;
        if (up || dn) {
            onSelectionChanged(up, false);
            return true;
        }
        int type = menuBytes[(selectedEntry << 2) + 1];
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

    void onUpdateSomething() {
        if (menuType == 7)
            readSigned();
    }

    // ===================== The game =====================
    void resetGame() {
    }

    boolean isStepDone(boolean initialStep) {
        return false;
    }

    void paintHud(Graphics g) {
    }

    void onTick() {
    }

    void onRender() {
    }

    void paintGame(Graphics g) {
    }

    void onEnterState() {
    }

    void onExit() {
    }

    boolean stepMenuScreen(boolean initialStep) {
        return false;
    }

    void paintMenu(Graphics g) {
    }
}
