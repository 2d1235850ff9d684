/*
 * Keeps the location row of the terms screen in step with the view model's location item. On each
 * non-null change it selects the cached wrapper view exactly when the item is agreed, then has the
 * view model recompute the all-agreed and confirm states.
 */
package com.zalrotix.seoulbus.login;

import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.zalrotix.seoulbus.ViewIds;

final class LocationAgreeObserver<T> implements Observer<TermsViewModel.AgreementItem> {

  LocationAgreeObserver(TermsViewModel viewModel, TermsAndConditionsActivity activity) {
    this.viewModel = viewModel;
    this.activity = activity;
  }

  @Override
  public final void onChanged(TermsViewModel.AgreementItem location) {
    if (location != null) {
      LinearLayout userLocationAgreeWrapper = (LinearLayout) activity.findCachedView(ViewIds.userLocationAgreeWrapper);
      // proceedWithAgreement reads this selected state, not the item, to decide the optional
      // agreement.
      userLocationAgreeWrapper.setSelected(location.isAgreed());
      viewModel.updateAllAgreed();
      viewModel.updateConfirm();
    }
  }

  private final TermsAndConditionsActivity activity;
  private final TermsViewModel viewModel;
} // end class LocationAgreeObserver
