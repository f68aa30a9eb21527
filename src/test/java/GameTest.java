/*
 * Runs one booted game through several whole plays in order: a quick one-player game to the
 * results, a three-contestant game with computer turns, pausing and the phone hiding the game,
 * totals kept through the main menu and a fresh boot, and a three-round game. The last two tests
 * set the phrase and call landOn, callLetter and computerLetter directly to check wedge money,
 * banking and the skill odds. Phone presses keys and waits on Check conditions; state 5 is play, 4
 * the round intro, 6 the results and 3 the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order and share the game, so each starts where the last left off: e_ expects
 * the 1200 and 700 totals set in d_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static CastleGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.bootToMainMenu();
        Phone.choose(25, Phone.FIRE);
        Phone.choose(6, Phone.FIRE);
        Phone.choose(1, Phone.RSK);
    }

    static void waitForPlay() throws Exception {
        Phone.waitFor("the board", new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.state() == 5;
            }
        });
    }

    static void waitForPhase(final int phase) throws Exception {
        Phone.waitFor("phase " + phase, new Phone.Check() {
            public boolean done() throws Exception {
                // Also ends when play is left, so a round that ends does not stall the wait.
                return game.phase == phase || Phone.state() != 5;
            }
        });
    }

    /** The player's turn: spins, then moves the cursor to a hidden letter and calls it. */
    static void playTurn() throws Exception {
        waitForPhase(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the wheel", new Phone.Check() {
            public boolean done() throws Exception {
                return game.phase != 1 || Phone.state() != 5;
            }
        });
        // Any phase but CALL means a non-value wedge or a finished round, with no letter to call.
        if (game.phase != 2)
            return;
        int letter = 0;
        // Picks the first uncalled letter in the phrase; CALL means the round is not over, so one
        // is still hidden.
        while (game.called[letter] || game.phrase.indexOf('A' + letter) < 0)
            letter++;
        // Moves the row first, then the column, one key press at a time.
        while (game.cursorY * 7 + game.cursorX != letter) {
            if (game.cursorY != letter / 7)
                Phone.press(game.cursorY < letter / 7 ? Phone.DOWN : Phone.UP);
            else
                Phone.press(game.cursorX < letter % 7 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(game.called[letter]);
    }

    @Test
    public void a_quickGameIsPlayedToTheResults() throws Exception {
        Phone.choose(13, Phone.FIRE);
        Phone.choose(19, Phone.FIRE);
        Phone.press(Phone.RSK);
        waitForPlay();
        assertEquals(1, GameScreen.cellCount);
        // At most 60 turns, stopping as soon as play ends.
        for (int turns = 0; turns < 60 && Phone.state() == 5; turns++)
            playTurn();
        Phone.waitFor("the results", new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.state() == 6;
            }
        });
        assertTrue("banked", game.totals[0] > 0);
        assertEquals("saved game cleared", 0, game.saveData[8]);
        // Waits past the 600 ms the results need before a key is taken.
        Thread.sleep(700);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        assertEquals(3, Phone.state());
    }

    @Test
    public void b_computerContestantsPlayTheirTurns() throws Exception {
        Phone.choose(1, Phone.FIRE);
        Phone.choose(2, Phone.DOWN, Phone.FIRE);
        Phone.choose(19, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameScreen.selectedIndex);
        Phone.press(Phone.RSK);
        waitForPlay();
        assertEquals(3, GameScreen.cellCount);
        assertTrue(GameScreen.contestantSprites[1] != null && GameScreen.contestantSprites[2] != null);
        // Wedge 9 is LOSE A TURN, so after 1200 ms play passes to computer contestant 1.
        game.landOn(9); // LOSE A TURN
        Phone.waitFor("a computer's turn", new Phone.Check() {
            public boolean done() {
                return game.turn == 1;
            }
        });
        Phone.waitFor("a called letter", new Phone.Check() {
            public boolean done() {
                int n = 0;
                for (int i = 0; i < 26; i++)
                    n += game.called[i] ? 1 : 0;
                // Done once any letter is called or the turn moves on.
                return n > 0 || game.turn != 1;
            }
        });
    }

    @Test
    public void c_pauseResumesTheSameTurn() throws Exception {
        String phrase = game.phrase;
        Phone.choose(5, Phone.RSK);
        assertTrue(GameScreen.paused);
        Phone.press(Phone.RSK);
        waitForPlay();
        Phone.waitFor("play again", new Phone.Check() {
            public boolean done() {
                return !GameScreen.paused;
            }
        });
        assertSame(phrase, game.phrase);
        // Hiding the canvas must pause the game and open menu 5.
        game.hideNotify();
        Phone.waitForMenu(5);
        assertTrue("the phone hid the game", GameScreen.paused);
        Phone.press(Phone.RSK);
        waitForPlay();
    }

    @Test
    public void d_mainMenuKeepsTheGameForContinue() throws Exception {
        game.totals[1] = 1200;
        game.totals[0] = 700;
        Phone.choose(5, Phone.RSK);
        Phone.choose(0, Phone.DOWN, Phone.FIRE);
        // Continue must read the contestant count from saveData, which gives 3 again.
        GameScreen.cellCount = 1;
        Phone.choose(7, Phone.FIRE);
        Phone.press(Phone.LSK);
        waitForPlay();
        assertEquals(3, GameScreen.cellCount);
        assertEquals(1200, game.totals[1]);
        assertEquals(700, game.totals[0]);
        game.turn = 0;
        // A one-letter phrase makes calling A win the round at wedge 7 (100), reaching ROUND_WON
        // with the money banked only in memory; the pause must not store it, so totals[0] comes
        // back as 700.
        game.phrase = "A";
        game.shown = new boolean[]{false};
        game.called[0] = false;
        game.landOn(7);
        game.callLetter(0);
        assertEquals(5, game.phase);
        Phone.choose(5, Phone.RSK);
        Phone.choose(0, Phone.DOWN, Phone.FIRE);
        Phone.choose(7, Phone.FIRE);
        Phone.press(Phone.LSK);
        waitForPlay();
        assertEquals("a round won before the pause is played again, not banked twice", 700, game.totals[0]);
    }

    @Test
    public void e_exitSavesAndTheNextStartContinues() throws Exception {
        Phone.choose(5, Phone.RSK);
        // Exits the game, then a fresh boot must continue with the saved count, skill and totals.
        Phone.choose(12, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.LSK);
        game = Phone.bootToMainMenu();
        Phone.choose(7, Phone.FIRE);
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertEquals(3, GameScreen.cellCount);
        assertEquals(1, GameScreen.selectedIndex);
        assertEquals(1200, game.totals[1]);
        assertEquals(700, game.totals[0]);
        Phone.choose(5, Phone.RSK);
        Phone.choose(0, Phone.DOWN, Phone.FIRE);
    }

    @Test
    public void eb_fullGameHasThreeRoundsAfterTheLookEditor() throws Exception {
        Phone.choose(7, Phone.FIRE);
        Phone.choose(1, Phone.RSK);
        Phone.choose(13, Phone.FIRE);
        Phone.choose(22, Phone.DOWN, Phone.FIRE);
        Phone.choose(19, Phone.RSK);
        Phone.press(Phone.RSK);
        waitForPlay();
        assertEquals(2, GameScreen.subMode);
        assertEquals(1, GameScreen.cellCount);
        for (int round = 2; round <= 3; round++) {
            // Ending rounds directly moves the counter to 2 and 3, then the third call shows the
            // results.
            game.endRound();
            assertEquals(4, Phone.state());
            assertEquals(round, game.saveData[9]);
            waitForPlay();
        }
        game.endRound();
        assertEquals("results after three rounds", 6, Phone.state());
        Thread.sleep(700);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
    }

    @Test
    public void f_wedgesLettersAndBanking() throws Exception {
        game.phrase = "A BANANA";
        // Only the space starts shown; the phrase has four A's, one B and two N's.
        game.shown = new boolean[]{false, true, false, false, false, false, false, false};
        for (int i = 0; i < 26; i++)
            game.called[i] = false;
        game.turn = 0;
        game.roundMoney[0] = 300;
        // Wedges 3 (BANKRUPT), 9 (LOSE A TURN), 2 (900) and 7 (100).
        game.landOn(3);
        assertEquals("bankrupt", 0, game.roundMoney[0]);
        assertEquals(4, game.phase);
        game.roundMoney[0] = 300;
        game.landOn(9);
        assertEquals("lose a turn keeps the money", 300, game.roundMoney[0]);
        assertEquals(4, game.phase);
        game.landOn(2);
        assertEquals(2, game.phase);
        game.callLetter(0);
        assertEquals("four A at 900", 300 + 4 * 900, game.roundMoney[0]);
        assertEquals("spins again", 3, game.phase);
        // CALL is set back so a repeated A can be seen to leave both money and phase alone.
        game.phase = 2;
        game.callLetter(0);
        assertEquals("refused", 300 + 4 * 900, game.roundMoney[0]);
        assertEquals(2, game.phase);
        game.callLetter(25);
        assertEquals("miss passes the turn", 4, game.phase);
        int total = game.totals[0];
        game.landOn(7);
        game.callLetter(1);
        game.callLetter(13);
        assertEquals(5, game.phase);
        // 300 + 3600 before the miss, then at 100 one B and two N's; the N turns the last tile and
        // banks it all.
        assertEquals("banked", total + 300 + 4 * 900 + 100 + 2 * 100, game.totals[0]);
    }

    @Test
    public void g_computerSkillSetsTheChanceOfAGoodLetter() throws Exception {
        game.phrase = "ABC";
        for (int i = 0; i < 26; i++)
            game.called[i] = false;
        int[] expected = {33, 50, 75};
        for (int skill = 0; skill < 3; skill++) {
            GameScreen.selectedIndex = skill;
            int good = 0;
            for (int i = 0; i < 2000; i++)
                good += game.computerLetter() < 3 ? 1 : 0;
            // good / 20 turns a count out of 2000 into a percent, allowed 6 points off; letters 0
            // to 2 are the phrase's A, B and C.
            assertEquals("skill " + skill, expected[skill], good / 20, 6);
        }
        game.called[0] = game.called[1] = game.called[2] = true;
        GameScreen.selectedIndex = 2;
        // With A, B and C called, only letters outside the phrase remain, found by the second
        // pass.
        assertFalse("never a called letter", game.computerLetter() < 3);
    }
}
