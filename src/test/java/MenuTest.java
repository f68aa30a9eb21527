/*
 * Drives the main menu and its submenus by key presses, in a fixed name order so that each test
 * starts on the menu the last one left. text() joins the visible item labels for checks on the
 * screen text. Some tests write GameScreen statics directly or through reflection to set up a
 * saved game or a failed save before pressing keys. Later tests rely on earlier ones: the French
 * language and sound setting chosen here must still hold after the reboot in g, and the final test
 * confirms the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMainMenu();
    }

    /**
     * Takes only the first itemCount labels, one per line, so leftover labels past the count are
     * not included.
     */
    static String text() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GameScreen.itemCount; i++)
            all.append(GameScreen.itemLabels[i]).append('\n');
        return all.toString();
    }

    @Test
    public void a_helpWrapsItsTextsAndScrollsWithinBounds() throws Exception {
        Phone.choose(8, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String help = text();
        assertTrue(help.startsWith("Spin the wheel"));
        assertTrue("soft keys named", help.indexOf("Left soft key") > 0 && help.indexOf("LSK") < 0);
        // Loads the font glyphs so that charWidth measures with the sprites the screen uses.
        Phone.game.setGlyphs(GameScreen.fontSprites);
        for (int i = 0; i < GameScreen.itemCount; i++) {
            int w = 0;
            for (int c = 0; c < GameScreen.itemLabels[i].length(); c++)
                w += Phone.game.charWidth(GameScreen.itemLabels[i].charAt(c));
            // Each wrapped line, summed glyph by glyph, must fit the panel width less 9.
            assertTrue("line " + i + " fits the panel", w <= GameScreen.panelWidth - 9);
        }
        Phone.press(Phone.UP);
        assertEquals("no scrolling above the top", 0, GameScreen.scrollOffset);
        // Presses DOWN three more times than there are lines, so the scroll must already be
        // clamped at its end.
        for (int i = 0; i < GameScreen.itemCount + 3; i++)
            Phone.press(Phone.DOWN);
        int last = GameScreen.scrollOffset;
        assertTrue("scrolled", last > 0);
        assertFalse("stops at the end", GameScreen.moreBelow);
        // One more DOWN past the end must leave the offset unchanged.
        Phone.press(Phone.DOWN);
        assertEquals(last, GameScreen.scrollOffset);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void b_aboutShowsNameAndVersion() throws Exception {
        Phone.choose(9, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(text().startsWith("Wheel of Words"));
        assertTrue(text().indexOf("Version 1.0.0") >= 0);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void c_selectionSkipsEntriesThatCannotBeChosen() throws Exception {
        Phone.press(Phone.UP);
        assertEquals("stays on the first entry", 0, GameScreen.selectedEntry);
        // Byte 3 of entry 1's four-byte record is set to 1, which shows the entry but keeps it
        // from being chosen, so DOWN from entry 0 jumps to entry 2.
        GameScreen.menuBytes[4 * 1 + 3] = 1; // Contestant shown but not selectable
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.selectedEntry);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen.selectedEntry);
        // Restores the value so later tests see the normal menu.
        GameScreen.menuBytes[4 * 1 + 3] = 3;
        for (int i = 0; i < 8; i++)
            Phone.press(Phone.DOWN);
        // Eight presses from the top clamp at entry 6, the last one.
        assertEquals("stays on the last entry", 6, GameScreen.selectedEntry);
        // Six UPs return to entry 0, so the next test starts on the first entry.
        Phone.choose(0, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void d_exitAsksAndNoReturns() throws Exception {
        Phone.choose(10, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Quit the game?", GameScreen.itemLabels[0]);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void e_soundOptionToggles() throws Exception {
        // Sound is still off from the boot helper, which declined the prompt.
        assertFalse(GameScreen.soundManager.canPlay());
        Phone.choose(4, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.soundManager.canPlay());
        assertEquals("menu music", 8, GameScreen.soundManager.playingIndex);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void f_languageSwitchReachesEveryText() throws Exception {
        // Fakes a saved game: Play points at entry value 0 and save byte 8 is set, so the test can
        // check that a language switch undoes both.
        GameScreen.menuBytes[1] = 0; // a saved game: Play opens "continue?"
        Phone.game.saveData[8] = 1;
        Phone.choose(30, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Language", Phone.game.clampText(GameScreen.menuParent));
        Phone.choose(0, Phone.DOWN, Phone.FIRE);
        // The second language entry sets language to 2, and menu texts are reloaded, so Play reads
        // "Jouer".
        assertEquals(2, GameScreen.language);
        assertEquals("Jouer", Phone.game.clampText(GameScreen.menuBytes[0]));
        assertEquals("saved game cleared", 0, Phone.game.saveData[8]);
        assertEquals("Play starts a new game", 2, GameScreen.menuBytes[1]);
        Phone.choose(8, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(text().startsWith("Tournez la roue"));
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void g_restartKeepsLanguageAndSound() throws Exception {
        // Restarts on the same records; the sound prompt, menu 16, must appear in French with
        // sound still on.
        Phone.boot();
        Phone.waitForMenu(16);
        assertEquals(2, GameScreen.language);
        assertTrue(GameScreen.soundManager.canPlay());
        assertEquals("Activer le son ?", GameScreen.itemLabels[0]);
    }

    @Test
    public void h_noSaveNoticeFollowsTheSoundPrompt() throws Exception {
        Field failed = GameScreen.class.getDeclaredField("saveFailed");
        failed.setAccessible(true);
        // Forces the private saveFailed flag, so that LSK on the sound prompt left open by the
        // previous test leads to notice menu 20 instead of the main menu.
        failed.set(null, Boolean.TRUE);
        Phone.choose(20, Phone.LSK);
        Phone.choose(0, Phone.RSK);
    }

    @Test
    public void i_exitYesEndsTheMidlet() throws Exception {
        Phone.choose(10, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // LSK confirms the quit prompt, which must set the canvas's private threadExit flag.
        Phone.press(Phone.LSK);
        Field exit = SpriteCanvas.class.getDeclaredField("threadExit");
        exit.setAccessible(true);
        assertTrue(exit.getBoolean(Phone.game));
    }
}
