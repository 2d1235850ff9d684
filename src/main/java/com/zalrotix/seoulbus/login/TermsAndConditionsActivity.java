/*
 * Shows the terms-and-conditions screen and turns the user's choices into a saved agreement.
 * onInitCreated binds the layout, creates the TermsViewModel and its observers, then fills the
 * service, privacy and location items. The observers mirror each item onto the selected state of a
 * wrapper view, and clicks travel through the view model's clickEvents into ClickEventHandler,
 * which calls back into this class. Confirming requires both mandatory rows to be selected. Users
 * flagged as under 14 first go through a guardian process; all others save at once through
 * SaveAgreementRunnable.
 */
package com.zalrotix.seoulbus.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import api.ApiUrls;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.ViewIds;
import com.zalrotix.seoulbus.common.WebViewActivity;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.EventWrapper;
import com.zalrotix.seoulbus.common.EventObserver;
import com.zalrotix.seoulbus.databinding.TermsBinding;
import com.zalrotix.seoulbus.util.TermsProvider;
import util.DialogHelper;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class TermsAndConditionsActivity extends BaseActivity {

  public static final Companion Companion = new Companion(null);

  private TermsBinding binding;
  private TermsViewModel viewModel;
  /**
   * Read once from the "bundle_under_14" extra; a missing intent or extra yields false.
   */
  private Boolean isUnder14;

  @Override
  protected int getContentViewResource() {
    return R.layout.activity_terms_and_conditions;
  }

  @Override
  protected void onNewIntentDelivered(Intent intent) { }

  @Override
  protected boolean useBottomBanner() {
    return false;
  }

  @Nullable
  @Override
  public String getScreenName() {
    return null;
  }

  @Override
  protected void onInitCreated(Bundle savedInstanceState) {
    binding = DataBindingUtil.bind(mContentRootView);
    if (binding != null) {
      binding.setLifecycleOwner(this);
    }
    // Must run before setViewModel below, because observeViewModel is what creates viewModel;
    // reversing the order would hand the layout null.
    observeViewModel();
    if (binding != null) {
      binding.setActivity(this);
    }
    if (binding != null) {
      binding.setViewModel(viewModel);
    }
    Intent intent = getIntent();
    isUnder14 = intent != null ? intent.getBooleanExtra("bundle_under_14", false) : false;
    Log.d("[GT]", "[GT] Under14: " + isUnder14);
    // Each item is set on its LiveData and then added to agreementItems in the order service,
    // privacy, location, so toggleAllAgreements reaches all three. In Kotlin's $default convention
    // the mask 16 sets bit 4, so the fifth argument, passed as null, takes its default value.
    viewModel.service().setValue(viewModel.new AgreementItem(
        getString(R.string.accept_mandatory_terms_and_conditions_1), false, null, true, null, 16, null));
    viewModel.agreementItems().add(viewModel.service().getValue());
    viewModel.privacy().setValue(viewModel.new AgreementItem(
        getString(R.string.accept_mandatory_terms_and_conditions_2), false,
        getString(R.string.use_kakao_account_message), true, null, 16, null));
    viewModel.agreementItems().add(viewModel.privacy().getValue());
    viewModel.location().setValue(viewModel.new AgreementItem(
        getString(R.string.accept_optional_terms_and_conditions), false,
        getString(R.string.use_location_information_message), false, null, 16, null));
    viewModel.agreementItems().add(viewModel.location().getValue());
    setDefaultToolbarTitle(getString(R.string.accept_terms_and_conditions_title));
  }

  @Override
  protected void registerView() {
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    // Returns true for a long press on back, which consumes it; other keys go to the superclass.
    return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyLongPress(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // Clears the shared GuardianManager state before the screen closes. This covers both the
    // system back key and the toolbar button, which reaches this method through ClickEventHandler.
    GuardianManager.INSTANCE.reset();
    super.onBackPressed();
  }

  @Override
  protected void preSetContentView() {
  }

  @Override
  protected void setDefaultToolbar() {
    View toolbar = findCachedView(ViewIds.defaultToolbar);
    if (toolbar != null) {
      mDefaultToolbar = (ViewGroup) toolbar;
      ((ImageView) findCachedView(ViewIds.defaultToolbar).findViewById(ViewIds.back_button)).setOnClickListener(v -> {
        if (viewModel != null) {
          viewModel.clickEvents().setValue(new EventWrapper<>(TermsViewModel.ClickEvent.CLICK_BACK));
        }
      });
    }
  }

  //***********************************************************************************************
  // Privates
  //***********************************************************************************************

  /** Creates the view model and observes its state */
  private void observeViewModel() {
    // A ViewModelProvider scoped to this activity returns the same instance across configuration
    // changes.
    viewModel = new ViewModelProvider(this).get(TermsViewModel.class);

    // Each observer is tied to this activity's lifecycle and ignores null values; this one only
    // mirrors allAgreed onto the all-agree wrapper.
    viewModel.allAgreed().observe(this, allAgreed -> {
      if (allAgreed != null) {
        LinearLayout allAgreeWrapper = (LinearLayout) findCachedView(ViewIds.allAgreeWrapper);
        allAgreeWrapper.setSelected(allAgreed);
      }
    });

    viewModel.service().observe(this, new ServiceAgreeObserver<>(viewModel, this));

    viewModel.privacy().observe(this, new PrivacyAgreeObserver<>(viewModel, this));

    viewModel.location().observe(this, new LocationAgreeObserver<>(viewModel, this));

    viewModel.confirm().observe(this, confirm -> {
      if (confirm != null) {
        LinearLayout confirmWrapper = (LinearLayout) findCachedView(ViewIds.confirmWrapper);
        confirmWrapper.setSelected(confirm);
      }
    });

    // EventObserver hands each dispatched ClickEvent to ClickEventHandler, which performs the
    // action.
    viewModel.clickEvents().observe(this, new EventObserver<>(new ClickEventHandler(viewModel, this)));

  }

  /**
   * Runs on CLICK_CONFIRM. It decides from the wrappers' selected states rather than the items, so
   * it depends on the observers having mirrored them.
   */
  void proceedWithAgreement() {
    LinearLayout serviceAgreeWrapper = (LinearLayout) findCachedView(ViewIds.serviceAgreeWrapper);
    boolean mandatoryAgreed = serviceAgreeWrapper.isSelected();
    LinearLayout privacyAgreeWrapper = (LinearLayout) findCachedView(ViewIds.privacyAgreeWrapper);
    mandatoryAgreed = mandatoryAgreed && privacyAgreeWrapper.isSelected();

    if (!mandatoryAgreed) { // We don't proceed if any mandatory term is not agreed.
      return;
    }

    LinearLayout userLocationAgreeWrapper = (LinearLayout) findCachedView(ViewIds.userLocationAgreeWrapper);
    boolean optionalAgreed = userLocationAgreeWrapper.isSelected();

    // The mandatory term is always included, and the optional term only when the location row is
    // selected. For example, service and privacy selected with location unselected give a
    // one-element list.
    List selectedTerms = new ArrayList<>();
    selectedTerms.add(TermsProvider.INSTANCE.getMandatoryTerm());
    if (optionalAgreed) {
      selectedTerms.add(TermsProvider.INSTANCE.getOptionalTerm());
    }

    // Built before the branch so that both the guardian path and the direct path save the same
    // flags; mandatoryAgreed is always true at this point.
    Runnable saveRunnable = new SaveAgreementRunnable(this, mandatoryAgreed, optionalAgreed);

    // Boolean.TRUE.equals also yields false when isUnder14 is null.
    if (Boolean.TRUE.equals(isUnder14)) {
      // Guardian-process
      boolean finalMandatoryAgreed = mandatoryAgreed;
      // finalMandatoryAgreed copies mandatoryAgreed because that variable is reassigned and cannot
      // be captured by the lambda. The guardian process starts only after the user confirms this
      // alert; its success callback logs and runs saveRunnable, while the error and cancel
      // callbacks only log.
      DialogHelper.buildAlert(0, R.string.need_to_guardian_process_msg, R.string.confirm,
          (dialog, which) -> {
            class GuardianSuccessCallback extends Lambda implements Function0 {
              public final void onSuccess() {
                Log.d("[GT]", "[GT] GuardianProcess Success, mandatory: " + finalMandatoryAgreed + ", option: " + optionalAgreed);
                saveRunnable.run();
              }
              @Override
              public Object invoke() {
                onSuccess();
                return Unit.INSTANCE;
              }
              GuardianSuccessCallback() {
                super(0);
              }
            } // end class GuardianSuccessCallback
            GuardianSuccessCallback guardianSuccessCallback = new GuardianSuccessCallback();
            // Mask 4 sets bit 2, so the third argument, passed as null, takes its default value.
            TermsProvider.startGuardianProcess$default(this, selectedTerms, null,
                guardianSuccessCallback, GuardianErrorCallback.INSTANCE, GuardianCancelCallback.INSTANCE, 4, null);
          }).show();
    } else {
      // Users who are not under 14 save immediately, with no dialog.
      saveRunnable.run();
    }

  }

  /**
   * Only a language of exactly "ko" gets the Korean policy URL; any other value, including null,
   * keeps the English one.
   */
  void openPersonalInfoPolicy() {
    final String currentLanguage = GlobalApplication.getLanguage();

    String url_personalInfo = Uri.parse(ApiUrls.PERSONAL_INFO_EN_URL).toString();
    if (TextUtils.equals(currentLanguage, "ko")) {
      url_personalInfo = Uri.parse(ApiUrls.PERSONAL_INFO_KO_URL).toString();
    }
    Intent webViewIntent = new Intent(this, WebViewActivity.class);
    webViewIntent.putExtra("title", ResourceUtils.getString(R.string.personal_info_policy_title));
    webViewIntent.putExtra("url", url_personalInfo);
    this.startActivity(webViewIntent);
  }

  void openServiceTerms() {
    final String currentLanguage = GlobalApplication.getLanguage();
    Uri kakaoUrl = Uri.parse(ApiUrls.TERMS_URL);
    // The lang query parameter is "ko" for Korean and "en" for every other language, including
    // null.
    String lang = !TextUtils.equals(currentLanguage, "ko") ? "en" : "ko";
    String url_serviceTerm = kakaoUrl.buildUpon().appendQueryParameter("lang", lang).build().toString();
    Intent webViewIntent = new Intent(this, WebViewActivity.class);
    webViewIntent.putExtra("title", ResourceUtils.getString(R.string.service_term_title));
    webViewIntent.putExtra("url", url_serviceTerm);
    this.startActivity(webViewIntent);
  }

  /**
   * Reads allAgreed, has viewModel.toggle derive the new value, stores it and applies it to every
   * item in agreementItems. If either the current value or the new value is null, nothing changes.
   */
  void toggleAllAgreements () {
    Boolean allAgreed = viewModel.allAgreed().getValue();
    if (allAgreed == null) return;
    Boolean newValue = viewModel.toggle(allAgreed);
    if (newValue == null) return;
    viewModel.allAgreed().setValue(newValue);
    List<TermsViewModel.AgreementItem> agreements = viewModel.agreementItems();
    Iterator<TermsViewModel.AgreementItem> agreementsIterator = agreements.iterator();
    while (agreementsIterator.hasNext()) {
      TermsViewModel.AgreementItem item = agreementsIterator.next();
      item.setAgreed(newValue);
    }
  }

  void openLocationTerms() {
    final String currentLanguage = GlobalApplication.getLanguage();
    Uri kakaoUrl = Uri.parse(ApiUrls.LOCATION_TERMS_URL);
    // Follows the same language rule as openServiceTerms, with the branches in reverse order.
    String lang = TextUtils.equals(currentLanguage, "ko") ? "ko" : "en";
    String url_userLocationTerm = kakaoUrl.buildUpon().appendQueryParameter("lang", lang).build().toString();
    Intent webViewIntent = new Intent(this, WebViewActivity.class);
    webViewIntent.putExtra("title", ResourceUtils.getString(R.string.location_service_plicy));
    webViewIntent.putExtra("url", url_userLocationTerm);
    this.startActivity(webViewIntent);
  }

  @NonNull
  public final CharSequence buildUnderlinedShowText() {
    // The underline span covers the whole string, from index 0 to its length.
    SpannableString content = new SpannableString(getString(R.string.show));
    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    return content;
  }

  /**
   * Wraps the event so EventObserver can deliver it; a null event is ignored.
   */
  public final void dispatchClickEvent(TermsViewModel.ClickEvent clickEvent) {
    if (clickEvent != null) {
      viewModel.clickEvents().setValue(new EventWrapper<>(clickEvent));
    }
  }

  private HashMap viewCache;

  /**
   * Looks up each view by id once and returns the cached view afterwards. A null result is stored
   * as well, but a cached null falls through to findViewById again, so a missing view is searched
   * for on every call.
   */
  public View findCachedView(int id) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View) viewCache.get(id);
    if (view == null) {
      final View foundView = findViewById(id);
      viewCache.put(id, foundView);
      view = foundView;
    }
    return view;
  }

  /**
   * Holds no members; the marker constructor only delegates to the private one.
   */
  public static final class Companion {
    private Companion() {}

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
