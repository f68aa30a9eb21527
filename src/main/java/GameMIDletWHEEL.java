import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// GameMIDletWHEEL — the MIDlet: creates the game canvas and shows it
public class GameMIDletWHEEL extends MIDlet {

    /**
     * Set by the constructor to the running MIDlet.
     */
    static GameMIDletWHEEL instance;
    /** Language numbers this build ships: 1 English, 2 French. */
    int[] languages = {1, 2};
    static int languageCount = 2;
    private CastleGame game;

    public GameMIDletWHEEL() {
        instance = this;
    }

    protected void startApp() {
        // startApp also runs after a pause; the canvas is created only once and shown again.
        if (game == null)
            game = new CastleGame(this);
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
