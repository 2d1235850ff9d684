/*
 * Stateless no-argument callback, shared through INSTANCE and passed to
 * TermsProvider.startGuardianProcess$default with the success and error callbacks; invoking it
 * only writes a debug log line tagged [GT].
 */
package com.zalrotix.seoulbus.login;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GuardianCancelCallback extends Lambda implements Function0 {
  public static final GuardianCancelCallback INSTANCE = new GuardianCancelCallback();

  public final void logCancel() {
    Log.d("[GT]", "[GT] GuardianProcess cancel");
  }
  @Override
  public final Object invoke() {
    this.logCancel();
    return Unit.INSTANCE;
  }

  GuardianCancelCallback() {
    super(0);
  }
} // end class GuardianCancelCallback
