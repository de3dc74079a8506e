// Stand-in for Google Play services' Tasks API: factory for already-completed tasks. Not the real library.
package com.google.android.gms.tasks;

/** Makes tasks that are already complete. */
public final class Tasks {

    private Tasks() {
    }

    /** A task that completed successfully with {@code result}. */
    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }

            @Override
            public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
                // Calls the listener inline, while Play services posts it to the main thread.
                listener.onComplete(this);
                return this;
            }
        };
    }
}
