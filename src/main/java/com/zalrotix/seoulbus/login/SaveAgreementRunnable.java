/*
 * Saves the user's terms choice. run asks GuardianManager.INSTANCE for a service call carrying the
 * mandatory and optional flags and subscribes success and error consumers to it. The fields are
 * package-visible so that SaveSuccessConsumer can read the flags and the activity after the call
 * succeeds.
 */
package com.zalrotix.seoulbus.login;

final class SaveAgreementRunnable implements Runnable {
  @Override
  public final void run() {
    final GuardianManager guardianManager = GuardianManager.INSTANCE;
    guardianManager.getService(mandatoryAgreed, optionalAgreed).subscribe(new SaveSuccessConsumer<>(guardianManager, this), new SaveErrorConsumer<>(guardianManager));
  }

  SaveAgreementRunnable(TermsAndConditionsActivity activity, boolean mandatoryAgreed, boolean optionalAgreed) {
    this.activity = activity;
    this.mandatoryAgreed = mandatoryAgreed;
    this.optionalAgreed = optionalAgreed;
  }

  final boolean mandatoryAgreed;
  final boolean optionalAgreed;
  final TermsAndConditionsActivity activity;
} // end class SaveAgreementRunnable
