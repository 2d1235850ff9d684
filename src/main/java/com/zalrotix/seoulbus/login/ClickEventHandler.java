/*
 * Routes each click event from the terms screen to an action. The all-agree, confirm, detail and
 * back events call methods on TermsAndConditionsActivity, while the three single-agreement events
 * flip the agreed flag of the matching item held by the view model. The activity wraps this
 * handler in an EventObserver on the view model's clickEvents, and Kotlin calls invoke, which
 * casts the argument and delegates to onClickEvent.
 */
package com.zalrotix.seoulbus.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ClickEventHandler extends Lambda implements Function1 {

  ClickEventHandler(TermsViewModel viewModel, TermsAndConditionsActivity activity) {
    super(1);
    this.viewModel = viewModel;
    this.activity = activity;
  }

  public final void onClickEvent(TermsViewModel.ClickEvent event) {
    switch (event) {
      case CLICK_ALL_AGREE:
        activity.toggleAllAgreements();
        break;
      case CLICK_SERVICE:
        // An item that is still null is skipped, so the click does nothing until onInitCreated has
        // set all three items.
        TermsViewModel.AgreementItem service = viewModel.service().getValue();
        if (service != null) {
          service.setAgreed(!service.isAgreed());
        }

        return;
      case CLICK_PRIVACY:
        TermsViewModel.AgreementItem privacy = viewModel.privacy().getValue();
        if (privacy != null) {
          privacy.setAgreed(!privacy.isAgreed());
        }

        break;
      case CLICK_LOCATION:
        TermsViewModel.AgreementItem location = viewModel.location().getValue();
        if (location != null) {
          location.setAgreed(!location.isAgreed());
        }

        return;
      case CLICK_CONFIRM:
        activity.proceedWithAgreement();
        break;
      case CLICK_SERVICE_MORE_DETAIL:
        activity.openServiceTerms();
        break;
      case CLICK_PRIVACY_MORE_DETAIL:
        activity.openPersonalInfoPolicy();
        break;
      case CLICK_LOCATION_MORE_DETAIL:
        activity.openLocationTerms();
        break;
      case CLICK_BACK:
        this.activity.onBackPressed();
        break;
    }

  }

  @Override
  public Object invoke(Object event) {
    // Any argument that is not a ClickEvent throws ClassCastException here; returning Unit
    // satisfies Function1.
    onClickEvent((TermsViewModel.ClickEvent) event);
    return Unit.INSTANCE;
  }

  private final TermsAndConditionsActivity activity;
  private final TermsViewModel viewModel;
} // end class ClickEventHandler
