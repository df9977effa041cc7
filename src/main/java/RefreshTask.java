/*
 * Timer task that cancels its own scheduling, then has the MIDlet open the selected file-list
 * entry.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private final start owner;

    RefreshTask(start owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.cancelRefresh();
        owner.openSelected();
    }
}
