/*
 * Boots the phone from scratch and follows the first start: the first menu is type 30 listing
 * cells 34 and 35, picking the second gives French and its sound question, then entries move with
 * DOWN and read "Candidat". A second boot must reach menu 16 with French kept, so the choice was
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void firstStartChoosesLanguageThenSoundThenMainMenu() throws Exception {
        Phone.boot();
        assertEquals("language menu first", 30, Phone.menu());
        assertEquals(34, GameScreen.firstCell);
        assertEquals(35, GameScreen.lastCell);
        Phone.choose(16, Phone.DOWN, Phone.FIRE);
        assertEquals("French chosen", 2, GameScreen.language);
        assertEquals("Activer le son ?", GameScreen.itemLabels[0]);
        Phone.choose(0, Phone.LSK);
        assertEquals(6, GameScreen.lastCell);
        assertEquals(0, GameScreen.selectedEntry);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.selectedEntry);
        assertEquals("Candidat", Phone.game.clampText(GameScreen.menuBytes[4]));

        Phone.boot();
        Phone.waitForMenu(16);
        assertTrue("language kept", GameScreen.language == 2);
    }
}
