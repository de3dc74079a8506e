// Stand-in for Google Play services' Tasks API: the result of an asynchronous call. Not the real library.
package com.google.android.gms.tasks;

/**
 * The outcome of an operation that is either still running or finished with a result or an
 * exception. Make completed ones with {@link Tasks#forResult} and {@link Tasks#forException}.
 */
public abstract class Task<TResult> {

    /** True once the operation has finished, successfully or not. */
    public abstract boolean isComplete();

    /** True if the operation finished without an exception. */
    public abstract boolean isSuccessful();

    /**
     * The result of a successful task.
     *
     * @throws IllegalStateException if the task is not complete or has failed
     */
    public abstract TResult getResult();

    /** The exception of a failed task, or null. */
    public abstract Exception getException();

    /** Adds a listener called when the task completes (at once if it already has). */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
