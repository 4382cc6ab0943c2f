package com.dravoro.apiomniapps.common.viewModels;

/**
 * Wraps a value posted through LiveData that must be consumed only once (navigation, alerts).
 * Written in Java so that Kotlin callers can read it both as
 * {@code event.getContentIfNotHandledOrReturnNull()} and as {@code event.contentIfNotHandledOrReturnNull}.
 */
public class Event<T> {

    private final T content;
    /**
     * This flag is not synchronized. LiveData observers read it on the main thread.
     */
    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    /** Returns the content the first time and null every later time. */
    public T getContentIfNotHandledOrReturnNull() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }

    /** Returns the content even if it has already been handled. */
    public T peekContent() {
        // Leaves hasBeenHandled unchanged.
        return content;
    }
}
