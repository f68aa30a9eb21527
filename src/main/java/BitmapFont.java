/*
 * Draws strings with the glyph frames passed to setGlyphs, finding each character by a linear
 * search on its folded code, so a character with no glyph is skipped and measures 0 wide.
 * drawString first sums the widths to move x for centre or right anchors, then draws each glyph,
 * lays any accent frame from getAccentIndex centred over it, and steps x by the glyph's advance.
 * glyphs starts null, so setGlyphs must run before any measuring or drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// BitmapFont — extends SpriteCanvas, draws text with the glyph frames of a font
public abstract class BitmapFont extends SpriteCanvas {

    private SpriteFrame[] glyphs;

    public BitmapFont(MIDlet midlet) {
        super(midlet);
    }

    /** Chooses the font. */
    final void setGlyphs(SpriteFrame[] frames) {
        glyphs = frames;
    }

    /** Line height of the font. */
    final int getLineHeight() {
        return glyphs[0].lineHeight;
    }

    private SpriteFrame findGlyph(int code) {
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i].code == code)
                return glyphs[i];
        }
        return null;
    }

    final int charWidth(char c) {
        SpriteFrame glyph = findGlyph(latinFold(c));
        return glyph == null ? 0 : glyph.advance;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int w = 0;
            for (int i = 0; i < s.length(); i++)
                w += charWidth(s.charAt(i));
            // A right anchor moves x back by the whole width and a centre anchor by half of it:
            // for w = 30, RIGHT gives x - 30 and HCENTER gives x - 15.
            x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            SpriteFrame glyph = findGlyph(latinFold(c));
            if (glyph == null)
                continue;
            glyph.draw(g, x, y, 0);
            // accents are drawn above the base letter, higher over capitals
            SpriteFrame accent = findGlyph(getAccentIndex(c));
            if (accent != null)
                accent.draw(g, x + ((glyph.advance - accent.advance) >> 1),
                        y - (accent.code < 6 && Character.isUpperCase(latinFold(c)) ? 3 : 0), 0);
            x += glyph.advance;
        }
    }
}
