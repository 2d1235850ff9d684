/*
 * Works with EventWrapper: the first getContentIfNotHandled call marks the wrapper handled, so a
 * wrapper delivered again yields null and onEvent is skipped.
 */
package com.zalrotix.seoulbus.common;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Observes EventWrapper values and hands each value once to onEvent. */
public class EventObserver<T> implements Observer<EventWrapper<T>> {

  private final Function1<? super T, Unit> onEvent;

  public EventObserver(Function1<? super T, Unit> onEvent) {
    this.onEvent = onEvent;
  }

  @Override
  public void onChanged(EventWrapper<T> event) {
    // A null wrapper is ignored.
    if (event != null) {
      T content = event.getContentIfNotHandled();
      if (content != null) {
        onEvent.invoke(content);
      }
    }
  }
}
