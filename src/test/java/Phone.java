/*
 * Boots the game MIDlet in headless MicroEmulator with file-backed records and drives it through
 * the canvas's key handlers. The first boot wipes the .microemulator folder under user.home and
 * snapshots every non-final static of the game classes. A later boot stops the old canvas thread
 * and restores that snapshot, so the new start sees fresh statics but the stored records. The
 * helpers read GameScreen's private state and menu fields through reflection and poll them with
 * fixed sleeps.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Phone — test helper: boots the real MIDlet headless in MicroEmulator (records in files under
// target/home, so that a restart finds them) and presses keys on its canvas.
public class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * Classes whose non-final statics are saved on the first boot and reset on each later boot.
     */
    static final Class[] GAME_CLASSES = {SpriteCanvas.class, BitmapFont.class, GameScreen.class, CastleGame.class};

    static CastleGame game;
    private static Map<Field, Object> initialStatics;

    /** Starts the MIDlet as a phone does; a second call restarts it on the same records. */
    static CastleGame boot() throws Exception {
        if (initialStatics == null) {
            deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
            initialStatics = new HashMap<Field, Object>();
            for (Class c : GAME_CLASSES)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        Object v = f.get(null);
                        // Object arrays are cloned, so later element writes do not change the
                        // snapshot; other values are kept as they are.
                        initialStatics.put(f, v instanceof Object[] ? ((Object[]) v).clone() : v);
                    }
        } else {
            Field exit = SpriteCanvas.class.getDeclaredField("threadExit");
            exit.setAccessible(true);
            // Stops the running canvas thread through its private flag, then gives it 300 ms to
            // end before the statics are reset under it.
            exit.set(game, Boolean.TRUE);
            Thread.sleep(300);
            for (Map.Entry<Field, Object> e : initialStatics.entrySet())
                e.getKey().set(null, e.getValue() instanceof Object[] ? ((Object[]) e.getValue()).clone() : e.getValue());
        }
        // Clears the old instance so the poll below waits for the new MIDlet, not the stopped one.
        GameMIDletWHEEL.instance = null;
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/wheel.jad", "GameMIDletWHEEL"});
        // Polls up to 200 times at 50 ms, about 10 seconds, for the new MIDlet's display to show
        // the game canvas.
        for (int i = 0; i < 200 && !(GameMIDletWHEEL.instance != null
                && Display.getDisplay(GameMIDletWHEEL.instance).getCurrent() instanceof CastleGame); i++)
            Thread.sleep(50);
        game = (CastleGame) Display.getDisplay(GameMIDletWHEEL.instance).getCurrent();
        waitFor("the menus", new Check() {
            public boolean done() throws Exception {
                // Boot counts as done once screenState is 7 or 3.
                return state() == 7 || state() == 3;
            }
        });
        Thread.sleep(300);
        return game;
    }

    /** Boots and plays the start: English (the first time), sound off, to the main menu. */
    static CastleGame bootToMainMenu() throws Exception {
        boot();
        // A negative language means none has been chosen yet, so FIRE takes the first entry; after
        // a restart that keeps a language, this step is skipped.
        if (GameScreen.language < 0)
            press(FIRE);
        waitForMenu(16);
        // RSK declines the sound prompt, menu 16, and leads to the main menu, 0.
        choose(0, RSK);
        return game;
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 200 checks at 25 ms, about 5 seconds, with an AssertionError naming what
        // was awaited.
        for (int i = 0; i < 200; i++) {
            if (check.done())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void waitForMenu(final int menu) throws Exception {
        waitFor("menu " + menu, new Check() {
            public boolean done() throws Exception {
                return menu() == menu;
            }
        });
        // Waits a further 250 ms after the menu id matches, giving the game time to settle.
        Thread.sleep(250);
    }

    static void press(int key) throws Exception {
        // The sleeps between press, release and the next key leave the game thread time to handle
        // each event.
        game.keyPressed(key);
        Thread.sleep(60);
        game.keyReleased(key);
        Thread.sleep(200);
    }

    /** Presses keys, then waits for the menu to open. */
    static void choose(int menu, int... keys) throws Exception {
        for (int key : keys)
            press(key);
        // Waits for the menu id even when no keys are given, which is how callers confirm a menu
        // they are already on.
        waitForMenu(menu);
    }

    static int state() throws Exception {
        return staticInt("screenState");
    }

    static int menu() throws Exception {
        return staticInt("currentMenu");
    }

    static int staticInt(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void deleteAll(File f) {
        // listFiles returns null for a plain file or a missing path, so only folders recurse
        // before the path itself is deleted.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }
}
