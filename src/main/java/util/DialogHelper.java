/*
 * Builds the app's dialogs on GlobalApplication's current activity, skipping one that is
 * finishing, and styles every builder with the same message, button and accent colours. Alerts and
 * confirmations are layered: the confirm variants build on buildAlert, which builds on builder, so
 * a null builder passes straight up to the caller. The input and guide dialogs come back built but
 * not shown. The notification and location prompts show themselves and report their outcome
 * through a Consumer, and the location flow also records in AppPreferences whether a permission
 * request went out.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Consumer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;

import dialog.Dialog2;
import prefs.AppPreferences;

/**
 * Ready-made dialogs on the activity in front: alerts, confirmations, a number/text input, the
 * get-off voice guide and the notification and location permission prompts. The builders come
 * back null when no activity is in front.
 */
public final class DialogHelper {

    /** Checks and takes the text of an input dialog; confirm is enabled only for valid text. */
    public interface InputCallback {
        /**
         * Called on each change to the input to enable the confirm button, and again with the
         * final text when confirm is pressed.
         */
        boolean validate(String text);

        /**
         * Receives only text that validate accepted.
         */
        void apply(String text);
    }

    private DialogHelper() {}

    private static Activity activity() {
        Activity activity = GlobalApplication.getInstance().getCurrentActivity();
        // A finishing activity counts as none, so no dialog is built on a screen that is closing.
        return activity == null || activity.isFinishing() ? null : activity;
    }

    private static Dialog2.DialogBuilder builder() {
        Activity activity = activity();
        if (activity == null) {
            return null;
        }
        Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(activity);
        builder.setMessageColor(R.color.gray_07);
        builder.setButtonColor(R.color.red_02);
        builder.setAccentColor(R.color.red_02);
        return builder;
    }

    /** An alert with one button; title 0 means none. */
    public static Dialog2.DialogBuilder buildAlert(int titleRes, int messageRes, int positiveRes,
                                                  Dialog2.DialogClickListener onPositive) {
        Dialog2.DialogBuilder builder = builder();
        if (builder != null) {
            // Resource id 0 skips the title, while the message and button ids are used as given.
            if (titleRes != 0) builder.setTitle(titleRes);
            builder.setMessage(messageRes);
            builder.setPositiveText(positiveRes);
            builder.onPositive(onPositive);
        }
        return builder;
    }

    public static Dialog2.DialogBuilder buildAlert(String title, String message, String positive,
                                                  MaterialDialog.SingleButtonCallback onPositive) {
        Dialog2.DialogBuilder builder = builder();
        if (builder != null) {
            // A null or empty title string leaves the dialog untitled.
            if (title != null && !title.isEmpty()) builder.title(title);
            builder.content(message);
            builder.positiveText(positive);
            builder.onPositive(onPositive);
        }
        return builder;
    }

    public static Dialog2.DialogBuilder buildAlert(String title, String message, String positive,
                                                  Dialog2.DialogClickListener onPositive) {
        // The cast picks the SingleButtonCallback overload with null; the Dialog2 listener is then
        // set on the resulting builder.
        Dialog2.DialogBuilder builder = buildAlert(title, message, positive, (MaterialDialog.SingleButtonCallback) null);
        if (builder != null) {
            builder.onPositive(onPositive);
        }
        return builder;
    }

    /** A question with two buttons; title 0 means none. */
    public static Dialog2.DialogBuilder createConfirmDialog(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                           Dialog2.DialogClickListener onPositive,
                                                           Dialog2.DialogClickListener onNegative,
                                                           DialogInterface.OnCancelListener onCancel) {
        // The two-button dialog is the one-button alert plus a negative button and a cancel
        // listener, and any of the three handlers may be null.
        Dialog2.DialogBuilder builder = buildAlert(titleRes, messageRes, positiveRes, onPositive);
        if (builder != null) {
            builder.setNegativeText(negativeRes);
            builder.onNegative(onNegative);
            builder.setOnCancelListener(onCancel);
        }
        return builder;
    }

    public static Dialog2.DialogBuilder confirm(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                               Dialog2.DialogClickListener onPositive,
                                               Dialog2.DialogClickListener onNegative,
                                               DialogInterface.OnCancelListener onCancel) {
        return createConfirmDialog(titleRes, messageRes, positiveRes, negativeRes, onPositive, onNegative, onCancel);
    }

