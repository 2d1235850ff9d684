package com.zalrotix.seoulbus.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.login.GuardianManager;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.GuardianValidation;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import dialog.Dialog2;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import util.DialogHelper;
import util.JsonUtil;
import util.ResourceUtils;

/**
 * The terms of the older sign-up screen (login/TermsAndConditionsActivity) and the guardian's consent
 * for an under-14 user: the guardian gives a birthday, and the server tells whether it is an adult's.
 */
public final class TermsProvider {

  public static final TermsProvider INSTANCE = new TermsProvider();

  private TermsProvider() {}

  /** The mandatory terms, by name. */
  public String getMandatoryTerm() {
    return ResourceUtils.getString(R.string.service_term_title) + ", "
        + ResourceUtils.getString(R.string.personal_info_policy_title);
  }

  /** The optional term (location), by name. */
  public String getOptionalTerm() {
    return ResourceUtils.getString(R.string.location_service_plicy);
  }

  /**
   * Asks the guardian to consent to terms with a birthday (yyyyMMdd, birthday filled in). onSuccess
   * runs when the server takes it for an adult's, onError when not or when it cannot answer,
   * onCancel when the dialog closes without an answer.
   */
  public static void startGuardianProcess(Activity activity, List terms, String birthday,
                                          final Function0<Unit> onSuccess, final Function0<Unit> onError,
                                          final Function0<Unit> onCancel) {
    final boolean[] answered = {false};
    Dialog2 dialog = DialogHelper.createInputDialog(
        activity.getString(R.string.guardian_consent_title, TextUtils.join(", ", terms)), birthday,
        new DialogHelper.InputCallback() {
          @Override
          public boolean validate(String text) {
            return text != null && text.matches("\\d{8}");
          }

          @Override
          public void apply(final String text) {
            answered[0] = true;
            new HttpTask(new ArrivalCallback() {
              @Override
              public void onSuccess(String body) {
                GuardianValidation validation = JsonUtil.fromJson(body, GuardianValidation.class);
                if (validation != null && validation.isValidGuardian()) {
                  onSuccess.invoke();
                } else {
                  onError.invoke();
                }
              }

              @Override
              public void onFailure(ApiError error) {
                onError.invoke();
              }
            }) {
              @Override
              protected String buildUrl() {
                return url(ApiUrls.GUARDIAN_VALIDATION, "birthday", text);
              }
            }.execute();
          }
        });
    if (dialog == null) {
      return;
    }
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        if (!answered[0]) {
          onCancel.invoke();
        }
      }
    });
    GuardianManager.INSTANCE.setGuardianDialog(dialog);
    dialog.show();
  }

  /** startGuardianProcess with the birthday left empty when bit 4 of mask is set. */
  public static void startGuardianProcess$default(Activity activity, List terms, String birthday,
                                                  Function0 onSuccess, Function0 onError, Function0 onCancel,
                                                  int mask, DefaultConstructorMarker marker) {
    startGuardianProcess(activity, terms, (mask & 4) != 0 ? null : birthday, onSuccess, onError, onCancel);
  }
}
