/*
 * Keeps the privacy row in step with the view model's privacy item. On each non-null change it
 * selects the cached wrapper view when the item is agreed, then has the view model recompute the
 * all-agreed and confirm states.
 */
package com.zalrotix.seoulbus.login;

import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.zalrotix.seoulbus.ViewIds;

final class PrivacyAgreeObserver<T> implements Observer<TermsViewModel.AgreementItem> {

  PrivacyAgreeObserver(TermsViewModel viewModel, TermsAndConditionsActivity activity) {
    this.viewModel = viewModel;
    this.activity = activity;
  }

  @Override
  public final void onChanged(TermsViewModel.AgreementItem privacy) {
    if (privacy != null) {
      LinearLayout privacyAgreeWrapper = (LinearLayout) activity.findCachedView(ViewIds.privacyAgreeWrapper);
      // proceedWithAgreement requires this selected state for the mandatory agreement.
      privacyAgreeWrapper.setSelected(privacy.isAgreed());
      viewModel.updateAllAgreed();
      viewModel.updateConfirm();
    }
  }

  private final TermsAndConditionsActivity activity;
  private final TermsViewModel viewModel;
} // end class PrivacyAgreeObserver
