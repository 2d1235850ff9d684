/*
 * Binds the terms screen: executeBindings copies the title and message of the view model's three
 * agreement items into their text views and points every row, link and confirm view at the
 * activity's dispatchClickEvent. setActivity, setViewModel, invalidateAll and changes to the
 * observed LiveData only mark the binding dirty and ask ViewDataBinding for a rebind, which later
 * runs executeBindings. mDirty is read and written under the binding's lock, because a change can
 * be marked while a pass is running.
 */
package com.zalrotix.seoulbus.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.login.TermsAndConditionsActivity;
import com.zalrotix.seoulbus.login.TermsViewModel;

/**
 * Data binding of layout activity_terms_and_conditions (hand-written stand-in for the generated
 * class): the items' texts follow the view model's service, privacy and location; the rows, their
 * "show" links and confirm send the activity's click events.
 */
public class TermsBinding extends ViewDataBinding {
    public final LinearLayout allAgreeWrapper;
    public final LinearLayout serviceAgreeWrapper;
    public final TextView serviceTitle;
    public final TextView serviceMessage;
    public final TextView serviceShow;
    public final LinearLayout privacyAgreeWrapper;
    public final TextView privacyTitle;
    public final TextView privacyMessage;
    public final TextView privacyShow;
    public final LinearLayout userLocationAgreeWrapper;
    public final TextView locationTitle;
    public final TextView locationMessage;
    public final TextView locationShow;
    public final LinearLayout confirmWrapper;

    /**
     * Either variable may be null. executeBindings then clears the texts when the view model is
     * missing and leaves the listeners alone when the activity is missing.
     */
    private TermsAndConditionsActivity mActivity;
    private TermsViewModel mViewModel;
    /** Something changed that is not bound yet. */
    private boolean mDirty;

    public TermsBinding(Object bindingComponent, View root) {
        // 3 is the number of observed fields; it matches LiveData slots 0, 1 and 2 in
        // executeBindings.
        super(bindingComponent, root, 3);
        allAgreeWrapper = root.findViewById(R.id.all_agree_wrapper);
        serviceAgreeWrapper = root.findViewById(R.id.service_agree_wrapper);
        serviceTitle = root.findViewById(R.id.service_title);
        serviceMessage = root.findViewById(R.id.service_message);
        serviceShow = root.findViewById(R.id.service_show);
        privacyAgreeWrapper = root.findViewById(R.id.privacy_agree_wrapper);
        privacyTitle = root.findViewById(R.id.privacy_title);
        privacyMessage = root.findViewById(R.id.privacy_message);
        privacyShow = root.findViewById(R.id.privacy_show);
        userLocationAgreeWrapper = root.findViewById(R.id.user_location_agree_wrapper);
        locationTitle = root.findViewById(R.id.location_title);
        locationMessage = root.findViewById(R.id.location_message);
        locationShow = root.findViewById(R.id.location_show);
        confirmWrapper = root.findViewById(R.id.confirm_wrapper);
        setRootTag(root);
        // Marks the binding dirty and requests the first pass, so the views are bound even before
        // any variable is set.
        invalidateAll();
    }

    public void setActivity(TermsAndConditionsActivity activity) {
        mActivity = activity;
        markDirty();
        requestRebind();
    }

    public void setViewModel(TermsViewModel viewModel) {
        mViewModel = viewModel;
        markDirty();
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flag is cleared before the variables are read, so a change that arrives during
            // this pass marks the binding dirty again and gets its own pass instead of being lost.
            mDirty = false;
        }
        final TermsAndConditionsActivity activity = mActivity;
        TermsViewModel viewModel = mViewModel;
        TermsViewModel.AgreementItem service = null;
        TermsViewModel.AgreementItem privacy = null;
        TermsViewModel.AgreementItem location = null;
        // Registering each slot makes onFieldChange run when that item changes; passing null drops
        // the slot's earlier observer once the view model is gone.
        updateLiveDataRegistration(0, viewModel != null ? viewModel.service() : null);
        updateLiveDataRegistration(1, viewModel != null ? viewModel.privacy() : null);
        updateLiveDataRegistration(2, viewModel != null ? viewModel.location() : null);
        if (viewModel != null) {
            // The values are read after registration, so each text matches the LiveData that is
            // now observed.
            service = viewModel.service().getValue();
            privacy = viewModel.privacy().getValue();
            location = viewModel.location().getValue();
        }
        bindItem(service, serviceTitle, serviceMessage);
        bindItem(privacy, privacyTitle, privacyMessage);
        bindItem(location, locationTitle, locationMessage);
        // Without an activity, the listeners and show texts are not touched, so the views keep
        // whatever an earlier pass set.
        if (activity != null) {
            onClick(allAgreeWrapper, activity, TermsViewModel.ClickEvent.CLICK_ALL_AGREE);
            onClick(serviceAgreeWrapper, activity, TermsViewModel.ClickEvent.CLICK_SERVICE);
            onClick(privacyAgreeWrapper, activity, TermsViewModel.ClickEvent.CLICK_PRIVACY);
            onClick(userLocationAgreeWrapper, activity, TermsViewModel.ClickEvent.CLICK_LOCATION);
            onClick(confirmWrapper, activity, TermsViewModel.ClickEvent.CLICK_CONFIRM);
            onClick(serviceShow, activity, TermsViewModel.ClickEvent.CLICK_SERVICE_MORE_DETAIL);
            onClick(privacyShow, activity, TermsViewModel.ClickEvent.CLICK_PRIVACY_MORE_DETAIL);
            onClick(locationShow, activity, TermsViewModel.ClickEvent.CLICK_LOCATION_MORE_DETAIL);
            // Each pass builds one underlined text and gives it to all three show links.
            CharSequence show = activity.buildUnderlinedShowText();
            serviceShow.setText(show);
            privacyShow.setText(show);
            locationShow.setText(show);
        }
    }

    /**
     * A null item, as happens before the view model is set, empties both the title and the
     * message.
     */
    private static void bindItem(TermsViewModel.AgreementItem item, TextView title, TextView message) {
        title.setText(item != null ? item.getTitle() : null);
        message.setText(item != null ? item.getMessage() : null);
    }

    /**
     * Each listener captures its own activity and event, and every pass replaces the view's
     * previous listener.
     */
    private static void onClick(View view, final TermsAndConditionsActivity activity,
                                final TermsViewModel.ClickEvent event) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dispatchClickEvent(event);
            }
        });
    }

    private synchronized void markDirty() {
        mDirty = true;
    }

    @Override public void invalidateAll() { markDirty(); requestRebind(); }
    @Override public synchronized boolean hasPendingBindings() { return mDirty; }
    /**
     * No variable ids are handled here; the activity and view model can be set only through their
     * setters.
     */
    @Override public boolean setVariable(int id, Object value) { return false; }
    /** A registered LiveData (service, privacy, location) changed: bind again. */
    @Override protected boolean onFieldChange(int id, Object object, int fieldId) { markDirty(); return true; }
}
