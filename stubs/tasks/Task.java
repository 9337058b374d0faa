/*
 * Stand-in for the task of Google Play services that FirebaseRemoteConfig (see stubs/) hands back:
 * a finished result, successful or not, and its completion listener.
 */
package tasks;

import android.app.Activity;

public class Task {

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The task is already finished, so the listener runs at once, on the caller's thread. */
    public Task addOnCompleteListener(Activity activity, OnCompleteListener listener) {
        listener.onComplete(this);
        return this;
    }
}
