package com.zalrotix.seoulbus.common;

/** A value posted through LiveData that is to be handled once (a click, not a state). */
public class EventWrapper<T> {

  private final T content;
  private boolean handled;

  public EventWrapper(T content) {
    this.content = content;
  }

  /** The value the first time; null after it was handled. */
  public T getContentIfNotHandled() {
    if (handled) {
      return null;
    }
    handled = true;
    return content;
  }
}
