// Stand-in for Google Play services' Tasks: makes finished tasks, successful or failed.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("A failed task needs an exception");
        }
        return new Task<>(null, e);
    }
}
