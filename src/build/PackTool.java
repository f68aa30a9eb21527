// PackTool — build-time tool: writes the game's resource packs (1, 2, 4, 5, 6) from the text files
// beside it and from code. Art is plain placeholders: flat colour blocks; the fonts are rendered from
// DejaVu. Run as: java PackTool.java <folder of the text files> <output folder>
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every pack is built in memory as a list of byte arrays, one per entry, and then handed to write.
 * The only shared state is textDir, which main sets before any text file is read.
 */
public class PackTool {

    /**
     * Set from the first argument before any call to lines, which resolves every text file name
     * against this folder.
     */
    static File textDir;

    /**
     * Expects the text folder and then the output folder as arguments. Packs 5 and 6 differ only
     * in their language code and background sky colour.
     */
    public static void main(String[] args) throws Exception {
        textDir = new File(args[0]);
        File out = new File(args[1]);
        // Creates the folder and any parents if needed; Files.write later replaces any pack file
        // that already exists.
        out.mkdirs();
        write(new File(out, "1"), pageOne());
        write(new File(out, "2"), sounds());
        write(new File(out, "4"), contestantParts());
        write(new File(out, "5"), language("en", 0x1E3C78));
        write(new File(out, "6"), language("fr", 0x5A1E6E));
    }

    // ===================== Pack: header, sizes, flags, data =====================
    static void write(File file, List<byte[]> entries) throws IOException {
        // Layout: the byte 1, a 16-bit entry count, a 4-byte length for each entry, one zero flag
        // byte for each entry, a 4-byte total, then the entries back to back. Two entries of 10
        // and 5 bytes give a 17-byte header (1+2+8+2+4), a total of 15, and then 15 data bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(1); // four-byte sizes
        // writeChar stores the count as an unsigned big-endian 16-bit value, so the count must lie
        // in 0..65535.
        out.writeChar(entries.size());
        int total = 0;
        for (byte[] e : entries) {
            out.writeInt(e.length);
            total += e.length;
        }
        // One flag byte per entry, all zero, because new byte arrays start zeroed.
        out.write(new byte[entries.size()]);
        out.writeInt(total);
        for (byte[] e : entries)
            out.write(e);
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /**
     * Keeps file order and drops empty lines and lines starting with '#'. A line of spaces only is
     * kept. A missing file throws an IOException.
     */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(textDir, name).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    // ===================== Page 1: logo, animations, fonts, menus, footer, colour tables =====================
    static List<byte[]> pageOne() throws Exception {
        // Entry order fixes the ids noted beside each add (1024 plus the index). Frame tables name
        // the images they cut, for example 1035, 1036 and 1037, which are added further down.
        List<byte[]> p = new ArrayList<>();
        // Index 0 is left transparent by png because logoHalf passes transparent as true; indexes
        // 1 to 5 are the block and stripe colours.
        int[] logoPal = {0, 0xE02020, 0xF0C000, 0x2060E0, 0x20A040, 0xFFFFFF};
        p.add(logoHalf(logoPal, 0));                   // 1024 logo, left half
        p.add(contestantAnimation(22));                // 1025 contestant animation, look 1
        p.add(contestantAnimation(21));                // 1026 contestant animation, look 0
        p.add(logoHalf(logoPal, 1));                   // 1027 logo, right half
        p.add(introAnimation());                       // 1028 intro animation
        p.add(frameTable(1037, introFrames()));        // 1029 intro frames
        Font menuFont = dejaVu("DejaVuSans.ttf", 11f);
        Font keyFont = dejaVu("DejaVuSans-Bold.ttf", 10f);
        List<int[]> menuGlyphs = new ArrayList<>();
        List<int[]> keyGlyphs = new ArrayList<>();
        // fontSheet fills the glyph lists as a side effect, so both sheets are rendered here,
        // before their frame tables are added, even though the sheets themselves are added later
        // as 1035 and 1036.
        byte[] menuSheet = fontSheet(menuFont, 14, 11, 0xFFFFFF, menuGlyphs);
        byte[] keySheet = fontSheet(keyFont, 13, 11, 0xFFE070, keyGlyphs);
        p.add(frameTable(1035, menuGlyphs));           // 1030 menu font frames
        p.add(menuTable());                            // 1031 menu table
        p.add(frameTable(1036, keyGlyphs));            // 1032 soft-key font frames
        // An 8x17 strip in which row y uses palette index y+1, so the palette needs 18 slots and
        // slot 0 is never used.
        byte[] footer = new byte[8 * 17];
        int[] footerPal = new int[18];
        for (int y = 0; y < 17; y++) {
            // y << 17 adds 2y to the red byte. For example, y = 16 gives 0x101040 + 0x200000 =
            // 0x301040.
            footerPal[y + 1] = y == 0 ? 0xA0A0FF : 0x101040 + (y << 17);
            for (int x = 0; x < 8; x++)
                footer[y * 8 + x] = (byte) (y + 1);
        }
        // Not transparent, since every pixel uses a real colour.
        p.add(png(8, 17, footer, footerPal, false));   // 1033 footer strip
        p.add(colourTables());                         // 1034 colour tables
        p.add(menuSheet);                              // 1035 menu font glyphs
        p.add(keySheet);                               // 1036 soft-key font glyphs
        p.add(introImage());                           // 1037 intro image
        return p;
    }

    /** The logo: splash draws the left part centred and the right part after it, so the right one is narrow. */
    static byte[] logoHalf(int[] pal, int half) throws IOException {
        // The left part has six 30-pixel columns and the right part has one. i keeps counting
        // across the parts, so the right column is i = 6.
        int w = half == 0 ? 180 : 30;
        Canvas c = new Canvas(w, 60);
        for (int x = 0; x < w; x += 30) {
            int i = x / 30 + half * 6;
            // Odd i gives a shorter block starting lower. The 29-pixel width leaves a one-pixel
            // gap. For example, i = 1 fills y 20, height 30, colour 2, and i = 6 fills y 10,
            // height 40, colour 3.
            c.fill(x, 10 + (i & 1) * 10, 29, 40 - (i & 1) * 10, 1 + (i & 3));
        }
        // A four-row stripe in colour 5 along rows 54 to 57, under the blocks.
        c.fill(0, 54, w, 4, 5);
        return png(w, 60, c.pix, pal, true);
    }

    /**
     * Writes 2 looks × 12 outfits × 5 shorts (240 bytes), then 5 hair presets × 3 shorts (30
     * bytes), for 270 bytes in all. Both looks get identical values.
     */
    static byte[] colourTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // paletteTables: outfit colours, 12 for each look: hue, saturation, lightness, contrast low/high
        for (int st = 0; st < 2; st++)
            for (int i = 0; i < 12; i++) {
                // Hue steps 30 apart: 0, 30, …, 330.
                out.writeShort(i * 30);
                // Outfits 2, 5, 8 and 11 lose saturation.
                out.writeShort(i % 3 == 2 ? -40 : 0);
                // Lightness goes down for i % 4 == 3 and up for i % 4 == 1. For example, i = 7
                // gives -30 and i = 5 gives +20.
                out.writeShort(i % 4 == 3 ? -30 : (i % 4 == 1 ? 20 : 0));
                out.writeShort(0);
                out.writeShort(255);
            }
        // presetTables: hair colours: hue, saturation, lightness
        int[][] hair = {{0, 0, 0}, {20, 10, 45}, {0, -60, -70}, {-15, 40, 5}, {190, 0, 10}};
        for (int[] h : hair)
            for (int v : h)
                out.writeShort(v);
        return bytes.toByteArray();
    }

