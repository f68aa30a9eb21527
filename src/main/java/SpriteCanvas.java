/*
 * An abstract MIDP game canvas that runs its own frame loop, loads packed resources, plays
 * frame-based sprite animations and turns key and touch input into per-frame bit masks. Resources
 * come from page files named by number: getRawData and readRes pick a page from the upper bits of
 * an id and slice one entry out of it. The string table, sprite frames, images and animation
 * tables are all parsed from such slices. The thread started by showNotify runs run(), which
 * handles queued events, paces frames, calls the subclass's updateFrame and paintFrame and flushes
 * graphics. Key and pointer callbacks fill raw key masks under the canvas lock, and beginInput and
 * endInput turn them into the masks read by isKeyHeld and wasKeyPressed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply updateFrame and paintFrame; run() calls both once per shown frame on the
 * canvas's own thread, with painting translated and clipped to the centred drawing area.
 */
public abstract class SpriteCanvas extends GameCanvas implements Runnable {

    public static int DEBUG = 0;
    public static boolean isFullScreen = false;
    public static boolean isPaused = false;
    /**
     * Lines read by readString; each call replaces the whole vector.
     */
    public static Vector stringsBuffer;
    /**
     * 256-entry lookup table for writeChunkCrc, built on first use.
     */
    private static int crc32calctable[];
    public static byte[] tempBuf;
    /**
     * Index i is a virtual key whose mask bit is 1 << i, and the value is the device key code
     * matched in onKeyStatus. Zero entries never match because onKeyStatus ignores key code 0.
     */
    protected static final byte[] KEY_CODES;
    /** Designed resolution. */
    public static int DESIGN_WIDTH = 240;
    public static int DESIGN_HEIGHT = 320;
    /** Frame gap, in milliseconds, beyond which a resume event is requested; 0 disables it. */
    public static int HARD_PAUSE_FRAME_TIME = 0;
    /** Skips some sprite parts while drawing. */
    public static boolean hideMouth = false;
    public static int min_frame_time = 10;
    /**
     * Holds KEY_CODES[23] or KEY_CODES[25] while that key's toggle is on, otherwise 0; changed
     * only in keyPressed.
     */
    public static int sound_test_button = 0;
    /**
     * Set by sizeChanged when the canvas differs from the design size in either dimension.
     */
    public static boolean resized = false;

    /**
     * Time of the previous frame, used by run() to measure the frame gap.
     */
    private long lastUpdateTime;
    public MIDlet midlet;
    SoundPlayer soundPlayer;
    private boolean settingsLoaded;
    boolean isSoundEnabled;
    private boolean playMusic;
    private boolean playVibrate;

    /**
     * Page whose header is loaded, or -1 when none; resource ids carry the page in bits 10 and up.
     */
    private int currentPage;
    /**
     * Byte length of each entry of the loaded page, despite the name; calcOffset sums them to find
     * where an entry starts.
     */
    private int[] offsets;
    /**
     * All entry bytes of the loaded page, back to back in entry order.
     */
    private byte[] data;
    /**
     * One byte per entry, read right after the lengths.
     */
    protected byte[] flags;

    /** Offset of the chunk data found by checkImageValidation. */
    private int baseOffset;

    /** String tables */
    private byte[] allData;
    private short[] startStringPositions;

    /** Game drawing */
    private short[] images;
    /**
     * Per loaded image, one int per action: first frame in bits 16-31, a signed 6-bit loop count
     * in bits 10-15 and the frame count in bits 0-9.
     */
    private int[][] tileImageOffset;
    /**
     * Per image, one byte per frame: bits 0-5 index frameDurations and bits 6-7 give the key frame
     * priority.
     */
    private byte[][] tileImageFrame;
    /**
     * Per image, one int per frame: sprite index in bits 22-31, signed x in bits 12-21, signed y
     * in bits 2-11, and bits 0-1 flag interpolation.
     */
    private int[][] tileImageFrameData;
    /**
     * Per image, per sprite: where its run of rectangles starts in imageRect.
     */
    private char[][] tileImageRenderCount;
    /**
     * Per image, per sprite: first part in bits 16-31, rectangle count in bits 8-15 and part count
     * in bits 0-7.
     */
    private int[][] tileImageSprites;
    /**
     * Per image, per part: SpriteFrame index in bits 22-31, x and y offsets packed as in
     * tileImageFrameData, and transform bits in bits 0-1.
     */
    private int[][] tileSpriteFlags;
    /**
     * Per image, three values per rectangle: a signed value in bits 21-31, a signed value in bits
     * 10-20 and an unsigned value in the low bits.
     */
    private int[][] imageRect;
    /**
     * Per image, two values per rectangle: the first shifted left by 6, the second ORed below it.
     */
    private char[][] imageCollideCount;
    /**
     * Per image, frame durations in the same unit as the elapsed time passed to updateStateStatus,
     * indexed by frame bits 0-5.
     */
    private char[][] frameDurations;

    /** Stream used while loading an image's animation data. */
    private DataInputStream tileImageDataStream;

    /**
     * Eight shorts per animation slot: image, action, frame, loops left,
     * elapsed time, x, y and key frame.
     */
    private short[] stateStatus;
    /**
     * Image position of the slot last drawn by drawImage.
     */
    private int currentImage;

    /** Input value cache */
    private volatile int allState;
    /**
     * Keys pressed since the previous beginInput; read by wasKeyPressed.
     */
    private volatile int tempState;
    /**
     * Keys released during the last frame, set by beginInput.
     */
    private volatile int prevState;
    /**
     * Keys pressed since the last beginInput, kept even if released again before it.
     */
    private volatile int keyAll;
    /**
     * Keys currently taken to be down.
     */
    private volatile int keyPressed;
    /**
     * Keys released since the last beginInput.
     */
    private volatile int keyReleased;

    /** Update, draw */
    private int updateTime;
    /**
     * Lower and upper bounds of the frame time run() reports; setFrameTime and setPause change
     * them.
     */
    private int minUpdateTime;
    private int maxUpdateTime;
    /**
     * When set, the next frame reports minUpdateTime instead of the measured gap.
     */
    private boolean needRangeCheck;
    private int screenWidth;
    private int screenHeight;
    /**
     * Top-left of the drawing area inside the design resolution, set by setNewSize.
     */
    private int screenOffsetX;
    private int screenOffsetY;

    /**
     * Copy of needFrameUpdate for the frame being painted; borders are filled only when it is set.
     */
    private volatile boolean isPainting;
    private volatile boolean needFrameUpdate;
    private Thread mainThread;
    private volatile boolean running;
    private volatile boolean threadExit;
    /**
     * Time the pending event was posted.
     */
    private volatile long needEventTime;
    /**
     * Pending event for run(): 1 or 2, or -1 when none.
     */
    private volatile int needEvent;
    /**
     * Last state run() applied: 1 after handling any event, 2 after event 2; starting at 2 makes
     * the first event pass through state 1.
     */
    private int cstate;

    private boolean playing;
    private static Image lastScreenBuffer;
    /** Each rectangle have 5 value, corresponding to the key value. */
    private static int[][] buttonArea;
    /**
     * Key code of the touch button held down, or 0 when none.
     */
    private static int pressedButton;
    private static boolean gameStarted;
    private Image scaledImage;
    private Image sourceImage;
    private int[] scaledPixels;
    private int[] sourcePixels;
    private int[] lineBuffer;
    private int[] columnBuffer;
    private static boolean initResource;

    static {
        KEY_CODES = new byte[32];
        KEY_CODES[1] = -1;
        KEY_CODES[2] = -3;
        KEY_CODES[3] = 35;
        KEY_CODES[4] = -8;
        KEY_CODES[5] = -4;
        KEY_CODES[6] = -2;
        KEY_CODES[8] = -5;
        KEY_CODES[10] = 42;
        KEY_CODES[15] = -11;
        // Indexes 16 to 25 hold the character codes '0' to '9', so KEY_CODES[23] is '7' and
        // KEY_CODES[25] is '9'.
        for (int i = 0; i < 10; i++) {
            KEY_CODES[i + 16] = (byte) ('0' + i);
        }
        KEY_CODES[27] = -6;
        KEY_CODES[29] = -7;
        lastScreenBuffer = null;
        // Bounds are left, top, right and bottom, all inclusive. The first nine form a 3 by 3 grid
        // measured from y 520; the last two are soft buttons in absolute coordinates.
        buttonArea = new int[][]{
            // Top
            {0, 0, 160, 60, -6},
            {160, 0, 320, 60, -1},
            {320, 0, 480, 60, -7},
            // Middle
            {0, 60, 160, 120, -3},
            {160, 60, 320, 120, -5},
            {320, 60, 480, 120, -4},
            // Bottom
            {0, 120, 160, 180, KEY_CODES[23]},
            {160, 120, 320, 180, -2},
            {320, 120, 480, 180, KEY_CODES[25]},
            // Soft buttons
            {0, 465, 60, 520, -6},
            {380, 465, 480, 520, -7}};
        pressedButton = 0;
        gameStarted = false;
        initResource = false;
    }

