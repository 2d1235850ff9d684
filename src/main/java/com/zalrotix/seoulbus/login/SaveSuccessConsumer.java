package com.zalrotix.seoulbus.login;

import com.zalrotix.seoulbus.common.Analytics;
import com.zalrotix.seoulbus.common.UserSession;

import d.a.i.d_2;

final class SaveSuccessConsumer<T> implements d_2<Boolean> {

  SaveSuccessConsumer(GuardianManager guardianManager, SaveAgreementRunnable saveRunnable) {
    this.guardianManager = guardianManager;
    this.saveRunnable = saveRunnable;
  }

  @Override
  public final void accept(Boolean success) {
    UserSession.getPrefs().setMandatoryTermsAgreed(this.saveRunnable.mandatoryAgreed);
    UserSession.getPrefs().setOptionalTermsAgreed(this.saveRunnable.optionalAgreed);
    Analytics.logEvent("KBE-Terms");
    GuardianManager.completeProcess$default(guardianManager, null, null, null, 7, null);
    saveRunnable.activity.finish();
  }

  private SaveAgreementRunnable saveRunnable;
  private final GuardianManager guardianManager;
} // end class SaveSuccessConsumer