    // ===================== Frame tables (loadImageFrames) =====================
    // A frame: x, y, clipLeft, clipTop, width, height, code, sourceX, advance, lineHeight
    static byte[] frameTable(int imageId, List<int[]> frames) throws IOException {
        // Header: the image id, a zero byte, then a short holding the byte count of the rest (4
        // bytes of flags and count plus 20 per frame, so 2 frames give 44). The values are then
        // written field by field: every x, then every y, and so on through all ten fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(imageId);
        out.write(0);
        out.writeShort(frames.size() * 20 + 4);
        out.writeChar(0); // every value present, two bytes each
        out.writeChar(frames.size());
        for (int v = 0; v < 10; v++)
            for (int[] f : frames)
                out.writeShort(f[v]);
        return bytes.toByteArray();
    }

    static int[] frame(int x, int y, int left, int top, int w, int h) {
        // Plain image frames have code 0 and reuse left, w and h as sourceX, advance and
        // lineHeight.
        return new int[]{x, y, left, top, w, h, 0, left, w, h};
    }

    // ===================== Fonts =====================
    static Font dejaVu(String file, float size) throws Exception {
        // Reads the font from a fixed absolute folder, so the build fails with an exception when
        // the file is absent. deriveFont(float) sets the point size.
        return Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/" + file)).deriveFont(size);
    }

