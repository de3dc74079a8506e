// Stand-in for Google Play services' Tasks API: listener for task completion. Not the real library.
package com.google.android.gms.tasks;

/** Called when a {@link Task} completes. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
