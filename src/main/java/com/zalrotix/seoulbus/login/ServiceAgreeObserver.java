/*
 * Keeps the service row in step with the view model's service item. On each non-null change it
 * selects the cached wrapper view when the item is agreed, then has the view model recompute the
 * all-agreed and confirm states.
 */
package com.zalrotix.seoulbus.login;

import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.zalrotix.seoulbus.ViewIds;

final class ServiceAgreeObserver<T> implements Observer<TermsViewModel.AgreementItem> {

  ServiceAgreeObserver(TermsViewModel viewModel, TermsAndConditionsActivity activity) {
    this.viewModel = viewModel;
    this.activity = activity;
  }

  @Override
  public final void onChanged(TermsViewModel.AgreementItem service) {
    if (service != null) {
      LinearLayout serviceAgreeWrapper = (LinearLayout) activity.findCachedView(ViewIds.serviceAgreeWrapper);
      // proceedWithAgreement requires this selected state for the mandatory agreement.
      serviceAgreeWrapper.setSelected(service.isAgreed());
      viewModel.updateAllAgreed();
      viewModel.updateConfirm();
    }
  }

  private final TermsAndConditionsActivity activity;
  private final TermsViewModel viewModel;
} // end class ServiceAgreeObserver