    /** Renders the glyphs in one row, white or coloured with a dark outline; glyph codes 0..6 are the accents. */
    static byte[] fontSheet(Font font, int height, int baseline, int colour, List<int[]> frames) throws IOException {
        // Seven accent marks: grave, acute, circumflex, tilde, diaeresis, ring and cedilla. They
        // follow the 95 printable ASCII glyphs, giving 102 cells.
        String accents = "`\u00b4^~\u00a8\u02da\u00b8";
        List<Integer> codes = new ArrayList<>();
        for (int c = 32; c < 127; c++)
            codes.add(c);
        List<BufferedImage> cells = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < codes.size() + accents.length(); i++) {
            char ch = i < codes.size() ? (char) (int) codes.get(i) : accents.charAt(i - codes.size());
            // A throwaway 1x1 image, needed only to get FontMetrics for the advance width.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            int advance = probe.createGraphics().getFontMetrics(font).charWidth(ch);
            // The cell is two pixels wider than the advance, and the glyph is drawn at x = 1,
            // leaving a one-pixel margin on each side for the outline.
            BufferedImage cell = new BufferedImage(advance + 2, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(ch), 1, baseline);
            cells.add(cell);
            // ASCII glyphs keep their character code. Accents get 0..6, their position after the
            // ASCII run.
            int code = i < codes.size() ? ch : i - codes.size();
            // Space gets width 0, so SpriteFrame.draw returns without drawing it, while its
            // advance still moves the pen.
            int w = ch == ' ' ? 0 : advance + 2;
            // clipLeft and sourceX both hold the cell's column on the sheet, and the advance is
            // one less than the cell width. For example, a 7-pixel advance at column 0 gives a
            // 9-wide cell, an advance of 8, and a next column of 9.
            frames.add(new int[]{0, 0, total, 0, w, height, code, total, advance + 1, height});
            total += advance + 2;
        }
        Canvas sheet = new Canvas(total, height);
        int x0 = 0;
        for (BufferedImage cell : cells) {
            for (int y = 0; y < height; y++)
                for (int x = 0; x < cell.getWidth(); x++) {
                    // A pixel counts as ink when its alpha is above 0x80, which drops faint
                    // antialiasing. Ink is colour 1.
                    if ((cell.getRGB(x, y) >>> 24) > 0x80) {
                        sheet.set(x0 + x, y, 1);
                        // Each still-empty neighbour becomes outline colour 2, but only inside the
                        // same cell, so outlines never spill into the next glyph. Rows outside the
                        // sheet are ignored by get and set. Ink written later can overwrite
                        // outline, but outline never overwrites ink.
                        for (int dy = -1; dy <= 1; dy++)
                            for (int dx = -1; dx <= 1; dx++)
                                if (sheet.get(x0 + x + dx, y + dy) == 0 && x + dx >= 0 && x + dx < cell.getWidth())
                                    sheet.set(x0 + x + dx, y + dy, 2);
                    }
                }
            x0 += cell.getWidth();
        }
        // Index 0 is transparent, 1 is the glyph colour and 2 is the near-black outline.
        return png(total, height, sheet.pix, new int[]{0, colour, 0x101010}, true);
    }

    // ===================== Menu table =====================
    static byte[] menuTable() throws IOException {
        // Lines starting with "entry" are collected apart from the others. The output is one byte
        // for the row count, then every row value, then every entry value with the "entry" prefix
        // removed. No entry count is written. Entries stay grouped after all rows, even when they
        // are interleaved with rows in the file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> rows = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String line : lines("menus.txt"))
            (line.startsWith("entry") ? entries : rows).add(line);
        out.write(rows.size());
        for (String row : rows)
            for (String v : row.trim().split("\\s+"))
                out.write(Integer.decode(v));
        for (String entry : entries)
            for (String v : entry.substring(5).trim().split("\\s+"))
                out.write(Integer.decode(v));
        return out.toByteArray();
    }

    // ===================== Languages: background, puzzles, strings =====================
    static List<byte[]> language(String lang, int sky) throws IOException {
        List<byte[]> p = new ArrayList<>();
        // Slots 0 to 7 are the sky colour darkened in steps of 24/256, down to 168/256 toward
        // black. Slots 8 to 11 are the bar colours.
        int[] pal = new int[12];
        for (int i = 0; i < 8; i++)
            pal[i] = blend(sky, 0x000000, i * 24);
        pal[8] = 0xE02020;
        pal[9] = 0xF0C000;
        pal[10] = 0x2060E0;
        pal[11] = 0x20A040;
        Canvas c = new Canvas(240, 320);
        // Eight bands of 40 rows cover all 320 rows, each band darker than the one above.
        for (int i = 0; i < 8; i++)
            c.fill(0, i * 40, 240, 40, i);
        for (int i = 0; i < 12; i++)
            c.fill(12 + i * 18, 20 + (i & 1) * 8, 16, 90 - (i & 1) * 16, 8 + (i & 3));
        // Opaque, because index 0 here is the lightest sky shade and must show.
        p.add(png(240, 320, c.pix, pal, false));
        StringBuilder puzzles = new StringBuilder();
        // Every kept line, the last one included, ends with '\n'.
        for (String line : lines("puzzles-" + lang + ".txt"))
            puzzles.append(line).append('\n');
        p.add(puzzles.toString().getBytes(StandardCharsets.UTF_8));
        // Fixed at 182 slots. Each line is an index, a tab, then the text, with the two characters
        // backslash and n turned into a newline. A line without a tab or with an index outside
        // 0..181 throws. A repeated index keeps the later text, and slots never set are written
        // with length 0.
        String[] strings = new String[182];
        for (String line : lines("strings-" + lang + ".txt")) {
            int tab = line.indexOf('\t');
            strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A 16-bit count, then for each slot a 16-bit byte length followed by its UTF-8 bytes.
        out.writeShort(strings.length);
        for (String s : strings) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }
        p.add(bytes.toByteArray());
        return p;
    }

    /**
     * Mixes each of the three colour bytes as (a × (256 − alpha) + b × alpha) >> 8, so alpha 0
     * returns a and 256 returns b. For example, blend(0x1E3C78, 0, 24) gives 0x1B366C.
     */
    static int blend(int a, int b, int alpha) {
        int r = 0;
        for (int s = 0; s < 24; s += 8)
            r |= ((((a >> s) & 255) * (256 - alpha) + ((b >> s) & 255) * alpha) >> 8) << s;
        return r;
    }

    // ===================== Sounds: short MIDI tunes =====================
    static List<byte[]> sounds() throws IOException {
        // MIDI note numbers, where 60 is middle C. Entry i of this pack pairs with id 2048 + i,
        // the id SoundPlayer.run loads for slot i.
        int[][] tunes = {
                {72, 74, 76, 77, 79},                     // 0 wheel spin
                {72, 79, 84},                             // 1 letter found
                {67, 72, 76, 79, 76, 72, 67, 72, 76, 84}, // 2 game music
                {60, 55},                                 // 3 letter missed
                {64, 67, 72},                             // 4 turn
                {72, 76, 79, 84, 79, 84},                 // 5 round won
                {55, 52, 48},                             // 6 bankrupt
                {60, 60, 55},                             // 7 lose a turn
                {60, 64, 67, 72, 67, 64, 60, 64, 67, 65}, // 8 menu music
                {84, 88},                                 // 9 letter refused
        };
        List<byte[]> p = new ArrayList<>();
        for (int[] tune : tunes) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // At delta 0, a program change on channel 0 to program 0.
            track.write(new byte[]{0, (byte) 0xC0, 0});
            for (int note : tune) {
                // At delta 0, note on at velocity 100.
                track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
                // The variable-length delta 0x81 0x40 is 192 ticks, followed by note off. At 480
                // ticks per quarter note and the MIDI default tempo of 120 bpm, each note lasts
                // 200 ms and the next starts immediately.
                track.write(new byte[]{(byte) 0x81, 0x40, (byte) 0x80, (byte) note, 0});
            }
            // The end-of-track meta event, which every MIDI track must end with.
            track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Header chunk: length 6, format 0, one track, 480 ticks per quarter note.
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(480);
            out.writeBytes("MTrk");
            // The track length, filled in from the finished track buffer.
            out.writeInt(track.size());
            out.write(track.toByteArray());
            p.add(bytes.toByteArray());
        }
        return p;
    }

    // ===================== Page 4: contestant parts =====================
    static final int[] SKIN = {0xF0C09A, 0xD8A078};

    /** Page 4: bodies, heads and hair, for look 1 then look 0; PNGs from entry 30 on (id 4126). */
    static List<byte[]> contestantParts() throws IOException {
        // 60 slots: frame tables at 0..29 and PNGs at 30..59, with PNG k+30 cut by table k. Each
        // table's image id is 4096 plus its PNG's index. Bodies use 0..9, heads 10..15 and hair
        // 16..29, two looks each, so every slot is filled.
        byte[][] entries = new byte[60][];
        for (int st = 0; st < 2; st++) {
            int look = 1 - st; // ids of look 1 come first
            for (int outfit = 0; outfit < 5; outfit++) {
                List<int[]> frames = new ArrayList<>();
                entries[30 + st * 5 + outfit] = body(look, outfit, frames);
                entries[st * 5 + outfit] = frameTable(4126 + st * 5 + outfit, frames);
            }
            for (int face = 0; face < 3; face++) {
                List<int[]> frames = new ArrayList<>();
                entries[40 + st * 3 + face] = head(look, face, frames);
                entries[10 + st * 3 + face] = frameTable(4136 + st * 3 + face, frames);
            }
            for (int style = 0; style < 7; style++) {
                List<int[]> frames = new ArrayList<>();
                entries[46 + st * 7 + style] = hair(look, style, frames);
                entries[16 + st * 7 + style] = frameTable(4142 + st * 7 + style, frames);
            }
        }
        List<byte[]> p = new ArrayList<>();
        for (byte[] e : entries)
            p.add(e);
        return p;
    }

    /** Adds a frame: a block of w x h drawn at (x, y) from the anchor, placed at column left of the strip. */
    static int[] strip(List<int[]> frames, int x, int y, int w, int h) {
        // The new frame starts one column past the right edge of the rightmost frame so far,
        // leaving a one-pixel gap. The first frame starts at 0, so frames of width 16 then 20 sit
        // at columns 0 and 17. The return value is the canvas column and row to draw into, and the
        // row is always 0.
        int left = 0;
        for (int[] f : frames)
            left = Math.max(left, f[2] + f[4] + 1);
        frames.add(frame(x, y, left, 0, w, h));
        return new int[]{left, 0};
    }

    /** Body: outfit colours 1..3, then 16 skin colours. Frames: torso, legs, arms down, up and out, the rest fillers. */
    static byte[] body(int look, int outfit, List<int[]> frames) throws IOException {
        Canvas c = new Canvas(300, 40);
        // The torso is 16 to 32 pixels wide. It spans -52 to -14 above the anchor, where the legs
        // begin, and the legs run down to 0.
        int tw = 16 + outfit * 4;
        int[] o = strip(frames, -tw / 2, -52, tw, 38);
        c.fill(o[0], 0, tw, 38, 1);
        // The collar is centred and grows by 3 rows per outfit.
        c.fill(o[0] + tw / 2 - 3, 0, 6, 4 + outfit * 3, 4);            // collar: skin
        c.fill(o[0], 30 - outfit * 3, tw, 3 + outfit, 2);                 // belt or stripe
        if (look == 1)
            c.fill(o[0], 26, tw, 12, 3);                              // skirt
        o = strip(frames, -10, -14, 20, 14);
        c.fill(o[0], 0, 8, 14, 2);
        c.fill(o[0] + 12, 0, 8, 14, 2);
        int ax = tw / 2;
        for (int side = 0; side < 2; side++) {                           // arms down
            o = strip(frames, side == 0 ? -ax - 6 : ax, -50, 6, 28);
            // Even outfits use the main colour for sleeves and odd ones the light colour. Hands
            // use index 5, which is SKIN[1].
            c.fill(o[0], 0, 6, 22, outfit % 2 == 0 ? 1 : 3);
            c.fill(o[0], 22, 6, 6, 5);
        }
        for (int side = 0; side < 2; side++) {                           // arms up
            o = strip(frames, side == 0 ? -ax - 6 : ax, -76, 6, 28);
            c.fill(o[0], 0, 6, 6, 5);
            c.fill(o[0], 6, 6, 22, outfit % 2 == 0 ? 1 : 3);
        }
        for (int side = 0; side < 2; side++) {                           // arms out
            // Arms out extend 24 pixels sideways from the torso edge. The hand sits at the outer
            // end: column 0 on the left, 18 on the right.
            o = strip(frames, side == 0 ? -ax - 24 : ax, -50, 24, 6);
            c.fill(o[0], 0, 24, 6, outfit % 2 == 0 ? 1 : 3);
            c.fill(o[0] + (side == 0 ? 0 : 18), 0, 6, 6, 5);
        }
        // After the 8 real frames (torso, legs and three pairs of arms), 4x4 fillers pad the list
        // to 27 frames for look 0 or 29 for look 1.
        int n = look == 0 ? 27 : 29;
        while (frames.size() < n) {
            o = strip(frames, -tw / 2, -52, 4, 4);
            c.fill(o[0], 0, 4, 4, 1);
        }
        int[] pal = new int[20];
        pal[1] = 0xD02828;
        pal[2] = 0x801414;
        pal[3] = 0xF06464;
        // Slots 4 to 19 alternate the two skin tones, so even indexes get SKIN[0] and odd indexes
        // get SKIN[1].
        for (int i = 4; i < 20; i++)
            pal[i] = SKIN[i & 1];
        return png(c.w, c.h, c.pix, pal, true);
    }

    /** Head: noses (pointed, pointed shade, round), then face, eyes open/closed, mouths, the rest fillers. */
    static byte[] head(int look, int face, List<int[]> frames) throws IOException {
        Canvas c = new Canvas(160, 30);
        // Faces 0..2 are 17, 22 and 27 wide and 25, 22 and 19 tall. top puts the face bottom at
        // -54, two pixels above the torso top. For example, face 0 has top = -79 and its nose at
        // -67.
        int hw = 17 + face * 5, hh = 25 - face * 3;
        int top = -54 - hh;
        int[] o = strip(frames, -2, top + hh / 2, 4, 6);              // pointed nose
        c.fill(o[0], 0, 4, 6, 2);
        c.fill(o[0] + 1, 5, 3, 1, 1);
        o = strip(frames, 1, top + hh / 2 + 2, 2, 3);
        c.fill(o[0], 0, 2, 3, 2);
        o = strip(frames, -2, top + hh / 2 + 1, 4, 4);                // round nose
        c.fill(o[0], 0, 4, 4, 2);
        o = strip(frames, -hw / 2, top, hw, hh);                      // face
        c.fill(o[0], 0, hw, hh, 1);
        int ex = 3 + face;
        // Two 3-pixel eyes at the ends of a 2ex+6 frame, centred on the anchor. Face 0 gives a
        // 12-wide frame with eyes at columns 0..2 and 9..11.
        o = strip(frames, -ex - 3, top + hh / 2 - 5, 2 * ex + 6, 3);  // eyes open
        c.fill(o[0], 0, 3, 3, 3);
        c.fill(o[0] + 2 * ex + 3, 0, 3, 3, 3);
        o = strip(frames, -ex - 3, top + hh / 2 - 4, 2 * ex + 6, 1);  // eyes closed
        c.fill(o[0], 0, 3, 1, 3);
        c.fill(o[0] + 2 * ex + 3, 0, 3, 1, 3);
        int my = top + hh - 7;
        // Each mouth is {x, y, width, height}, with x = -width/2 so it stays centred, placed
        // relative to the face bottom.
        int[][] mouths = {{-4, my, 8, 2}, {-5, my - 1, 10, 3}, {-3, my - 2, 6, 5}, {-4, my + 1, 8, 1}};
        for (int[] m : mouths) {
            o = strip(frames, m[0], m[1], m[2], m[3]);
            c.fill(o[0], 0, m[2], m[3], 4);
        }
        // Ten real frames come first, then 2x4 ear frames left of the face pad the list to 20 for
        // look 0 or 21 for look 1.
        int n = look == 0 ? 20 : 21;
        while (frames.size() < n) {
            o = strip(frames, -hw / 2 - 2, top + hh / 2, 2, 4);       // ears
            c.fill(o[0], 0, 2, 4, 1);
        }
        // Index 1 is the face, 2 the nose, 3 the eyes and 4 the mouth.
        return png(c.w, c.h, c.pix, new int[]{0, SKIN[0], SKIN[1], 0x202020, 0xB02030}, true);
    }

    /** Hair: front then back, every colour but 0 shifted by the hair colour. */
    static byte[] hair(int look, int style, List<int[]> frames) throws IOException {
        Canvas c = new Canvas(100, 48);
        // The front is 20 to 38 wide and 3 to 15 tall, centred on -80. Its two bottom rows take
        // the darker shade.
        int w = 20 + style * 3, h = 3 + style * 2;
        int[] o = strip(frames, -w / 2, -80 - h / 2, w, h);
        c.fill(o[0], 0, w, h, 1);
        c.fill(o[0], h - 2, w, 2, 2);
        // Look 1 gets long back hair of 32 to 44 rows. Look 0 gets 6 to 18 rows, which fits the
        // 48-row canvas.
        int bh = look == 1 ? 32 + style * 2 : 6 + style * 2;
        o = strip(frames, -w / 2 - 3, -78, w + 6, bh);
        c.fill(o[0], 0, w + 6, bh, 3);
        return png(c.w, c.h, c.pix, new int[]{0, 0x9A5020, 0x6E3414, 0x7A4018}, true);
    }

    // ===================== Animations (loadImageResource) =====================
    static class Anim {
        /**
         * Output accumulates here, so each build call needs a new Anim.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void unsigned(int v) {
            // Values below 255 take one byte. Otherwise the marker 255 is followed by the value as
            // 16 big-endian bits, so 300 becomes FF 01 2C and 255 becomes FF 00 FF.
            if (v < 255) {
                bytes.write(v);
            } else {
                bytes.write(255);
                bytes.write(v >> 8);
                bytes.write(v);
            }
        }

        void signed(int v) {
            // Values from -127 to 127 take one byte. Otherwise the marker 0x80 is followed by 16
            // bits, so -200 becomes 80 FF 38.
            if (v > -128 && v < 128) {
                bytes.write(v);
            } else {
                bytes.write(-128);
                bytes.write(v >> 8);
                bytes.write(v);
            }
        }

        void character(int v) {
            bytes.write(v >> 8);
            bytes.write(v);
        }

        /**
         * actions: for each, its frames as {sprite, duration index}; sprites: for each, its parts as
         * {frame, x, y}.
         */
        byte[] build(int[][][] actions, int[][][] sprites, int[] durations) {
            // Like frameTable, values are written one field at a time across all items. Per
            // action: a frame count and a signed 1. Per frame: a duration index, a sprite index,
            // and two signed zeros.
            bytes.write(0);
            character(actions.length);
            for (int[][] a : actions)
                unsigned(a.length);
            for (int[][] a : actions)
                signed(1);
            for (int[][] a : actions)
                for (int[] f : a)
                    unsigned(f[1]);
            for (int k = 0; k < 3; k++)
                for (int[][] a : actions)
                    for (int[] f : a) {
                        if (k == 0)
                            unsigned(f[0]);
                        else
                            signed(0);
                    }
            character(sprites.length);
            int parts = 0;
            for (int[][] s : sprites) {
                unsigned(s.length);
                parts += s.length;
            }
            // One zero for every four parts, rounded up, so 90 parts give 23.
            for (int i = 0; i < (parts + 3) / 4; i++)
                unsigned(0);
            // Frame index, x and y of every part, one field at a time.
            for (int k = 0; k < 3; k++)
                for (int[][] s : sprites)
                    for (int[] part : s) {
                        if (k == 0)
                            unsigned(part[0]);
                        else
                            signed(part[k]);
                    }
            for (int[][] s : sprites)
                unsigned(0);
            character(durations.length);
            for (int d : durations)
                unsigned(d);
            return bytes.toByteArray();
        }
    }

    /**
     * Contestant animation; p0 is the first body frame (21 for look 0, 22 for look 1). Poses: arms
     * (0 down, 1 up, 2 out), eyes (0 open, 1 closed), mouth (0 plain, 1 smile, 2 open, 3 sad), body
     * and head drop.
     */
    static byte[] contestantAnimation(int p0) {
        // Pose fields are arms, eyes, mouth, body drop and head drop. The head moves by both
        // drops, so pose 7 {0,1,3,2,3} lowers the body by 2 and the head by 5.
        int[][] poses = {{0, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 0, 2, 0},
                {2, 0, 1, 0, 0}, {1, 0, 2, -4, 0}, {1, 1, 2, 0, 0}, {0, 1, 3, 2, 3}, {0, 0, 2, 0, 0}};
        int[][][] sprites = new int[poses.length][][];
        for (int i = 0; i < poses.length; i++) {
            int[] q = poses[i];
            int dy = q[3], hy = q[3] + q[4];
            // The torso and arms move with the body drop while the legs stay put. Arm frames are
            // p0+2+2×arms and the next one, so arms = 1 picks p0+4 and p0+5, the arms-up pair.
            // Eyes pick 5 or 6, and mouths pick 7 to 10.
            sprites[i] = new int[][]{{1, 0, hy}, {p0 + 1, 0, 0}, {p0, 0, dy},
                    {p0 + 2 + 2 * q[0], 0, dy}, {p0 + 3 + 2 * q[0], 0, dy}, {4, 0, hy},
                    {5 + q[1], 0, hy}, {7 + q[2], 0, hy}, {2, 0, hy}, {0, 0, hy}};
        }
        // Seven idle patterns of {sprite, duration index}, where the index points into the
        // durations passed below. For example, {{0,3}} holds sprite 0 for 600.
        int[][][] idle = {{{0, 3}}, {{0, 2}, {1, 0}, {0, 2}}, {{0, 1}, {3, 1}, {0, 1}, {3, 1}},
                {{2, 3}, {0, 1}}, {{8, 0}, {0, 0}, {8, 0}, {2, 1}}, {{4, 2}, {2, 1}}, {{0, 3}, {1, 0}}};
        int[][][] actions = new int[37][][];
        for (int i = 0; i < 37; i++)
            actions[i] = i == 33 || i == 34 ? new int[][]{{5, 1}, {6, 1}, {5, 1}, {6, 1}, {5, 1}}
                    : i == 35 ? new int[][]{{7, 3}, {7, 3}, {7, 3}} : idle[i % idle.length];
        return new Anim().build(actions, sprites, new int[]{120, 200, 300, 600});
    }

    static List<int[]> introFrames() {
        List<int[]> frames = new ArrayList<>();
        for (int i = 0; i < 8; i++)
            frames.add(frame(-10, -10, i * 20, 0, 20, 20));
        return frames;
    }

    static byte[] introImage() throws IOException {
        Canvas c = new Canvas(160, 20);
        for (int i = 0; i < 8; i++)
            c.fill(i * 20 + 1, 1, 18, 18, 1 + (i & 3));
        return png(160, 20, c.pix, new int[]{0, 0xE02020, 0xF0C000, 0x2060E0, 0x20A040}, true);
    }

    /** The intro: eight blocks turning on a ring, a step every 250 ms. */
    static byte[] introAnimation() {
        int[][][] sprites = new int[8][8][];
        int[][] frames = new int[8][];
        for (int s = 0; s < 8; s++) {
            for (int k = 0; k < 8; k++) {
                // The eight blocks are 45° apart on a radius-60 ring, and each next sprite turns
                // them all by 22.5°. Block 0 sits at (60, 0) in sprite 0 and at (55, 23) in sprite
                // 1.
                double a = Math.PI * (k + s / 2.0) / 4;
                sprites[s][k] = new int[]{k, (int) Math.round(Math.cos(a) * 60), (int) Math.round(Math.sin(a) * 60)};
            }
            // One action steps through all eight sprites, each using duration index 0.
            frames[s] = new int[]{s, 0};
        }
        return new Anim().build(new int[][][]{frames}, sprites, new int[]{250});
    }

    // ===================== Indexed PNG =====================
    static class Canvas {
        final int w, h;
        /**
         * One byte per pixel, row by row, holding a palette index. A new canvas is all 0.
         */
        final byte[] pix;

        Canvas(int w, int h) {
            this.w = w;
            this.h = h;
            pix = new byte[w * h];
        }

        void fill(int x, int y, int fw, int fh, int colour) {
            // Rectangles may stick out of the canvas, because set drops every pixel outside it.
            for (int j = y; j < y + fh; j++)
                for (int i = x; i < x + fw; i++)
                    set(i, j, colour);
        }

        void set(int x, int y, int colour) {
            if (x >= 0 && y >= 0 && x < w && y < h)
                pix[y * w + x] = (byte) colour;
        }

        int get(int x, int y) {
            // Returns -1 outside the canvas. Inside, the stored byte comes back as a signed value.
            return x >= 0 && y >= 0 && x < w && y < h ? pix[y * w + x] : -1;
        }
    }

    static byte[] png(int w, int h, byte[] pix, int[] palette, boolean transparent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
        d.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // Each 0xRRGGBB int becomes three bytes. Every pixel value must index into this palette.
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        if (transparent)
            chunk(out, "tRNS", new byte[]{0});
        // Each row is preceded by a filter-type byte. These bytes stay 0 (no filter) because only
        // the pixels are copied into the zeroed array.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(pix, y * w, raw, y * (w + 1) + 1, w);
        // Deflater's default zlib wrapping is the stream format IDAT requires. The loop drains
        // output until finish has flushed everything.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            z.write(buf, 0, deflater.deflate(buf));
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The chunk is written as length, type, data, then a CRC32 over the type and data only.
        // The cast keeps the CRC's low 32 bits.
        out.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
