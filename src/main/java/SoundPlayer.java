import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// SoundPlayer — plays the MIDI sounds 2048 + slot, one at a time, from the game loop
public class SoundPlayer implements PlayerListener {

    /** The last sound has ended (or could not play). */
    boolean finished = true;
    /** The last slot queued. */
    int playingIndex = -1;

    private SpriteCanvas owner;
    private int slots;
    private int queued = -1;
    private Player player;
    private boolean closed;

    public SoundPlayer(SpriteCanvas owner, int slots) {
        this.owner = owner;
        this.slots = slots;
        owner.initAllState(false);
    }

    final void queueSlot(int slot) {
        if (slot >= 0 && slot < slots) {
            queued = slot;
            playingIndex = slot;
        }
    }

    /** Called each frame: starts what is queued. */
    final void run() {
        int slot = queued;
        if (slot < 0)
            return;
        queued = -1;
        if (closed || !canPlay())
            return;
        stopCurrent();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(owner.getRawData(2048 + slot)), "audio/midi");
            player.addPlayerListener(this);
            finished = false;
            player.start();
        } catch (Throwable t) {
            // no audio device: the sound counts as finished
            stopCurrent();
        }
    }

    final void stopCurrent() {
        Player p = player;
        player = null;
        finished = true;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    final void shutdown() {
        closed = true;
        stopCurrent();
    }

    final void setEnabled(boolean enabled) {
        owner.isSoundEnabled = enabled;
        owner.initAllState(true);
        if (!enabled)
            stopCurrent();
    }

    final boolean canPlay() {
        return owner.isSoundEnabled;
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)))
            finished = true;
    }
}
