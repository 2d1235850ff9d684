/*
 * Shows a location-terms consent dialog over an otherwise empty activity and finishes the activity
 * once the user decides or cancels. onInitCreated reads the "signed_in" and
 * "accepted_location_terms" extras. Guests get a local approve or decline prompt that only updates
 * UserSession. For signed-in users, the app first fetches their terms; the server's agreed flag
 * then chooses an accept popup or a retract popup, whose confirm button posts AGREE or DISAGREE
 * through SubmitTermsTask. Every network callback moves to the UI thread before touching views or
 * finishing. The dialog field holds the dialog currently shown, so success handlers can dismiss
 * it.
 */
package com.zalrotix.seoulbus.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.WebViewActivity;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.http.task.FetchTermsTask;
import com.zalrotix.seoulbus.http.task.PostTermData;
import com.zalrotix.seoulbus.http.task.SubmitTermsTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.TermContainer;
import com.zalrotix.seoulbus.model.api.TermsResult;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.JsonUtil;
import util.ResourceUtils;
import util.ToastUtils;

import callback.ArrivalCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 사용자가 위치 서비스 이용약관 동의 여부를 결정할 기회를 제공합니다.
 */
public class LocationTermsPopupActivity extends BaseActivity {
  /**
   * Only one dialog is created per launch, so the success callbacks dismiss the popup whose button
   * sent the request.
   */
  private Dialog2 dialog = null;

  /**
   * Fetches the user's terms with the current access token. A transport error, an API error, an
   * unparsable body or a missing location term all end with the retry toast and finish. Otherwise
   * the term's agreed flag, policy URL and meta id choose and fill the popup.
   */
  private void requestTerms() {
    new FetchTermsTask(new ArrivalCallback() {
      @Override
      public void onError() {
        LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ToastUtils.showToast(R.string.please_retry_later);
            finishActivity();
          }
        });
      }

