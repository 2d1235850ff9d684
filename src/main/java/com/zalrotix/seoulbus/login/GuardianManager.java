package com.zalrotix.seoulbus.login;

import android.app.Activity;
import android.app.Dialog;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.http.task.FetchTermsTask;
import com.zalrotix.seoulbus.http.task.PostTermData;
import com.zalrotix.seoulbus.http.task.SubmitTermsTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.TermContainer;
import com.zalrotix.seoulbus.model.api.TermsMeta;
import com.zalrotix.seoulbus.model.api.TermsResult;
import com.zalrotix.seoulbus.model.api.UserTerms;

import java.util.ArrayList;
import java.util.List;

import callback.ArrivalCallback;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import util.JsonUtil;
import util.ResourceUtils;
import util.ToastUtils;

/**
 * The sign-up terms process of TermsAndConditionsActivity: the guardian's consent dialog of an
 * under-14 user (util.TermsProvider), the progress while the agreements are saved, and the save
 * itself on the server (the user's agreement to each terms meta, api/terms).
 */
public final class GuardianManager {

  public static final GuardianManager INSTANCE = new GuardianManager();

  /** The screen whose progress dialog is showing while the agreements are saved. */
  private BaseActivity progressOwner;
  /** The guardian's consent dialog while it is open. */
  private Dialog guardianDialog;

  private GuardianManager() {}

  /** Keeps the guardian's consent dialog, so that reset() closes it. */
  public void setGuardianDialog(Dialog dialog) {
    guardianDialog = dialog;
  }

  /**
   * Saves the agreements on the server: every mandatory term as mandatoryAgreed, the location term
   * as optionalAgreed (the other optional terms are not on this screen). true once the server took
   * them; an error carries the server's message.
   */
  public Single<Boolean> getService(final boolean mandatoryAgreed, final boolean optionalAgreed) {
    return Single.create(new SingleOnSubscribe<Boolean>() {
      @Override
      public void subscribe(final SingleEmitter<Boolean> emitter) {
        showProgress();
        final String authToken = UserSession.instance.getAuthToken();
        new FetchTermsTask(new ArrivalCallback() {
          @Override
          public void onSuccess(String body) {
            TermsResult terms = JsonUtil.fromJson(body, TermsResult.class);
            if (terms == null) {
              onFailure((ApiError) null);
              return;
            }
            TermContainer locationTerm = terms.getLocationTerm();
            List<PostTermData> agreements = new ArrayList<>();
            for (TermContainer term : terms.getContents()) {
              TermsMeta meta = term.getTermsMeta();
              if (meta == null) {
                continue;
              }
              boolean agreed;
              if (TermsMeta.TYPE_MANDATORY.equals(meta.getType())) {
                agreed = mandatoryAgreed;
              } else if (term == locationTerm) {
                agreed = optionalAgreed;
              } else {
                continue;
              }
              PostTermData agreement = new PostTermData();
              agreement.setTermsMetaId(meta.getId());
              agreement.setAgreeType(agreed ? UserTerms.AGREE_TYPE_AGREE : UserTerms.AGREE_TYPE_DISAGREE);
              agreements.add(agreement);
            }
            new SubmitTermsTask(new ArrivalCallback() {
              @Override
              public void onSuccess(String body) {
                emitter.onSuccess(true);
              }

              @Override
              public void onFailure(ApiError error) {
                emitter.onError(failure(error));
              }
            }, authToken, agreements).execute();
          }

          @Override
          public void onFailure(ApiError error) {
            emitter.onError(failure(error));
          }
        }, authToken).execute();
      }
    });
  }

  private static Exception failure(ApiError error) {
    String message = error != null ? error.getMessage() : null;
    if (message == null || message.isEmpty()) {
      message = ResourceUtils.getString(R.string.please_retry_later);
    }
    return new Exception(message);
  }

  private void showProgress() {
    Activity activity = GlobalApplication.getInstance().getCurrentActivity();
    if (activity instanceof BaseActivity) {
      progressOwner = (BaseActivity) activity;
      progressOwner.showProgressDialog(null);
    }
  }

  public void showError(String message) {
    ToastUtils.show(message);
  }

  /** Closes the progress of the save. */
  public void dismiss() {
    if (progressOwner != null) {
      progressOwner.dismissProgressDialog();
      progressOwner = null;
    }
  }

  /** Drops the process: the progress and the guardian's dialog close. */
  public void reset() {
    dismiss();
    if (guardianDialog != null && guardianDialog.isShowing()) {
      guardianDialog.dismiss();
    }
    guardianDialog = null;
  }

  /**
   * Ends the process after the agreements were saved: message (if any) is shown, the process is
   * reset unless resetProcess is false, then onCompleted (if any) runs.
   */
  public void completeProcess(String message, Function0<Unit> onCompleted, Boolean resetProcess) {
    if (message != null) {
      showError(message);
    }
    if (resetProcess == null || resetProcess) {
      reset();
    } else {
      dismiss();
    }
    if (onCompleted != null) {
      onCompleted.invoke();
    }
  }

  /** completeProcess with the defaults of the parameters whose bit is set in mask (1, 2, 4): none, none, true. */
  public static void completeProcess$default(GuardianManager manager, String message, Function0<Unit> onCompleted,
                                             Boolean resetProcess, int mask, DefaultConstructorMarker marker) {
    manager.completeProcess((mask & 1) != 0 ? null : message, (mask & 2) != 0 ? null : onCompleted,
        (mask & 4) != 0 ? Boolean.TRUE : resetProcess);
  }
}
