// Stand-in for Play services' Task: a task that has already completed with its result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Called at once, before returning; the library posts to the main thread.
        listener.onComplete(this);
        return this;
    }
}
