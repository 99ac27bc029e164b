// Stand-in for the push-token task (imported by the app as tasks.AssetItem): with no push service the lookup has already failed.
package tasks;

public class AssetItem {

    public boolean isSuccessful() {
        return false;
    }

    public Object getResult() {
        return null;
    }

    /**
     * The task is already complete, so the listener runs at once.
     */
    public void addCompletionListener(CompletionListener listener) {
        listener.onComplete(this);
    }
}
