/*
 * A MaterialDialog whose builder adds the app's own setter names, each mapping to one
 * MaterialDialog.Builder call and returning the same builder for chaining. Button listeners are
 * adapted so they receive the dialog typed as Dialog2. build, create and show each construct a
 * Dialog2, which makes that cast hold.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The app's dialog: a material dialog whose builder also takes the app's own set* names, and whose
 * button listeners receive the Dialog2.
 */
public class Dialog2 extends MaterialDialog {

    /**
     * Only reachable through DialogBuilder, so every instance carries builder settings.
     */
    protected Dialog2(DialogBuilder builder) {
        super(builder);
    }

    public interface DialogClickListener {
        void onClick(Dialog2 dialog, DialogAction action);
    }

    public static class DialogBuilder extends MaterialDialog.Builder {

        public DialogBuilder(Context context) {
            super(context);
        }

        /**
         * A null listener yields a callback that ignores the click, so passing null is allowed.
         */
        private static SingleButtonCallback adapt(final DialogClickListener listener) {
            return new SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    if (listener != null) {
                        // The cast holds because this builder's build always creates a Dialog2.
                        listener.onClick((Dialog2) dialog, which);
                    }
                }
            };
        }

        public DialogBuilder setTitle(int titleRes) {
            title(titleRes);
            return this;
        }

        public DialogBuilder setTitleColor(int colorRes) {
            titleColorRes(colorRes);
            return this;
        }

        public DialogBuilder setMessage(int messageRes) {
            content(messageRes);
            return this;
        }

        public DialogBuilder setMessageColor(int colorRes) {
            contentColorRes(colorRes);
            return this;
        }

        public DialogBuilder setView(View view, boolean wrapInScrollView) {
            customView(view, wrapInScrollView);
            return this;
        }

        /** A progress dialog: indeterminate, or with a bar up to max. */
        public DialogBuilder setIndeterminate(boolean indeterminate, int max) {
            progress(indeterminate, max);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            cancelable(cancelable);
            return this;
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener(listener);
            return this;
        }

        /** Colour of the progress and input widgets. */
        public DialogBuilder setAccentColor(int colorRes) {
            widgetColorRes(colorRes);
            return this;
        }

        /**
         * Gives the positive and negative buttons the same colour resource.
         */
        public DialogBuilder setButtonColor(int colorRes) {
            positiveColorRes(colorRes);
            negativeColorRes(colorRes);
            return this;
        }

        public DialogBuilder setPositiveText(int textRes) {
            positiveText(textRes);
            return this;
        }

        /**
         * Alias of setPositiveText; the alias setters let call sites use either name.
         */
        public DialogBuilder setPositiveButtonText(int textRes) {
            return setPositiveText(textRes);
        }

        public DialogBuilder setPositiveColor(int colorRes) {
            positiveColorRes(colorRes);
            return this;
        }

        public DialogBuilder onPositive(DialogClickListener listener) {
            onPositive(adapt(listener));
            return this;
        }

        public DialogBuilder setPositiveListener(DialogClickListener listener) {
            // Like setPositiveClickListener, this delegates to onPositive, so a later call
            // replaces an earlier listener rather than adding one.
            return onPositive(listener);
        }

        public DialogBuilder setPositiveClickListener(DialogClickListener listener) {
            return onPositive(listener);
        }

        public DialogBuilder setNegativeText(int textRes) {
            negativeText(textRes);
            return this;
        }

        public DialogBuilder setNegativeButtonText(int textRes) {
            return setNegativeText(textRes);
        }

        public DialogBuilder setNegativeColor(int colorRes) {
            negativeColorRes(colorRes);
            return this;
        }

        public DialogBuilder onNegative(DialogClickListener listener) {
            onNegative(adapt(listener));
            return this;
        }

        public DialogBuilder setNegativeClickListener(DialogClickListener listener) {
            return onNegative(listener);
        }

        /**
         * The covariant return means callers get a Dialog2 without casting.
         */
        @Override
        public Dialog2 build() {
            return new Dialog2(this);
        }

        /**
         * Only builds the dialog; the caller must still show it.
         */
        public Dialog2 create() {
            return build();
        }

        @Override
        public Dialog2 show() {
            // Builds a Dialog2 first and shows that, so the returned dialog is the one on screen.
            Dialog2 dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
