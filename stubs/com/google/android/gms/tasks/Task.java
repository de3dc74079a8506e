// Stand-in for Google Play services' Tasks API: the result of an asynchronous call. Not the real library.
package com.google.android.gms.tasks;

/**
 * The outcome of an operation, finished with a result. Make completed ones with
 * {@link Tasks#forResult}.
 */
public abstract class Task<TResult> {

    /** True if the operation finished without an exception. */
    public abstract boolean isSuccessful();

    /** The result of a successful task. */
    public abstract TResult getResult();

    /** Adds a listener called when the task completes (at once if it already has). */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