    public static Dialog2.DialogBuilder buildConfirm(int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                    Dialog2.DialogClickListener onPositive) {
        // Passes null for the negative and cancel handlers, so only the positive button reaches
        // the caller.
        return createConfirmDialog(titleRes, messageRes, positiveRes, negativeRes, onPositive, null, null);
    }

    /** A one-line input with the given text filled in. */
    public static Dialog2 createInputDialog(String title, String prefill, final InputCallback callback) {
        Dialog2.DialogBuilder builder = builder();
        if (builder == null) {
            return null;
        }
        builder.title(title);
        builder.input(null, prefill, false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                // The confirm button follows validate on every change to the text, so it stays off
                // while the text is invalid.
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(callback.validate(input.toString()));
            }
        });
        builder.alwaysCallInputCallback();
        builder.setPositiveText(R.string.confirm);
        builder.setNegativeText(R.string.cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String text = dialog.getInputEditText().getText().toString();
                // Checked again on confirm, so apply runs only for text that passes validate.
                if (callback.validate(text)) {
                    callback.apply(text);
                }
            }
        });
        return builder.build();
    }

    /** Tells once that the get-off alarm speaks its guidance. */
    public static Dialog2 createGuideDialog() {
        Dialog2.DialogBuilder builder = builder();
        if (builder == null) {
            return null;
        }
        builder.setTitle(R.string.get_off_alarm_guide_title);
        builder.setMessage(R.string.get_off_alarm_guide_message);
        builder.setPositiveText(R.string.confirm);
        builder.showListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The flag is stored when the dialog appears, not when it is confirmed, so
                // dismissing it also counts as shown.
                AppPreferences.setGuideDialogShown(true);
            }
        });
        return builder.build();
    }

    /**
     * When notifications are off, asks to turn them on (opening the settings). answered gets true
     * once the user has answered, or at once when they are on; false when the prompt was dismissed.
     */
    public static void showNotificationPrompt(final Consumer<Boolean> answered) {
        // With notifications already on, no dialog is shown and the caller gets true at once.
        if (NotificationManagerCompat.from(GlobalApplication.getInstance()).areNotificationsEnabled()) {
            answered.accept(true);
            return;
        }
        Dialog2.DialogBuilder builder = createConfirmDialog(0, R.string.notification_prompt_message,
                R.string.notification_prompt_settings, R.string.cancel,
                new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction action) {
                        GlobalApplication.getInstance().openAppNotificationSettings();
                        // True is passed right after the settings screen opens, without waiting to
                        // see whether notifications were turned on.
                        answered.accept(true);
                    }
                },
                new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction action) {
                        // The cancel button also counts as an answer and passes true; only
                        // dismissing the dialog without a button passes false.
                        answered.accept(true);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answered.accept(false);
                    }
                });
        // With no activity in front, no prompt can be shown, so the caller gets false.
        if (builder == null) {
            answered.accept(false);
        } else {
            builder.show();
        }
    }

    /**
     * Asks for the location permission unless it is granted (after a short explanation when the
     * user has refused it before). requested gets whether a request went out.
     */
    public static void requestLocationPermission(final Consumer<Boolean> requested) {
        final GlobalApplication app = GlobalApplication.getInstance();
        Activity activity = activity();
        // No activity in front, or a permission already granted, means no request goes out, so the
        // caller gets false.
        if (activity == null || app.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requested.accept(false);
            return;
        }
        // When there is no reason to explain, the system request goes out at once. Otherwise the
        // rationale dialog comes first, and only its confirm button sends the request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requested.accept(request(app));
            return;
        }
        createConfirmDialog(0, R.string.location_permission_rationale, R.string.confirm, R.string.cancel,
                new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction action) {
                        requested.accept(request(app));
                    }
                },
                new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction action) {
                        requested.accept(false);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requested.accept(false);
                    }
                }).show();
    }

    private static boolean request(GlobalApplication app) {
        boolean sent = app.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // The pending flag is set to whether the request was sent, so a request that did not go
        // out also clears an earlier pending mark.
        AppPreferences.setLocationRequestPending(sent);
        return sent;
    }
}
