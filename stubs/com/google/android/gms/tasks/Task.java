// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which needs Google Play
// services: a task that is already complete, with a result or an exception.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        // Returns the result even after a failure; the real Task throws RuntimeExecutionException
        // then.
        return result;
    }

    /**
     * The task is complete, so the listener hears of it at once.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
