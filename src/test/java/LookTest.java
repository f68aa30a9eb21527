/*
 * Walks the look editor through its menus in a fixed name order, each test starting from where the
 * last one left it. Seven save bytes, copied by look(), hold the look. The tests check that each
 * edit changes the preview sprites and wraps around, that palette keys change decoded pixels, and
 * that the look survives a reboot. They also check that a new contestant gets a random look and a
 * saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LookTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMainMenu();
    }

    /**
     * Copies only the first seven save bytes, so comparisons ignore the rest of the save data.
     */
    static byte[] look() {
        byte[] look = new byte[7];
        System.arraycopy(Phone.game.saveData, 0, look, 0, 7);
        return look;
    }

    /**
     * Reads the private image through reflection and samples one pixel one step inside the frame's
     * clip corner, so the value comes from the frame's own area.
     */
    static int pixel(SpriteFrame frame) throws Exception {
        Field f = SpriteFrame.class.getDeclaredField("image");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(frame)).getRGB(rgb, 0, 1, frame.clipLeft + 1, frame.clipTop + 1, 1, 1);
        return rgb[0];
    }

    @Test
    public void a_firstPlayOpensTheEditorThenNewGame() throws Exception {
        // On a first play, the press opens menu 25, then FIRE leads to the editor, menu 6, whose
        // menuType must be 7.
        Phone.choose(25, Phone.FIRE);
        Phone.choose(6, Phone.FIRE);
        assertEquals(7, GameScreen.menuType);
        Phone.choose(1, Phone.RSK);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void b_eachEditChangesThePreviewAndWraps() throws Exception {
        // Reopens the editor from menu 3 for this test.
        Phone.choose(3, Phone.DOWN, Phone.FIRE);
        Phone.choose(6, Phone.FIRE);
        byte[] save = Phone.game.saveData;
        int gender = save[0];
        // RIGHT on the first entry flips save byte 0 between 0 and 1; the sprite set is rebuilt
        // with 48 frames for 0 and 51 for 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1 - gender, save[0]);
        assertEquals(save[0] == 0 ? 48 : 51, GameScreen.contestantSprites[0].length);
        // Face, Hair, Outfit, Outfit colour, Hair colour: byte, count, a frame that shows it
        int[][] values = {{5, 3, 4}, {3, 7, 0}, {1, 5, 22}, {2, 12, 22}, {4, 5, 0}};
        for (int e = 0; e < values.length; e++) {
            Phone.press(Phone.DOWN);
            int b = values[e][0], n = values[e][1];
            // Frame 22 becomes 21 when byte 0 is 0, matching the shorter set.
            int frame = values[e][2] == 22 && save[0] == 0 ? 21 : values[e][2];
            SpriteFrame before = GameScreen.contestantSprites[0][frame];
            int old = save[b];
            Phone.press(Phone.LEFT);
            // Wrap check, for example for hair (byte 3, count 7): from 0, LEFT gives (0+7-1)%7 =
            // 6.
            assertEquals("entry " + e + " wraps down", (old + n - 1) % n, save[b]);
            assertNotSame(before, GameScreen.contestantSprites[0][frame]);
            // Presses RIGHT from the current value up to the count, for example once from 6, so
            // the value must come back to 0.
            for (int i = save[b]; i < n; i++)
                Phone.press(Phone.RIGHT);
            assertEquals("entry " + e + " wraps up", 0, save[b]);
        }
        Phone.press(Phone.DOWN);
        int nose = save[6];
        Phone.press(Phone.RIGHT);
        assertEquals(1 - nose, save[6]);
        Phone.press(Phone.DOWN);
        byte[] look = look();
        // FIRE on the last entry rerolls the look, so the seven bytes must differ.
        Phone.press(Phone.FIRE);
        assertFalse("random look", java.util.Arrays.equals(look, look()));
    }

    @Test
    public void c_paletteEditsChangeTheDecodedImage() throws Exception {
        int body = Phone.game.saveData[0] == 0 ? 21 : 22;
        int outfit = pixel(GameScreen.contestantSprites[0][body]);
        // Key codes go straight to handleKey, without the press helper's delays.
        Phone.game.handleKey(19, 1);
        assertTrue(outfit != pixel(GameScreen.contestantSprites[0][body]));
        int hair = pixel(GameScreen.contestantSprites[0][0]);
        Phone.game.handleKey(20, 1);
        assertTrue(hair != pixel(GameScreen.contestantSprites[0][0]));
    }

    @Test
    public void d_doneSavesTheLookForTheNextStart() throws Exception {
        byte[] look = look();
        // RSK leaves the editor; the reboot must then read the same seven bytes back from the
        // records.
        Phone.choose(3, Phone.RSK);
        Phone.boot();
        Phone.waitForMenu(16);
        assertArrayEquals(look, look());
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void e_newContestantIsRandomAndSaved() throws Exception {
        byte[] look = look();
        // Marks a game as saved so the test can check that starting a new contestant clears it.
        Phone.game.saveData[8] = 1;
        Phone.choose(3, Phone.DOWN, Phone.FIRE);
        Phone.choose(11, Phone.DOWN, Phone.FIRE);
        Phone.choose(3, Phone.LSK);
        assertFalse(java.util.Arrays.equals(look, look()));
        assertEquals("saved game cleared", 0, Phone.game.saveData[8]);
        // Reads record 1 back: byte 1 must be -1, byte 8 zero, and byte 82 the language plus one.
        byte[] saved = Phone.game.readFull(1);
        assertEquals("saved as a new contestant", -1, saved[1]);
        assertEquals(0, saved[8]);
        assertEquals("language kept", GameScreen.language + 1, saved[82]);
    }
}