    /**
     * Gathers result[i] = map[index[i]] to compact per-image arrays; result must be at least
     * index.length long.
     */
    private static void copyArray(Object[] map, char[] index, Object[] result) {
        for (int i = 0; i < index.length; i++) {
            result[i] = map[index[i]];
        }
    }

    /**
     * Returns a copy one row longer whose new last row holds length zeros; null counts as empty,
     * and existing rows are shared, not copied.
     */
    private static char[][] increaseArray(char[][] map, int length) {
        if (map == null) {
            map = new char[0][];
        }
        char[][] temp = new char[map.length + 1][];
        System.arraycopy(map, 0, temp, 0, map.length);
        temp[map.length] = new char[length];
        return temp;
    }

    /**
     * Same as the char version, for int rows.
     */
    private static int[][] increaseArray(int[][] map, int length) {
        if (map == null) {
            map = new int[0][];
        }
        int[][] temp = new int[map.length + 1][];
        System.arraycopy(map, 0, temp, 0, map.length);
        temp[map.length] = new int[length];
        return temp;
    }

    /**
     * Only bits 0 to 31 count: a bit outside that range gives false instead of wrapping the shift.
     */
    private static boolean isBitSet(int value, int bit) {
        if ((bit & 0x1f) == bit && (value & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The first character gives the output length, and the next length characters give one byte
     * each from their low eight bits. Every later character sets the top bit of seven further
     * bytes, taking its own bits 0 to 6 in that order. Example: length 2 followed by a trailing
     * character of value 1 sets the top bit of byte 0 only.
     */
    public static byte[] unbz(String srcStr) {
        int length = srcStr.charAt(0);
        byte[] destArray = new byte[length];
        int writeIdx = 0;
        for (int idx = 1; idx < srcStr.length(); ++idx) {
            char currCharMapped = srcStr.charAt(idx);
            if (idx <= destArray.length) {
                destArray[idx - 1] = (byte) currCharMapped;
            } else {
                for (int bit = 7; bit > 0 && writeIdx < destArray.length; --bit, ++writeIdx) {
                    destArray[writeIdx] |= (byte) ((currCharMapped << bit) & 0x80);
                }
            }
        }
        return destArray;
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The frame thread is not
     * started here; showNotify starts it.
     */
    public SpriteCanvas(MIDlet midlet) {
        super(false);
        // Screen mode messages, not shown anywhere.
        String[] messages = {"Please switch to other screen mode to play this game",
                "Veuillez passer \u00c3\u00a0 l'autre mode d'affichage pour jouer \u00c3\u00a0 ce jeu",
                "\u00c3\u201endere bitte den Bildschirmmodus, um dieses Spiel zu spielen.",
                "Para jugar a este juego, alterna el modo de pantalla",
                "Per giocare a questo gioco, cambiare la modalit\u00c3\u00a0 dello schermo",
                "Por favor muda para outro modo de ecr\u00c3\u00a3 para jogar este jogo"};
        scaledImage = null;
        sourceImage = null;
        scaledPixels = null;
        sourcePixels = null;
        lineBuffer = null;
        columnBuffer = null;
        currentPage = -1;
        updateTime = 10;
        minUpdateTime = 10;
        maxUpdateTime = 100;
        needEvent = -1;
        cstate = 2;
        setFullScreenMode(true);
        this.midlet = midlet;
        playing = false;
    }

    /**
     * Called when canvas size is determined or changed. A size other than the
     * design resolution pauses the game.
     */
    public void sizeChanged(int w, int h) {
        // Non-short-circuit | evaluates both comparisons and resized keeps the result. Example:
        // 240 by 320 leaves resized false and calls showNotify; any other size posts event 1
        // instead.
        if (resized = w != DESIGN_WIDTH | h != DESIGN_HEIGHT) {
            needEvent(1);
            return;
        }
        showNotify();
    }

    /**
     * Bits 10 and up of an id select the page and the low ten bits index an entry in it, e.g. id
     * 2050 loads the resource named "2" and uses entry 2. Page 0 never loads anything, so ids
     * below 1024 use whatever page is current. Load failures are swallowed, and currentPage is
     * updated anyway.
     */
    private void setPage(int offset) {
        int page = offset >> 10;
        if (page != 0 && page != currentPage) {
            if (page > 0) {
                try {
                    String name = "" + page;
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
                    setHeader(dis);
                    dis.close();
                } catch (Exception e) {
                }
            } else {
                // A negative page clears the header.
                setHeader(null);
            }
            currentPage = page;
        }
    }

    /**
     * Layout: one byte whose low bit picks 2- or 4-byte lengths, a char count, count big-endian
     * lengths, count flag bytes, then an int total and that many data bytes. All three arrays are
     * dropped first, so a failed read returns false with them null or partly filled.
     */
    private boolean setHeader(DataInputStream dis) {
        offsets = null;
        flags = null;
        data = null;

        if (dis == null) {
            currentPage = -1;
            return false;
        }
        currentPage = 0;
        boolean ok;
        try {
            // temp becomes 2 or 4, the byte width of each length.
            int temp = 1 + (dis.read() & 0x01);
            temp <<= 1;
            int count = dis.readChar();
            final byte[] offsets = new byte[temp * count];
            dis.readFully(offsets);
            this.offsets = new int[count];
            int k = 0;
            for (int index = 0; index < count; index++) {
                int i = temp;
                while (--i >= 0) {
                    // Big-endian: with width 2, bytes 0x01 0x02 give 258.
                    this.offsets[index] |= ((0xFF & offsets[k++]) << (i << 3));
                }
            }
            flags = new byte[count];
            dis.readFully(flags);

            count = dis.readInt();
            data = new byte[count];
            dis.readFully(data);
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Entry layout: a short string count n, then n pairs of a short length and that many bytes.
     * The text buffer is the entry length minus the 2(n+1) header bytes, and startStringPositions
     * gets n+1 starts so string i lies between starts i and i+1. Id -1 only drops the table; read
     * errors leave it partly filled.
     */
    public final void loadStringTable(int resourceId) {
        if (resourceId == -1) {
            allData = null;
            startStringPositions = null;
            return;
        }
        if (startStringPositions != null) {
            allData = null;
            startStringPositions = null;
            System.gc();
        }
        try {
            DataInputStream dis = readRes(resourceId);
            startStringPositions = new short[dis.readShort() + 1];
            // readRes has already selected the page, so offsets here holds this entry's byte
            // length.
            allData = new byte[offsets[resourceId & 1023] - (startStringPositions.length << 1)];
            short allLen = 0;
            int index = 0;
            short sz;
            // Positions are shorts, so the text must stay under 32768 bytes.
            for (; index < startStringPositions.length - 1;) {
                startStringPositions[index++] = allLen;
                sz = dis.readShort();
                if (sz > 0) {
                    dis.readFully(allData, allLen, sz);
                }
                allLen += sz;
            }
            startStringPositions[index] = allLen;
        } catch (Exception e) {
        }
    }

    public final int getStateStatus(int index) {
        return stateStatus[101 * 2];
    }

    /**
     * Starts an animation on slot, growing stateStatus to at least slot*8+8 shorts. The image must
     * already be loaded by loadImageResource: the search walks images until the low 15 bits match
     * and runs past the end otherwise. Frame, time, position and key frame restart at 0.
     */
    public final void startAnimation(int slot, int animation, int action) {
        int imageId;
        for (imageId = 0; animation != (images[imageId] & 32767); imageId++) {
        }
        int index = slot << 3;
        short[] status = stateStatus;
        int newLength = index + 8;
        if (status == null) {
            status = new short[0];
        }
        if (newLength > status.length) {
            short[] temp = new short[newLength];
            System.arraycopy(status, 0, temp, 0, status.length);
            status = temp;
        }
        stateStatus = status;
        stateStatus[index] = (short) imageId;
        stateStatus[index + 1] = (short) action;
        stateStatus[index + 2] = 0;
        // Bits 10-15 of the action entry hold the loop count.
        stateStatus[index + 3] = (short) (tileImageOffset[imageId][action] << 16 >> 26);
        stateStatus[index + 4] = 0;
        stateStatus[index + 5] = 0;
        stateStatus[index + 6] = 0;
        stateStatus[index + 7] = 0;
    }

    /**
     * Like startAnimation, this requires the image to be loaded; the mark bit does not disturb
     * lookups because they compare only the low 15 bits.
     */
    public final void updateImage(int index, boolean resource) {
        int imageId;
        for (imageId = 0; index != (images[imageId] & 0x7FFF); imageId++) {
        }
        // Mark the image to be kept by clearTileBuffer().
        images[imageId] |= 0x8000;
    }

    /**
     * Draws the key frame of slot index, not necessarily its current frame. That frame's sprite
     * index picks a run of parts, and each part draws one SpriteFrame from images at the part's
     * packed offset.
     */
    public final void drawImage(Graphics g, SpriteFrame[] images, int index, int dx, int dy, int transform) {
        int ti = index << 3;
        currentImage = stateStatus[ti];
        short a0 = stateStatus[ti + 1];
        final int aa = ((tileImageOffset[currentImage][a0] >>> 16) + stateStatus[ti + 7]);
        final int fd = tileImageFrameData[currentImage][aa] >>> 22;
        final int ind = tileImageSprites[currentImage][fd];
        int bi = ind >>> 16;
        int[] parts = this.tileSpriteFlags[currentImage];
        int len = bi + (ind & 255);
        while (bi < len) {
            int q = parts[bi++];
            int dx1 = ((q << 10) >> 22);
            int dy1 = ((q << 20) >> 22);
            SpriteFrame state = images[q >>> 22];
            // Offsets are added only for this draw and subtracted afterwards, because the same
            // SpriteFrame objects serve every part and every call.
            state.x += dx1;
            state.y += dy1;
            // bi has already been incremented, so hideMouth skips the parts at positions 0, 1, 4
            // and 5 of the image's whole part list.
            if (!hideMouth || ((bi != 1) && (bi != 2) && (bi != 5) && (bi != 6))) {
                // The part's two transform bits are XORed with the caller's transform.
                state.draw(g, dx, dy, (q & 3) ^ transform);
            }
            state.x -= dx1;
            state.y -= dy1;
        }
    }

    public final void resetImageAction(int index, int action) {
        // Always works on animation slot 7.
        short ai = stateStatus[56];
        // Reads frame 5 of slot 7's current action, then sets its frame and key frame to 5, its
        // time to 0 and its position to that frame's offset; the loop count in entry 59 is left as
        // it was.
        final int fd = tileImageFrameData[ai][(tileImageOffset[ai][stateStatus[57]] >>> 16) + 5];
        final int dx = (fd << 10) >> 22;
        final int dy = (fd << 20) >> 22;
        stateStatus[58] = 5;
        stateStatus[60] = 0;
        stateStatus[61] = (short) dx;
        stateStatus[62] = (short) dy;
        stateStatus[63] = 5;
    }

    /**
     * Advances slot offset by elapsedms and returns whether it still has loops left. Whole frame
     * durations are consumed from the accumulated time; past the last frame a positive loop count
     * is decremented, and at 0 the animation holds its last frame. A negative count repeats
     * forever, and a count of 0 means stopped, so nothing changes.
     */
    public final boolean updateStateStatus(int offset, int elapsedms) {
        int ti = offset << 3;
        int ai = stateStatus[ti + 3];
        if (ai == 0) {
            return false;
        }
        short b0 = stateStatus[ti];
        int a0 = stateStatus[ti + 2];
        // Elapsed time is kept as a short and read back unsigned, up to 65535.
        int elapsed = elapsedms + (stateStatus[ti + 4] & 65535);
        final int action = tileImageOffset[b0][stateStatus[ti + 1]];
        final int aa = action >>> 16;
        final int count = action & 0x3ff;
        int keyFrame = a0;
        // Priority starts at the current frame's priority, or at 0 when the slot already shows
        // that frame as key frame, so any later frame may then take over.
        int priority = a0 != stateStatus[ti + 7] ? tileImageFrame[b0][aa + keyFrame] >> 6 & 3 : 0;
        char duration;
        // Example: durations of 100, 250 elapsed from frame 0 that is the key frame, priorities 0,
        // 2, 1: frame 1 takes over at priority 2, frame 2 does not, so the slot ends on frame 2
        // with 50 left and key frame 1.
        while (elapsed >= (duration = frameDurations[b0][tileImageFrame[b0][aa + a0] & 0x3f])) {
            elapsed -= duration;
            if (++a0 == count) {
                // Final loop done: step back to the last frame and hold it with a full duration.
                if (ai > 0 && --ai == 0) {
                    a0--;
                    elapsed = duration;
                    break;
                }
                a0 = 0;
            }
            int p;
            if ((p = tileImageFrame[b0][aa + a0] >> 6 & 3) >= priority) {
                priority = p;
                keyFrame = a0;
            }
        }
        final int ind = tileImageFrameData[b0][aa + a0];
        int dx = (ind << 10) >> 22;
        int dy = (ind << 20) >> 22;
        // Interpolate towards the next frame's position.
        if ((ind & 3) > 0 && ai != 0 && (a0 + 1 != count || ai != 1)) {
            int baseX;
            int baseY;
            int next;
            // From the last frame the target is frame 0's offset added to the last frame's offset,
            // so motion carries on across the loop boundary.
            if (a0 + 1 == count) {
                final int last = tileImageFrameData[b0][aa + a0];
                baseX = (last << 10) >> 22;
                baseY = (last << 20) >> 22;
                next = 0;
            } else {
                baseX = 0;
                baseY = 0;
                next = a0 + 1;
            }
            final int q = tileImageFrameData[b0][aa + next];
            int dx2 = baseX + ((q << 10) >> 22);
            int dy2 = baseY + ((q << 20) >> 22);
            // s is the part of the frame passed, in 1/4096 units: 50 of 100 gives 2048, so moving
            // from dx 0 towards 10 yields 5.
            int s = (elapsed << 12) / duration;
            dx = dx + (((dx2 - dx) * s) >> 12);
            dy = dy + (((dy2 - dy) * s) >> 12);
        }
        // Frame, loops left, time, position and key frame are written back together.
        stateStatus[ti + 2] = (short) a0;
        stateStatus[ti + 3] = (short) ai;
        stateStatus[ti + 4] = (short) elapsed;
        stateStatus[ti + 5] = (short) dx;
        stateStatus[ti + 6] = (short) dy;
        stateStatus[ti + 7] = (short) keyFrame;
        return ai != 0;
    }

    /**
     * Clips the graphics to the drawing area.
     */
    public final void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Request the game to repaint at the end of this frame. The value will be
     * reset <em>after</em> painting.
     */
    public final void requestRepaint() {
        needFrameUpdate = true;
    }

    /**
     * Sets the size of the drawing area and centers it within the design
     * resolution.
     */
    public final void setNewSize(int newWidth, int newHeight) {
        final int newx = DESIGN_WIDTH;
        final int newy = DESIGN_HEIGHT;
        // Zero or negative sizes fall back to the design size.
        screenWidth = newWidth > 0 ? newWidth : newx;
        screenHeight = newHeight > 0 ? newHeight : newy;

        // center the drawing area within the design resolution.
        screenOffsetX = newx - screenWidth;
        screenOffsetY = newy - screenHeight;

        // correct offset corner cases.
        if (screenOffsetX < 0) {
            // Odd negative gaps are rounded toward zero before halving: width 241 gives -1, then
            // 0, then offset 0 rather than -1; width 200 gives 40 and offset 20.
            screenOffsetX++;
        }
        if (screenOffsetY < 0) {
            screenOffsetY++;
        }

        screenOffsetX = screenOffsetX >> 1;
        screenOffsetY = screenOffsetY >> 1;

        needFrameUpdate = true; // force update buffer
    }

    /**
     * Maps accented Latin-1 vowels, C and N to their base letter; any other value is returned
     * unchanged as a char.
     */
    public static char latinFold(int chr) {
        switch (chr) {
            // A-grave, A-acute, A-circumflex, A-tilde, A-diaeresis, A-ring
            case 0x00C0:
            case 0x00C1:
            case 0x00C2:
            case 0x00C3:
            case 0x00C4:
            case 0x00C5:
                return 'A';
            // a-grave, a-acute, a-circumflex, a-tilde, a-diaeresis, a-ring
            case 0x00E0:
            case 0x00E1:
            case 0x00E2:
            case 0x00E3:
            case 0x00E4:
            case 0x00E5:
                return 'a';

            // C-cedilla
            case 0x00C7:
                return 'C';
            // c-cedilla
            case 0x00E7:
                return 'c';

            // E-grave, E-acute, E-circumflex, E-diaeresis
            case 0x00C8:
            case 0x00C9:
            case 0x00CA:
            case 0x00CB:
                return 'E';
            // e-grave, e-acute, e-circumflex, e-diaeresis
            case 0x00e8:
            case 0x00e9:
            case 0x00ea:
            case 0x00eb:
                return 'e';

            // I-grave, I-acute, I-circumflex, I-diaeresis
            case 0x00CC:
            case 0x00CD:
            case 0x00CE:
            case 0x00CF:
                return 'I';
            // i-grave, i-acute, i-circumflex, i-diaeresis
            case 0x00EC:
            case 0x00ED:
            case 0x00EE:
            case 0x00EF:
                return 'i';

            // N-tilde
            case 0x00D1:
                return 'N';
            // n-tilde
            case 0x00F1:
                return 'n';

            // O-grave, O-acute, O-circumflex, O-tilde, O-diaeresis
            case 0x00D2:
            case 0x00D3:
            case 0x00D4:
            case 0x00D5:
            case 0x00D6:
                return 'O';
            // o-grave, o-acute, o-circumflex, o-tilde, o-diaeresis
            case 0x00F2:
            case 0x00F3:
            case 0x00F4:
            case 0x00F5:
            case 0x00F6:
                return 'o';

            // U-grave, U-acute, U-circumflex, U-diaeresis
            case 0x00D9:
            case 0x00DA:
            case 0x00DB:
            case 0x00DC:
                return 'U';
            // u-grave, u-acute, u-circumflex, u-diaeresis
            case 0x00F9:
            case 0x00FA:
            case 0x00FB:
            case 0x00FC:
                return 'u';
            default:
                return (char) chr;
        }
    }

    /**
     * Opens the store named by the decimal index without creating it, sums the sizes of records 1
     * to num and joins them in that order, the layout writeRecords produces. Any failure,
     * including a missing store, yields null; the store is closed either way.
     */
    private static byte[] readRecords(int index) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            String name = String.valueOf(index);
            rs = RecordStore.openRecordStore(name, false);
            int num = rs.getNumRecords();
            int size = 0;
            for (int i = 1; i <= num; i++) {
                size += rs.getRecordSize(i);
            }
            data = new byte[size];
            int position = 0;
            for (int i = 1; i <= num; i++) {
                int len = rs.getRecord(i, data, position);
                position += len;
            }
        } catch (Throwable t) {
            data = null;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        return data;
    }

    /**
     * Deletes any store with this name, then, unless data is null, recreates it with data split
     * into records. Null data only deletes, and an empty array leaves an empty store. Returns
     * false if any step throws.
     */
    public static boolean writeRecords(int index, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            String name = String.valueOf(index);
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (name.equals(names[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            if (data != null) {
                rs = RecordStore.openRecordStore(name, true);
                // Records are written in chunks of at most this size.
                final int MAX_REC_SIZE_RMS = 0x58800;
                // Ceiling division: 400000 bytes become two records of 362496 and 37504.
                int num = (data.length + MAX_REC_SIZE_RMS - 1)
                        / MAX_REC_SIZE_RMS;
                int position = 0;
                for (int i = 1; i <= num; i++) {
                    int size = data.length - position;
                    if (size > MAX_REC_SIZE_RMS) {
                        size = MAX_REC_SIZE_RMS;
                    }
                    rs.addRecord(data, position, size);
                    position += size;
                }
            }
        } catch (Throwable t) {
            ok = false;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        return ok;
    }

    /**
     * The frame time run() chose for the current frame, between minUpdateTime and maxUpdateTime.
     */
    public final int getFrameTime() {
        return updateTime;
    }

    public final void setPause(int thresholdTime) {
        maxUpdateTime = 200;
    }

    public final void setFrameTime(int frameTime) {
        minUpdateTime = 15;
    }

    /** Keeps only the images marked by updateImage(). */
    public final void clearTileBuffer() {
        int len = 0;
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                // A marked entry has bit 15 set, so its short value is negative.
                if (images[index] < 0) {
                    len++;
                }
            }
        }
        // map[i] is the old position of the i-th kept image; every per-image array is compacted
        // with it so they stay in step with images.
        if (len > 0) {
            char[] map = new char[len];
            short[] uNewTemp = images;
            images = new short[len];
            for (int i = 0, index = 0; index < uNewTemp.length; index++) {
                if (uNewTemp[index] < 0) {
                    map[i] = (char) index;
                    // The mark stays set on kept images, so they also survive later calls.
                    images[i++] = uNewTemp[index];
                }
            }

            copyArray(tileImageOffset, map, tileImageOffset = new int[len][]);
            copyArray(tileImageFrame, map, tileImageFrame = new byte[len][]);
            copyArray(tileImageFrameData, map, tileImageFrameData = new int[len][]);
            copyArray(tileImageRenderCount, map, tileImageRenderCount = new char[len][]);
            copyArray(tileImageSprites, map, tileImageSprites = new int[len][]);
            copyArray(tileSpriteFlags, map, tileSpriteFlags = new int[len][]);
            copyArray(imageRect, map, imageRect = new int[len][]);
            copyArray(imageCollideCount, map, imageCollideCount = new char[len][]);
            copyArray(frameDurations, map, frameDurations = new char[len][]);
        } else {
            // With no marked image everything is dropped, including all animation slots.
            images = null;
            tileImageOffset = null;
            tileImageFrame = null;
            tileImageFrameData = null;
            tileImageRenderCount = null;
            tileImageSprites = null;
            tileSpriteFlags = null;
            imageRect = null;
            imageCollideCount = null;
            frameDurations = null;
            stateStatus = null;
        }
    }

    public final byte[] getResource(int index) {
        return getRawData(index);
    }

    public final SpriteFrame[] readImageVisual(int index) {
        return loadImageFrames(index, null);
    }

    /**
     * backup, when given, replaces the image's palette bytes while the image is decoded; see
     * loadImage.
     */
    public final SpriteFrame[] parseSpriteSet(int index, byte[] backup) {
        return loadImageFrames(index, backup);
    }

    public final Image readImageResource(int index) {
        return loadImage(index, null);
    }

    /**
     * Start of entry size in the page data, the sum of the lengths before it: lengths 10, 20, 5
     * give 30 for entry 2.
     */
    private int calcOffset(int size) {
        int temp = 0;
        while (--size >= 0) {
            temp += offsets[size];
        }
        return temp;
    }

    /** Accent index of a Latin-1 letter, or -1 for other characters. */
    public static int getAccentIndex(int key) {
        // Returns a group number by Latin-1 code point, e.g. 224 (a grave) gives 0 and 233 (e
        // acute) gives 1; code points not listed give -1.
        switch (key) {
            case 192:
            case 200:
            case 204:
            case 210:
            case 217:
            case 224:
            case 232:
            case 236:
            case 242:
            case 249:
                return 0;
            case 193:
            case 201:
            case 205:
            case 211:
            case 218:
            case 221:
            case 225:
            case 233:
            case 237:
            case 243:
            case 250:
            case 253:
                return 1;
            case 194:
            case 202:
            case 206:
            case 212:
            case 219:
            case 226:
            case 234:
            case 238:
            case 244:
            case 251:
                return 2;
            case 195:
            case 209:
            case 213:
            case 227:
            case 241:
            case 245:
                return 3;
            case 196:
            case 203:
            case 207:
            case 214:
            case 220:
            case 228:
            case 235:
            case 239:
            case 246:
            case 252:
            case 254:
                return 4;
            case 197:
            case 229:
                return 5;
            case 199:
            case 231:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Negative ids are taken as unsigned bytes, so -1 reads string 255.
     */
    public final String clampText(int index) {
        if (index < 0) {
            index = 256 + index;
        }
        return getString(index);
    }

    public final void hideNotify() {
        // Event 1 is only queued here; run() handles it on its next pass.
        needEvent(1);
    }

    /** Writes the CRC of a PLTE chunk into its last four bytes. */
    public static void writeChunkCrc(byte[] data) {
        // data is palette data followed by four CRC bytes, as readBlob returns it; the CRC covers
        // the chunk type and the data but not the old CRC bytes.
        final int trailerLength = data.length - 4;
        byte[] bytes = new byte[trailerLength + 4];
        final String name = "PLTE";
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) name.charAt(i);
        }
        System.arraycopy(data, 0, bytes, 4, trailerLength);

        // Built once from the packed string: unbz yields 1024 bytes, read as 256 big-endian ints.
        if (crc32calctable == null) {
            crc32calctable = new int[256];
            byte[] bytesstring = unbz("\u0400"
                    + "\000\000\000\000w\0070\226\356\016a,\231\011Q\272\007m\304\031pj\364\217\351c\2455\236d\225\243\016\333\2102y\334\270\244\340\325\351\036\227\322\331\210\011\266L+~\261|\275\347\270-\007\220\277\035\221"
                    + "\035\267\020dj\260 \362\363\271qH\204\276A\336\032\332\324}m\335\344\353\364\324\265Q\203\323\205\307\023l\230Vdk\250\300\375b\371z\212e\311\354\024\001\\Oc\006l\331\372\017=c\215\010\015\365"
                    + ";n \310Li\020^\325`A\344\242gqr<\003\344\321K\004\324G\322\015\205\375\245\012\265k5\265\250\372B\262\230l\333\273\311\326\254\274\371@2\330l\343E\337\\u\334\326\015\317\253\321=Y"
                    + "&\3310\254Q\336\000:\310\327Q\200\277\320a\026!\264\364\265V\263\304#\317\272\225\231\270\275\245\017(\002\270\236_\005\210\010\306\014\331\262\261\013\351$/o|\207XhL\021\301a\035\253\266f-="
                    + "v\334A\220\001\333q\006\230\322 \274\357\325\020*q\261\205\211\006\266\265\037\237\277\344\245\350\270\3243x\007\311\242\017\000\3714\226\011\250\216\341\016\230\030\177j\015\273\010m=-\221dl\227\346c\\\001"
                    + "kkQ\364\034lab\205e0\330\362b\000Nl\006\225\355\033\001\245{\202\010\364\301\365\017\304We\260\331\306\022\267\351P\213\276\270\352\374\271\210|b\335\035\337\025\332-I\214\323|\363\373\324Le"
                    + "M\262aX:\265Q\316\243\274\000t\324\2730\342J\337\245A=\330\225\327\244\321\304m\323\326\364\373Ci\351j4n\331\374\255g\210F\332`\270\320D\004-s3\003\035\345\252\012L_\335\015|\311"
                    + "P\005q<'\002A\252\276\013\020\020\311\014 \206Wh\265% o\205\263\271f\324\011\316a\344\237^\336\371\016)\331\311\230\260\320\230\"\307\327\250\264Y\263=\027.\264\015\201\267\275\\;\300\272l\255"
                    + "\355\270\203 \232\277\263\266\003\266\342\014t\261\322\232\352\325G9\235\322w\257\004\333&\025s\334\026\203\343c\013\022\224d;\204\015mj>zjZ\250\344\016\317\013\223\011\377\235\012\000\256'}\007\236\261"
                    + "\360\017\223D\207\010\243\322\036\001\362hi\006\302\376\367bW]\200eg\313\031l6qnk\006\347\376\324\033v\211\323+\340\020\332zZg\335J\314\371\271\337o\216\276\357\371\027\267\276C`\260\216\325"
                    + "\326\326\243\350\241\321\223~8\330\302\304O\337\362R\321\273g\361\246\274Wg?\265\006\335H\2626K\330\015+\332\257\012\033L6\003J\366A\004z`\337`\357\303\250g\337U1n\216\357Fi\276y"
                    + "\313a\263\214\274f\203\032%o\322\240Rh\3426\314\014w\225\273\013G\003\"\002\026\271U\005&/\305\272;\276\262\275\013(+\264Z\222\\\263j\004\302\327\377\247\265\320\3171,\331\236\213[\336\256\035"
                    + "\233d\302\260\354c\362&uj\243\234\002m\223\012\234\011\006\251\353\0166?r\007g\205\005\000W\023\225\277J\202\342\270z\024{\261+\256\014\266\0338\222\322\216\233\345\325\276\015|\334\357\267\013\333\337!"
                    + "\206\323\322\324\361\324\342Bh\335\263\370\037\332\203n\201\276\026\315\366\271&[o\260w\341\030\267Gw\210\010Z\346\377\017jpf\006;\312\021\001\013\\\217e\236\377\370b\256iak\377\323\026l\317E"
                    + "\240\012\342x\327\015\322\356N\004\203T9\003\263\302\247g&a\320`\026\367IiGM>nw\333\256\321jJ\331\326Z\334@\337\013f7\330;\360\251\274\256S\336\273\236\305G\262\317\1770\265\377\351"
                    + "\275\275\362\034\312\272\302\212S\263\2230$\264\243\246\272\3206\005\315\327\006\223T\336W)#\331g\277\263fz.\304aJ\270]h\033\002*o+\224\264\013\2767\303\014\216\241Z\005\337\033-\002\357\215");
            for (int i = 0, k = 0; i < 1024; i += 4) {
                crc32calctable[k++] = (bytesstring[i] & 0xff) << 24 | (bytesstring[i + 1] & 0xff) << 16
                        | (bytesstring[i + 2] & 0xff) << 8 | (bytesstring[i + 3] & 0xff);
            }
        }

        // Table-driven loop: start from all ones, one lookup per byte, invert at the end.
        int crc = -1;
        int length = bytes.length;
        for (int i1 = 0; i1 < length; i1++) {
            crc = crc32calctable[(crc ^ bytes[i1]) & 0xff] ^ (crc >>> 8);
        }
        crc = ~crc;
        int offset = trailerLength;
        // The CRC is stored big-endian in the last four bytes.
        data[offset++] = (byte) ((crc >> 24) & 0xff);
        data[offset++] = (byte) ((crc >> 16) & 0xff);
        data[offset++] = (byte) ((crc >> 8) & 0xff);
        data[offset++] = (byte) ((crc >> 0) & 0xff);
    }

    public final void addSprite(int slot, int animation, int action) {
        startAnimation(slot, animation, action);
    }

    public final boolean getSoftKeyStatus(byte key) {
        return wasKeyPressed((byte) 8);
    }

    /** Current status of the virtual keys, which is got updated in beginInput(). */
    public final boolean isKeyHeld(byte key) {
        return isBitSet(allState, key);
    }

    /** Keys newly pressed in this frame, updated in beginInput(). */
    public final boolean wasKeyPressed(byte key) {
        return isBitSet(tempState, key);
    }

    /**
     * Sets the mask bit of each virtual key whose code matches. A press sets it in keyAll and
     * keyPressed and cancels a pending release; a release only records it in keyReleased, leaving
     * beginInput to decide what is still down. Key code 0 is ignored, so the zero entries of
     * KEY_CODES never match.
     */
    private void onKeyStatus(int virtualKey, boolean isPress) {
        if (virtualKey != 0) {
            synchronized (this) {
                boolean found = false;
                for (int i = 1; i < KEY_CODES.length; i++) {
                    if (KEY_CODES[i] == virtualKey) {
                        int refVirtualKey = 1 << i;
                        found = true;
                        if (isPress) {
                            keyAll |= refVirtualKey;
                            keyPressed |= refVirtualKey;
                            keyReleased &= ~refVirtualKey;
                        } else {
                            keyReleased |= refVirtualKey;
                        }
                    }
                }
                if (!found) {
                    // Fall back to the game action of the key.
                    int gameAction = getGameAction(virtualKey);
                    int refVirtualKey = 0;
                    switch (gameAction) {
                        case Canvas.UP:
                            // 2, 4, 32, 64 and 256 are the mask bits of KEY_CODES indexes 1, 2, 5,
                            // 6 and 8, so game actions share those virtual keys; any other action
                            // leaves the mask 0 and changes nothing.
                            refVirtualKey = 2;
                            break;
                        case Canvas.LEFT:
                            refVirtualKey = 4;
                            break;
                        case Canvas.RIGHT:
                            refVirtualKey = 32;
                            break;
                        case Canvas.DOWN:
                            refVirtualKey = 64;
                            break;
                        case Canvas.FIRE:
                            refVirtualKey = 256;
                            break;
                        default:
                            break;
                    }
                    if (isPress) {
                        keyAll |= refVirtualKey;
                        keyPressed |= refVirtualKey;
                        keyReleased &= ~refVirtualKey;
                    } else {
                        keyReleased |= refVirtualKey;
                    }
                }
            }
        }
    }

    /**
     * The keys at KEY_CODES[23] and [25] ('7' and '9') toggle sound_test_button: the same key
     * again clears it, the other key switches to it. Either key is still recorded as a normal
     * press.
     */
    protected void keyPressed(int key) {
        if (key == KEY_CODES[25]) {
            if (sound_test_button != KEY_CODES[25]) {
                sound_test_button = KEY_CODES[25];
            } else {
                sound_test_button = 0;
            }
        }
        if (key == KEY_CODES[23]) {
            if (sound_test_button != KEY_CODES[23]) {
                sound_test_button = KEY_CODES[23];
            } else {
                sound_test_button = 0;
            }
        }
        // KEY_CODES[15] is ignored by all three key callbacks and never reaches the key masks.
        if (key == KEY_CODES[15]) {
            return;
        }
        onKeyStatus(key, true);
        super.keyPressed(key);
    }

    protected void keyReleased(int key) {
        if (key == KEY_CODES[15]) {
            return;
        }
        onKeyStatus(key, false);
        super.keyReleased(key);
    }

    protected void keyRepeated(int key) {
        if (key == KEY_CODES[15]) {
            return;
        }
        super.keyRepeated(key);
    }

    /**
     * Forgets all key state. Held keys are folded into keyReleased first; the next beginInput
     * drops them because keyPressed is already 0.
     */
    public final synchronized void endInput() {
        keyAll = 0;
        keyPressed = 0;
        keyReleased |= allState;
        tempState = 0;
        allState = 0;
        prevState = 0;
    }

    /**
     * Turns keys gathered since the last call into this frame's masks. Example: a key pressed and
     * released between two calls sets keyAll, keyPressed and keyReleased; here it counts as newly
     * pressed and held for this frame and then leaves keyPressed, so a quick tap is not lost.
     */
    public final synchronized void beginInput() {
        tempState = keyAll;
        keyAll = 0;
        // A release counts only for keys that are down.
        keyReleased &= keyPressed;
        keyPressed &= ~keyReleased;
        allState = tempState | keyPressed;
        prevState = keyReleased;
        keyReleased = 0;
    }

    public void pointerDragged(int x, int y) {
        if (pressedButton != 0) {
            return;
        }
    }

    /**
     * Rows between 490 and 520 hit the two soft buttons; rows below 520 hit the 3 by 3 grid after
     * subtracting 520, e.g. a tap at (200, 600) becomes y 80 and hits the middle cell. A hit goes
     * through keyPressed; taps outside every rectangle do nothing.
     */
    public void pointerPressed(int x, int _y) {

        int[][] rects = buttonArea;
        if (_y > 490 && _y < 520) {

            int y = _y;
            for (int i = rects.length - 2; i < rects.length; i++) {
                // Bounds are inclusive, so shared edges go to the earlier rectangle.
                if (x >= rects[i][0] && y >= rects[i][1] && x <= rects[i][2] && y <= rects[i][3]) {
                    pressedButton = rects[i][4];
                    keyPressed(pressedButton);
                    return;
                }
            }
            return;
        }

        if (_y > 520) {
            // A press while a button is still held releases it instead and is otherwise ignored.
            if (pressedButton != 0) {
                keyReleased(pressedButton);
                pressedButton = 0;
                return;
            }
            int y = _y - 520;
            for (int i = 0; i < rects.length - 2; i++) {
                if (x >= rects[i][0] && y >= rects[i][1] && x <= rects[i][2] && y <= rects[i][3]) {
                    pressedButton = rects[i][4];
                    keyPressed(pressedButton);
                    return;
                }
            }
        }
    }

    /**
     * Releases the button pointerPressed recorded, wherever the pointer lifts.
     */
    public void pointerReleased(int x, int y) {
        if (pressedButton != 0) {
            keyReleased(pressedButton);
            pressedButton = 0;
        }

    }

    public final byte[] readFull(int index) {
        return readRecords(index);
    }

    /**
     * Reads the resource named by the decimal index into stringsBuffer, one element per CR-ended
     * line. Byte 195 is dropped and bytes 128 to 192 are raised by 64, so the pair 195 169 becomes
     * the single char 233.
     */
    public final void readString(int index) {
        try {
            String name = "" + index;
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));

            int lineCount = 1;

            StringBuffer currentline = new StringBuffer();
            stringsBuffer = new Vector(30, 10);
            try {
                int b;
                // Reading ends when the stream runs out and readUnsignedByte throws; the inner
                // catch swallows that so the last line is still stored.
                while ((b = dis.readUnsignedByte()) != -1) {
                    if (b == '\r') {
                        stringsBuffer.addElement(currentline.toString());
                        lineCount++;
                        currentline = new StringBuffer();
                        // The byte after each CR is skipped.
                        dis.readByte();
                        continue;
                    }
                    if (b != 195) {
                        if (b > 127 && b < 193) {
                            b += 64;
                        }
                        currentline.append((char) b);
                    }
                }
            } catch (Exception e) {
            }
            if (currentline.length() > 0) {
                stringsBuffer.addElement(currentline.toString());
                lineCount++;
            }
            // lineCount starts at 1 and grows once per stored line, so the vector ends with one
            // extra null element.
            stringsBuffer.setSize(lineCount);
            dis.close();
            System.gc();
        } catch (Throwable t) {
        }
    }

    /**
     * Appends image imageId and parses its animation tables, unless it is already loaded. Each
     * per-image array grows by one row at position j, the same position as the new id in images.
     * Order: a skipped byte, the action table, frame bytes and frame data, sprite and part tables,
     * rectangles, then durations. Parse errors are swallowed.
     */
    public final void loadImageResource(int imageId) {
        if (images != null) {
            for (int j = 0; j < images.length; j++) {
                if (imageId == (images[j] & 0x7FFF)) {
                    return;
                }
            }
        }
        short[] oldImages = images;
        if (oldImages == null) {
            oldImages = new short[0];
        }
        short[] newImages = new short[oldImages.length + 1];
        System.arraycopy(oldImages, 0, newImages, 0, oldImages.length);
        newImages[oldImages.length] = (short) imageId;
        images = newImages;
        int j = images.length - 1;
        try {
            tileImageDataStream = readRes(imageId);
            tileImageDataStream.read();

            int numActions = tileImageDataStream.readChar();
            tileImageOffset = increaseArray(tileImageOffset, numActions);
            int[] actions = tileImageOffset[j];
            int numFrames = calcOffsetAndSize(actions);
            for (int i = 0; i < numActions; i++) {
                // The low six bits of a signed value become the loop count in bits 10-15; frame
                // counts must stay below 1024 so they do not reach those bits.
                actions[i] |= (0x3f & readSignedValue()) << 10;
            }

            byte[][] oldFrames = tileImageFrame;
            if (oldFrames == null) {
                oldFrames = new byte[0][];
            }
            byte[][] newFrames = new byte[oldFrames.length + 1][];
            System.arraycopy(oldFrames, 0, newFrames, 0, oldFrames.length);
            newFrames[oldFrames.length] = new byte[numFrames];
            tileImageFrame = newFrames;
            byte[] frameInfo = tileImageFrame[j];
            tileImageFrameData = increaseArray(tileImageFrameData, numFrames);
            int[] frameData = tileImageFrameData[j];
            int value = 0;
            for (int i = 0; i < numFrames; i++) {
                value = readUnsignedValue();
                // [0-5 duration index] [6-7 priority]
                frameInfo[i] = (byte) value;
                // value >> 8 gives the low bits of the frame data, where bits 0-1 flag
                // interpolation; initializeTileDataInfo adds index and position.
                frameData[i] = value >> 8;
            }
            initializeTileDataInfo(frameData);

            char size = tileImageDataStream.readChar();
            tileImageRenderCount = increaseArray(tileImageRenderCount, size);
            tileImageSprites = increaseArray(tileImageSprites, size);
            int numParts = calcOffsetAndSize(tileImageSprites[j]);
            tileSpriteFlags = increaseArray(tileSpriteFlags, numParts);
            int[] parts = tileSpriteFlags[j];
            int bitnum = 0;
            // Transforms are packed four per value, two bits each, highest pair first.
            for (int i = 0; i < numParts; i++) {
                if (bitnum == 0) {
                    value = readUnsignedValue();
                    bitnum = 8;
                }
                bitnum -= 2;
                parts[i] = 3 & value >> bitnum;
            }
            initializeTileDataInfo(parts);

            int index = 0;
            // Each sprite's rectangle count goes to bits 8-15, and tileImageRenderCount records
            // the running start of its rectangles.
            for (int i = 0; i < size; i++) {
                int k = readUnsignedValue();
                tileImageSprites[j][i] |= k << 8;
                tileImageRenderCount[j][i] = (char) index;
                index += k;
            }
            imageRect = increaseArray(imageRect, index);
            imageCollideCount = increaseArray(imageCollideCount, index);
            int[] rects = imageRect[j];
            char[] counts = imageCollideCount[j];
            // Rectangle values are read column by column: all first values, then all second, then
            // all third.
            for (int i = 0; i < index;) {
                rects[i++] = readSignedValue() << 21;
            }
            for (int i = 0; i < index;) {
                rects[i++] |= readSignedValue() << 21 >>> 11;
            }
            for (int i = 0; i < index;) {
                rects[i++] |= readUnsignedValue();
            }
            for (int i = 0; i < index;) {
                // Counts also come as two columns: all high parts, then all low parts.
                counts[i++] = (char) (readUnsignedValue() << 6);
            }
            for (int i = 0; i < index;) {
                counts[i++] |= (char) readUnsignedValue();
            }

            char numDurations = tileImageDataStream.readChar();
            frameDurations = increaseArray(frameDurations, numDurations);
            for (int i = 0; i < numDurations; i++) {
                frameDurations[j][i] = (char) readUnsignedValue();
            }
        } catch (Exception exception) {
        }
        tileImageDataStream = null;
    }

    /**
     * 3 shuts down sound, ends the frame loop and tells the MIDlet it is destroyed. 0, 1 and 2
     * force a repaint, make the next frame use the minimum frame time and drop all key state.
     * Other values, such as the 5 run() sends after a resume, do nothing here.
     */
    public void onSystemEvent(int state) {
        if (state == 3) {
            if (soundPlayer != null) {
                soundPlayer.shutdown();
            }
            threadExit = true;
            midlet.notifyDestroyed();
            return;
        }
        if (state == 0 || state == 1 || state == 2) {
            needFrameUpdate = true;
            needRangeCheck = true;
            endInput();
        }
    }

    public final void drawSprite(Graphics g, SpriteFrame[] images, int index, int dx, int dy, int transform) {
        // Slot 47 is drawn with hideMouth set; the flag is cleared afterwards whatever the slot.
        if (index == 47) {
            hideMouth = true;
        }
        drawImage(g, images, index, dx, dy, transform);
        hideMouth = false;
    }

    /**
     * Called by run() on its own thread with graphics translated to the drawing area and clipped
     * to its size.
     */
    public abstract void paintFrame(Graphics g);

    /**
     * Event 3 is handled at once on the caller's thread. Events 1 and 2 are queued only after
     * run() has set running, so calls before the thread starts are dropped, and a newer event
     * overwrites one not yet handled.
     */
    public final synchronized void needEvent(int event) {
        if (event == 3) {
            onSystemEvent(event);
            return;
        }
        if (running && (event == 1 || event == 2)) {
            needEvent = event;
            needEventTime = System.currentTimeMillis();
        }
    }

    /** Reads packed start/length pairs and returns the total length. */
    private int calcOffsetAndSize(int[] offsets) throws IOException {
        int s = 0;
        for (int i = 0; i < offsets.length; i++) {
            int b = readUnsignedValue();
            // Each entry gets its running start in bits 16-31 and its own length below: lengths 3
            // and 4 give (0 << 16) | 3 and (3 << 16) | 4, and 7 is returned.
            offsets[i] = (s << 16) | b;
            s = s + b;

        }
        return s;
    }

    /** Adds an index (bits 22-31), x (bits 12-21) and y (bits 2-11) to each entry. */
    private void initializeTileDataInfo(int[] values) throws IOException {
        int length = values.length;
        for (int i = 0; i < length;) {
            values[i++] |= readUnsignedValue() << 22;
        }
        for (int i = 0; i < length;) {
            // Shifting left 22 and then unsigned right keeps ten bits of the signed value: -3 is
            // stored as 0x3FD in bits 12-21 and read back with (v << 10) >> 22.
            values[i++] |= readSignedValue() << 22 >>> 10;
        }
        for (int i = 0; i < length;) {
            values[i++] |= readSignedValue() << 22 >>> 20;
        }
    }

    /** Reads a signed byte, or a short when the byte is -128. */
    private int readSignedValue() throws IOException {
        byte value = tileImageDataStream.readByte();
        if (value == -128) {
            // Byte -128 escapes to a following short: -128 then 0x0190 gives 400.
            return tileImageDataStream.readShort();
        }
        return value;
    }

    /** Reads an unsigned byte, or a char when the byte is 255. */
    private int readUnsignedValue() throws IOException {
        int value = tileImageDataStream.read();
        if (value == 255) {
            // Byte 255 escapes to a following char.
            return tileImageDataStream.readChar();
        }
        return value;
    }

    public final void resetInput() {
        endInput();
    }

    /**
     * Selects the page for refId, then copies its entry out of the page data at the summed length
     * of the entries before it; the copy does not change when another page loads later.
     */
    public final byte[] getRawData(int refId) {
        setPage(refId);
        refId = refId & 1023;
        byte[] bytes = new byte[offsets[refId]];
        System.arraycopy(data, calcOffset(refId), bytes, 0, bytes.length);
        return bytes;
    }

    public final SpriteFrame[] readImageFramesDefault(int refImageId) {
        return loadImageFrames(refImageId, null);
    }

    /**
     * Entry layout: a char image id, one skipped byte, a short length, a char flag word, a char
     * frame count, then length - 4 bytes of frame values. The image is decoded once through
     * loadImage and every SpriteFrame shares it. Errors are printed and give null.
     */
    public final SpriteFrame[] loadImageFrames(int index, byte[] attData) {
        SpriteFrame[] result;
        try {
            DataInputStream tempDataIS = readRes(index);
            int imageRef = tempDataIS.readChar();
            tempDataIS.readByte();
            byte[] tempDataMap = new byte[tempDataIS.readShort() - 4];
            int flags = tempDataIS.readChar();
            int imageLength = tempDataIS.readChar();
            tempDataIS.readFully(tempDataMap);
            boolean[] tempBoolCase = new boolean[16];
            for (int j = 0; j < 16; j++) {
                // A clear flag bit means set: bits 0-2 enable groups of values, and bits from 5
                // upward, taken only for enabled values, choose a short when clear and a byte when
                // set.
                tempBoolCase[j] = ((flags >> j) & 1) == 0;
            }

            // Width in bytes of each of the ten values: 0 absent, 1 byte, 2 short.
            int k = 5;
            int i = 0;
            int[] tempReadMap = new int[10];
            // Group 0 has two values and groups 1 and 2 four each, ten in all, matching the ten
            // fields set below.
            for (int j = 0; j < 3; j++) {
                for (int l = 0; l < (j != 0 ? 4 : 2); l++) {
                    tempReadMap[i++] = tempBoolCase[j] ? (tempBoolCase[k++] ? 2 : 1) : 0;
                }
            }
            Image baseImage = loadImage(imageRef, attData);
            short[] tempBakes = new short[10];
            SpriteFrame[] frames = new SpriteFrame[imageLength];
            for (int sprite = 0; sprite < imageLength; sprite++) {
                frames[sprite] = new SpriteFrame(baseImage);
                int base = 0;
                // Values are stored column by column, each column holding one value per frame, and
                // base ends at the next column's start: with 3 frames of byte values, frame 1
                // reads position 1 and base becomes 3.
                for (int info = 0; info < tempBakes.length; info++) {
                    int ta = 0;
                    int ia = tempReadMap[info] - 1;
                    if (ia >= 0) {
                        int pos = base + (sprite << ia);
                        if (ia == 0) {
                            ta = tempDataMap[pos];
                            // Single bytes are sign-extended for x, y, code and sourceX, and read
                            // as 0 to 255 for the others; absent values stay 0.
                            if (info > 1 && info != 6 && info != 7) {
                                ta &= 255;
                            }
                        } else {
                            // Two-byte values are big-endian; the cast to short below makes them
                            // signed.
                            ta = (tempDataMap[pos] & 255) << 8 | (tempDataMap[pos + 1] & 255);
                        }
                        base = pos + ((imageLength - sprite) << ia);
                    }
                    tempBakes[info] = (short) ta;
                }
                SpriteFrame image = frames[sprite];
                image.x = tempBakes[0];
                image.y = tempBakes[1];
                image.clipLeft = tempBakes[2];
                image.clipTop = tempBakes[3];
                image.width = tempBakes[4];
                image.height = tempBakes[5];
                image.code = tempBakes[6];
                image.sourceX = tempBakes[7];
                image.advance = tempBakes[8];
                image.lineHeight = tempBakes[9];
            }
            result = frames;
        } catch (Exception e) {
            result = null;
            System.err.println(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes entry index as an image. A non-null replace is swapped into the palette bytes before
     * the image is created and swapped back after, so both data and replace end up as they were.
     */
    private Image loadImage(int index, byte[] replace) {
        setPage(index);
        index = index & 1023;
        int src = calcOffset(index);
        swapData(data, src, replace);
        Image temp = Image.createImage(data, src, offsets[index]);
        swapData(data, src, replace);
        return temp;
    }

    /**
     * Returns the PLTE chunk's data plus its four CRC bytes, or null when IEND comes first. That
     * length is exactly what loadImage swaps for replace bytes, and writeChunkCrc can recompute
     * the CRC after the palette is edited.
     */
    public final byte[] readBlob(int refId) {
        byte[] full = null;
        DataInputStream tempIS = this.readRes(refId);
        try {
            int v = checkImageValidation(tempIS);
            if (v >= 0) {
                full = new byte[v + 4];
                tempIS.readFully(full);
            }
        } catch (IOException ioe) {
        }
        return full;
    }

    /**
     * Walks the chunks after the 8-byte signature, each a 4-byte length, a 4-byte type, the data
     * and a 4-byte CRC. Returns the PLTE data length with baseOffset at its data, or -1 at IEND;
     * with neither, readInt ends it with an EOFException.
     */
    private int checkImageValidation(DataInputStream in) throws IOException {
        // Skip magic header
        in.skip(8);
        baseOffset = 8;
        while (true) {
            final int size = in.readInt();
            final int type = in.readInt();
            baseOffset += 8;
            if (0x504C5445 == type) {
                // 'PLTE'
                return size;
            }
            if (0x49454E44 == type) {
                // 'IEND'
                return -1;
            }
            in.skip(size + 4);
            baseOffset += size + 4;
        }
    }

    private DataInputStream readRes(int index) {
        return new DataInputStream(new ByteArrayInputStream(getRawData(index)));
    }

    /**
     * Frame loop: handle queued events, measure the frame time, update, sleep, then paint and
     * flush while the canvas is shown; it ends once threadExit is set.
     */
    public final void run() {
        running = true;

        onSystemEvent(0);
        while (!threadExit) {

            // Any event first passes through state 1 once, stopping sound. Event 1 ends there;
            // event 2 then moves to state 2 and sends events 2 and 5.
            while (needEvent != -1) {
                if (cstate != 1) {
                    if (soundPlayer != null) {
                        soundPlayer.stopCurrent();
                    }
                    onSystemEvent(1);
                    cstate = 1;
                }
                if (needEvent == 1) {
                    needEvent = -1;
                }
                if (needEvent == 2) {
                    needEvent = -1;

                    onSystemEvent(2);
                    cstate = 2;

                    onSystemEvent(5);
                }
            }

            if (isShown()) {
                long now = System.currentTimeMillis();

                if (needRangeCheck) {
                    needRangeCheck = false;
                    updateTime = minUpdateTime;
                } else {
                    int dt = (int) (now - lastUpdateTime);
                    // Gaps above maxUpdateTime and negative gaps are clamped; a gap above
                    // HARD_PAUSE_FRAME_TIME, when set, also queues event 2.
                    if (dt > maxUpdateTime || dt < 0) {
                        if (HARD_PAUSE_FRAME_TIME > 0 && dt > HARD_PAUSE_FRAME_TIME) {
                            needEvent(2);
                        }
                        dt = maxUpdateTime;
                    }

                    updateTime = dt;
                    // Example with minUpdateTime 10: a 4 ms gap sleeps 10 ms, the minimum, and
                    // reports 10.
                    if (updateTime < minUpdateTime) {
                        int time = minUpdateTime - updateTime;
                        if (time < 10) {
                            time = 10;
                        }
                        updateTime = minUpdateTime;

                        try {
                            Thread.sleep(time);
                        } catch (Exception ex) {
                        }
                    }
                }

                lastUpdateTime = now;
                updateFrame();
                if (soundPlayer != null) {
                    soundPlayer.run();
                }

                try {
                    // Every frame also sleeps 20 ms after updating, on top of any sleep above.
                    Thread.sleep(20);
                } catch (Exception e) {
                }

                if (threadExit) {
                    return;
                }
                if (isShown()) {
                    // needFrameUpdate is consumed here, so a requestRepaint made during paintFrame
                    // applies to the next frame.
                    isPainting = needFrameUpdate;
                    needFrameUpdate = false;
                    Graphics g = getGraphics();
                    int x = screenOffsetX;
                    int y = screenOffsetY;

                    if (g == null) {
                        // No graphics yet: keep the repaint request for the next frame.
                        needFrameUpdate = true;
                    } else {
                        if (DESIGN_WIDTH != screenWidth
                                || DESIGN_HEIGHT != screenHeight) {
                            if (isPainting) {
                                // Fill the borders around the drawing area.
                                g.setColor(0xFF000000);
                                // Border sizes round up: height 301 gives offset 9, a top border
                                // of 9 rows and a bottom border of 10 rows from row 310.
                                int h = (DESIGN_HEIGHT - screenHeight + 1) >>> 1;
                                if (h > 0) {
                                    if (y > 0) {
                                        g.fillRect(0, 0, DESIGN_WIDTH, y); // top
                                    }
                                    g.fillRect(0, DESIGN_HEIGHT - h, DESIGN_WIDTH, h); // bottom

                                }
                                h = (DESIGN_WIDTH - screenWidth + 1) >>> 1;
                                if (h > 0) {
                                    if (x > 0) {
                                        g.fillRect(0, y, x, screenHeight); // left
                                    }
                                    g.fillRect(DESIGN_WIDTH - h, y, h, screenHeight); // right

                                }
                            }

                            // Painting coordinates start at the drawing area's corner;
                            // clipToScreen then limits them to its size.
                            g.translate(x, y);
                        }
                        clipToScreen(g);
                        paintFrame(g);
                    }
                    flushGraphics();
                }
            } else {
                // This layer is not on the screen.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                // Back on screen, the first frame uses minUpdateTime instead of the long hidden
                // gap.
                needRangeCheck = true;
            }
            Thread.yield();
        }
    }

    public final void markFrame() {
        needFrameUpdate = true;
    }

    /**
     * Stops sound, posts event 2 and starts the frame thread on the first call only.
     */
    public final void showNotify() {
        // The layer is now on the screen.
        if (soundPlayer != null) {
            soundPlayer.stopCurrent();
        }
        needEvent(2);
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    /**
     * Exchanges data with the bytes of src starting at the PLTE data of the image at offset; doing
     * it twice restores both arrays. The image must have a PLTE chunk for baseOffset to point at
     * its data.
     */
    private void swapData(byte[] src, int offset, byte[] data) {
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(src, offset, src.length - offset));
            try {
                checkImageValidation(in);
                for (int s = 0, i = s + baseOffset + offset; s < data.length; s++) {
                    byte t = src[i];
                    src[i++] = data[s];
                    data[s] = t;
                }
            } catch (IOException ioe) {
            }
        }
    }

    /** Decodes a UTF-8 string from the string table. */
    public final String getString(int index) {
        if (index < 0) {
            index += 256;
        }
        String s = null;
        // The start lookup is outside the try, so an index beyond the table throws to the caller;
        // later errors return null.
        short start = startStringPositions[index];
        try {
            byte[] bytes = allData;
            int length = startStringPositions[index + 1] - start;
            char[] chars = new char[length];
            int i = 0;
            int n = 0;
            int c;
            // Fast path for leading ASCII bytes.
            while (i < length && (c = bytes[start + i] & 0xff) <= 127) {
                i++;
                chars[n++] = (char) c;
            }
            while (i < length) {
                c = bytes[start + i] & 0xff;
                switch (c >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        i++;
                        chars[n++] = (char) c;
                        continue;
                    case 12:
                    // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
                    case 13: {
                        i += 2;
                        byte b1 = bytes[start + i - 1];
                        chars[n++] = (char) ((c & 0x1f) << 6 | b1 & 0x3f);
                        continue;
                    }
                    case 14: {
                        i += 3;
                        byte b1 = bytes[start + i - 2];
                        byte b2 = bytes[start + i - 1];
                        chars[n++] = (char) ((c & 0xf) << 12 | (b1 & 0x3f) << 6 | b2 & 0x3f);
                        continue;
                    }
                    // Lone continuation bytes and four-byte lead bytes are skipped one byte at a
                    // time.
                    default:
                        i++;
                        continue;
                }
            }
            s = new String(chars, 0, n);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Called once per shown frame before painting; getFrameTime gives the time this frame covers.
     */
    public abstract void updateFrame();

    public final boolean advanceSprite(int offset, int elapsedms) {
        return updateStateStatus(offset, elapsedms);
    }

    /**
     * With store, writes the three flags as bytes to store -9 and returns. Otherwise loads them
     * once: missing or wrongly sized data is replaced by three nonzero bytes, turning all three
     * on, and written back.
     */
    final synchronized void initAllState(boolean store) {
        if (store || !settingsLoaded) {
            if (store) {
                byte[] in = new byte[3];
                in[0] = (byte) (isSoundEnabled ? 1 : 0);
                in[1] = (byte) (playMusic ? 1 : 0);
                in[2] = (byte) (playVibrate ? 1 : 0);
                writeRecords(-9, in);
                return;
            }

            settingsLoaded = true;

            byte[] in = readRecords(-9);
            if (in == null || in.length != 3) {
                in = new byte[]{-1, -1, -1};
                writeRecords(-9, in);
            }
            isSoundEnabled = in[0] != 0;
            playMusic = in[1] != 0;
            playVibrate = in[2] != 0;
        }
    }
}
