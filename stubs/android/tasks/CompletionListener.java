// Stand-in for the push-token task's completion listener (imported by the app as tasks.CompletionListener).
package tasks;

public interface CompletionListener {
    void onComplete(AssetItem task);
}