      @Override
      public void onApiError(ApiError apiError) {
        LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ToastUtils.showToast(R.string.please_retry_later);
            finishActivity();
          }
        });
      }

      @Override
      public void onSuccess(final String body) {
        LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TermsResult termsResult = null;

            // Any parse exception is swallowed and handled the same way as a null result.
            try {
              termsResult = JsonUtil.fromJson(body, TermsResult.class);
            } catch (Exception ignored) {
            }

            if (termsResult == null) {
              finishWithRetryError();
              return;
            }

            TermContainer locationTerm = termsResult.getLocationTerm();
            if (locationTerm == null) {
              finishWithRetryError();
              return;
            }

            boolean agreed = locationTerm.getAgreed();
            String policyUrl = locationTerm.getUrl();
            long policyMetaId = locationTerm.getTermsMeta().getId();

            showTermsPopup(agreed, policyUrl, policyMetaId);
          }
        });
      }
    }, UserSession.instance.getAccessToken()).execute();
  }

  private void finishWithRetryError() {
    ToastUtils.showToast(R.string.please_retry_later);
    finishActivity();
  }

  /**
   * Every close path in this class goes through this method, so the activity never plays a closing
   * transition.
   */
  private void finishActivity() {
    finish();
    // 닫힐 때 전환 애니메이션을 쓰지 않는다.
    overridePendingTransition(0, 0);
  }

  /**
   * Popup for a signed-in user who has not agreed. optionalWrap and acceptAllWrap act as two
   * checkboxes that are always kept in the same state. The submit button is enabled only while
   * they are selected. The policy link opens the URL in WebViewActivity without closing the
   * dialog.
   */
  private void showAcceptPopup(final String url, final Long termsMetaId) {
    Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(this);

    LayoutInflater inflater = LayoutInflater.from(GlobalApplication.getInstance());
    View popupView = inflater.inflate(R.layout.signed_in_user_accept_location_terms_popup, null);
    final ViewGroup optionalWrap = (ViewGroup) popupView.findViewById(R.id.optional_wrap_1);
    final ViewGroup acceptAllWrap = (ViewGroup) popupView.findViewById(R.id.accept_all_wrap);
    final ViewGroup acceptTerms = (ViewGroup) popupView.findViewById(R.id.accept_terms);
    View showLink1 = popupView.findViewById(R.id.show_optional_1);

    optionalWrap.setSelected(false);
    optionalWrap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips optionalWrap and copies its new state to acceptAllWrap and the submit button. For
        // example, the first tap selects both and enables submit, and a second tap clears both and
        // disables it.
        optionalWrap.setSelected(!optionalWrap.isSelected());

        if (optionalWrap.isSelected()) {
          acceptAllWrap.setSelected(true);

          acceptTerms.setEnabled(true);
        } else {
          acceptAllWrap.setSelected(false);

          acceptTerms.setEnabled(false);
        }
      }
    });
    acceptAllWrap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Decides using optionalWrap's state rather than its own, so tapping either view keeps
        // both views and the submit button in step.
        if (!optionalWrap.isSelected()) {
          optionalWrap.setSelected(true);
          acceptAllWrap.setSelected(true);

          acceptTerms.setEnabled(true);
        } else {
          optionalWrap.setSelected(false);
          acceptAllWrap.setSelected(false);

          acceptTerms.setEnabled(false);
        }
      }
    });
    showLink1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent startWebActivity = new Intent(LocationTermsPopupActivity.this, WebViewActivity.class);
        startWebActivity.putExtra("title", ResourceUtils.getString(R.string.location_service_plicy));
        startWebActivity.putExtra("url", url);
        startActivity(startWebActivity);
      }
    });

    builder.setView(popupView, true);
    builder.setTitle(R.string.signed_in_user_accept_location_terms_popup);
    // Cancelling the dialog finishes the activity without sending any decision.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        finishActivity();
      }
    });

    dialog = builder.create();

    // Starts with nothing selected and submit disabled, so a decision needs an explicit tap.
    acceptAllWrap.setSelected(false);

    acceptTerms.setEnabled(false);
    acceptTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Submit is enabled only while optionalWrap is selected, so from a tap this is true and
        // "AGREE" is sent. The "DISAGREE" branch covers the unselected state.
        final boolean allAccept = optionalWrap.isSelected() ? true : false;
        final List<PostTermData> posts = new ArrayList<>();
        final PostTermData locationPost = new PostTermData();

        if (allAccept) {
          locationPost.setAgreeType("AGREE");
        } else {
          locationPost.setAgreeType("DISAGREE");
        }
        locationPost.setTermsMetaId(termsMetaId);
        posts.add(locationPost);
        // On failure only a toast is shown and the dialog stays open, so the user can tap submit
        // again. On success the dialog is dismissed, the choice is stored in UserSession and the
        // activity finishes.
        new SubmitTermsTask(new ArrivalCallback() {
          @Override
          public void onError() {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ToastUtils.showToast(R.string.please_retry_later);
              }
            });
          }

          @Override
          public void onApiError(ApiError apiError) {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ToastUtils.showToast(R.string.please_retry_later);
              }
            });
          }

          @Override
          public void onSuccess(final String body) {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                dialog.dismiss();
                UserSession.instance.setLocationTermsAccepted(allAccept);
                // Skips finishing when the activity is already closing, for example after a cancel
                // while the request ran. Because this code is already on the UI thread, the inner
                // runOnUiThread runs its action immediately.
                if (!isFinishing()) {
                  runOnUiThread(() -> finish(LocationTermsPopupActivity.this));
                }
              }

              private void finish(LocationTermsPopupActivity activity) {
                activity.finishActivity();
              }
            });
          }
        }, UserSession.instance.getAccessToken(), posts).execute();
      }
    });

    dialog.show();
  }

  /**
   * Popup for a signed-in user who has already agreed. The confirm button starts disabled and is
   * enabled only while the retract toggle is selected. Confirming always posts "DISAGREE" for the
   * given terms meta id.
   */
  private void showDeclinePopup(final String url, final Long termsMetaId) {
    Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(this);

    LayoutInflater inflater = LayoutInflater.from(GlobalApplication.getInstance());
    View popupView = inflater.inflate(R.layout.signed_in_user_decline_location_terms_popup, null);
    final ViewGroup termRetract = (ViewGroup) popupView.findViewById(R.id.retract_terms);
    final ViewGroup retractionConfirm = (ViewGroup) popupView.findViewById(R.id.retraction_confirm);
    View showLocationTerms = popupView.findViewById(R.id.show_location_terms);

    termRetract.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap flips termRetract and sets the confirm button to the same state, so confirm can
        // only be pressed after retract is selected.
        boolean selected = !termRetract.isSelected();
        termRetract.setSelected(selected);
        retractionConfirm.setEnabled(selected);
      }
    });

    builder.setView(popupView, true);
    builder.setTitle(R.string.signed_in_user_decline_location_terms_popup);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        finishActivity();
      }
    });

    dialog = builder.create();

    showLocationTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent startWebActivity = new Intent(LocationTermsPopupActivity.this, WebViewActivity.class);
        startWebActivity.putExtra("title", ResourceUtils.getString(R.string.location_service_plicy));
        startWebActivity.putExtra("url", url);
        startActivity(startWebActivity);
      }
    });

    retractionConfirm.setEnabled(false);
    retractionConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final List<PostTermData> posts = new ArrayList<>();
        final PostTermData locationPost = new PostTermData();
        locationPost.setAgreeType("DISAGREE");
        locationPost.setTermsMetaId(termsMetaId);
        posts.add(locationPost);
        // Handles results the same way as the accept popup, except that success always records the
        // terms as not accepted.
        new SubmitTermsTask(new ArrivalCallback() {
          @Override
          public void onError() {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ToastUtils.showToast(R.string.please_retry_later);
              }
            });
          }

          @Override
          public void onApiError(ApiError apiError) {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ToastUtils.showToast(R.string.please_retry_later);
              }
            });
          }

          @Override
          public void onSuccess(final String body) {
            LocationTermsPopupActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                dialog.dismiss();
                UserSession.instance.setLocationTermsAccepted(false);
                if (!isFinishing()) {
                  runOnUiThread(() -> finish(LocationTermsPopupActivity.this));
                }
              }

              private void finish(LocationTermsPopupActivity activity) {
                activity.finishActivity();
              }
            });
          }
        }, UserSession.instance.getAccessToken(), posts).execute();
      }
    });

    dialog.show();
  }

  /**
   * An agreed flag of true leads to the retract popup, and false leads to the accept popup.
   */
  private void showTermsPopup(boolean locationDecision, String url, Long termsMetaId) {
    if (true == locationDecision) {
      showDeclinePopup(url, termsMetaId);
    } else {
      showAcceptPopup(url, termsMetaId);
    }
  }

  /**
   * Guest prompt that sends no request. Approve stores acceptance in UserSession; the negative
   * button and cancel both finish without changing it.
   */
  private void showApprovePrompt() {
    Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(this);
    builder.setAccentColor(R.color.red_02);
    builder.setButtonColor(R.color.red_02);
    builder.setMessageColor(R.color.gray_07);
    builder.setMessage(R.string.location_terms_accept_popup_message);

    builder.setPositiveButtonText(R.string.approve);
    builder.setPositiveClickListener(new Dialog2.DialogClickListener() {
      @Override
      public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
        UserSession.instance.setLocationTermsAccepted(true);
        finishActivity();
      }
    });

    builder.setNegativeButtonText(R.string.cancel);
    builder.setNegativeClickListener(new Dialog2.DialogClickListener() {
      @Override
      public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
        finishActivity();
      }
    });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        finishActivity();
      }
    });

    dialog = builder.build();
    dialog.show();
  }

  /**
   * For signed-in users, the server's agreed flag decides which popup appears, not the intent
   * extra.
   */
  private void showFirstPrompt(boolean signedInUser) {
    if (signedInUser) {
      requestTerms();
    } else {
      showApprovePrompt();
    }
  }

  /**
   * Guests who have already accepted get a local decline prompt, whose positive button stores
   * false. Signed-in users follow the same server path as in showFirstPrompt.
   */
  private void showDeclineChoice(boolean signedInUser) {
    if (signedInUser) {
      requestTerms();
    } else {
      Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(this);
      builder.setAccentColor(R.color.red_02);
      builder.setButtonColor(R.color.red_02);
      builder.setMessageColor(R.color.gray_07);
      builder.setMessage(R.string.location_terms_decline_popup_message);

      builder.setPositiveButtonText(R.string.decline);
      builder.setPositiveClickListener(new Dialog2.DialogClickListener() {
        @Override
        public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
          UserSession.instance.setLocationTermsAccepted(false);
          finishActivity();
        }
      });

      builder.setNegativeButtonText(R.string.cancel);
      builder.setNegativeClickListener(new Dialog2.DialogClickListener() {
        @Override
        public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
          finishActivity();
        }
      });

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          finishActivity();
        }
      });

      dialog = builder.build();
      dialog.show();
    }
  }

  @Override
  protected void preSetContentView() {

  }

  @Override
  protected void onInitCreated(Bundle savedInstanceState) {
    Intent startIntent = getIntent();
    // Without a start intent there is nothing to decide, so the activity closes at once.
    if (startIntent == null) {
      finishActivity();
      return;
    }

    // Both extras default to false, so an intent without them is treated as a guest who has not
    // accepted and gets the approve prompt.
    boolean signedInUser = startIntent.getBooleanExtra("signed_in", false);
    boolean currentlyAccepted = startIntent.getBooleanExtra("accepted_location_terms", false);
    if (!currentlyAccepted) {
      showFirstPrompt(signedInUser);
    } else {
      showDeclineChoice(signedInUser);
    }
  }

  /**
   * New intents are ignored, and the dialog chosen at creation stays on screen.
   */
  @Override
  protected void onNewIntentDelivered(Intent intent) {
  }

  @Override
  protected void registerView() {
  }

  @Override
  protected int getContentViewResource() {
    return R.layout.activity_dialog_proxy;
  }

  @Override
  protected boolean useBottomBanner() {
    return false;
  }

  @Override
  public String getScreenName() {
    return null;
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    // Returning true marks a long press of back as handled, so the superclass handling does not
    // run for it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }

    return super.onKeyLongPress(keyCode, event);
  }
}
