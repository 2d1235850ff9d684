/*
 * Stateless no-argument callback, shared through INSTANCE and passed to
 * TermsProvider.startGuardianProcess$default next to the cancel callback; invoking it only writes
 * a [GT] debug log line.
 */
package com.zalrotix.seoulbus.login;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GuardianErrorCallback extends Lambda implements Function0 {
  public static final GuardianErrorCallback INSTANCE = new GuardianErrorCallback();

  public final void logError() {
    Log.d("[GT]", "[GT] GuardianProcess Error");
  }
  @Override
  public final Object invoke() {
    this.logError();
    return Unit.INSTANCE;
  }
  GuardianErrorCallback() {
    super(0);
  }
} // end class GuardianErrorCallback
