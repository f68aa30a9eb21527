import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// SpriteFrame — one region of an image, as a frame table describes it
public class SpriteFrame {

    /** Drawing offset. */
    int x;
    int y;
    /** Region of the image. */
    int clipLeft;
    int clipTop;
    int width;
    int height;
    /** Font glyphs: the character, its source column, its width and the line height. */
    int code;
    int sourceX;
    int advance;
    int lineHeight;

    private Image image;

    public SpriteFrame(Image image) {
        this.image = image;
    }

    /** Draws the region at (x + this.x, y + this.y); flags bit 0 mirrors it horizontally, bit 1 vertically. */
    final void draw(Graphics g, int x, int y, int flags) {
        if (width <= 0 || height <= 0)
            return;
        int transform = Sprite.TRANS_NONE;
        switch (flags & 3) {
            case 1:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 2:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                transform = Sprite.TRANS_ROT180;
                break;
        }
        g.drawRegion(image, clipLeft, clipTop, width, height, transform,
                x + this.x, y + this.y, Graphics.TOP | Graphics.LEFT);
    }
}
