/*
 * On a successful save, stores both flags from the originating SaveAgreementRunnable in the user
 * preferences and logs an analytics event. It then completes the guardian process and finishes the
 * activity. The Boolean value itself is never checked, so every emitted value takes this path.
 */
package com.zalrotix.seoulbus.login;

import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.UserSession;

import io.reactivex.functions.Consumer;

final class SaveSuccessConsumer<T> implements Consumer<Boolean> {

  SaveSuccessConsumer(GuardianManager guardianManager, SaveAgreementRunnable saveRunnable) {
    this.guardianManager = guardianManager;
    this.saveRunnable = saveRunnable;
  }

  @Override
  public final void accept(Boolean success) {
    UserSession.getPrefs().setMandatoryTermsAgreed(this.saveRunnable.mandatoryAgreed);
    UserSession.getPrefs().setOptionalTermsAgreed(this.saveRunnable.optionalAgreed);
    AnalyticsLogger.logEvent("KBE-Terms");
    // In Kotlin's $default convention the mask 7 sets bits 0 to 2, so all three null arguments
    // take their parameters' default values.
    GuardianManager.completeProcess$default(guardianManager, null, null, null, 7, null);
    saveRunnable.activity.finish();
  }

  private SaveAgreementRunnable saveRunnable;
  private final GuardianManager guardianManager;
} // end class SaveSuccessConsumer
