/*
 * Base for the app's fragments. onCreate calls initOnCreate, onCreateView inflates
 * getContentViewResource and passes the view to registerView, and onActivityCreated then calls
 * onInitCreated, so subclasses find their views before the later setup runs. It also tracks
 * whether the view was destroyed and calls onScreenImpression once per reservation, on the next
 * resume.
 */
package com.zalrotix.seoulbus.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected ViewGroup mViewGroupContainer;
    protected Context mContext;
    /**
     * True from onDestroyView until the next onResume.
     */
    protected boolean mIsFragmentDestroy = false;
    /**
     * Set in onCreate and by reserveScreenImpressionOnNextResume, and cleared by the resume that
     * uses it; the first resume after creation reports an impression, but a later resume does not
     * unless it is reserved again.
     */
    private boolean mReserveScreenImpressionOnResume = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onInitCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate(savedInstanceState);
        mReserveScreenImpressionOnResume = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewGroupContainer = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getContentViewResource(), container, false);
        registerView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsFragmentDestroy = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsFragmentDestroy = false;
        if (mReserveScreenImpressionOnResume) {
            mReserveScreenImpressionOnResume = false;
            onScreenImpression();
        }
    }

    protected void runOnUiThread(Runnable runnable) {
        // The runnable is dropped when the fragment is detached or its activity is absent or
        // finishing.
        if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(runnable);
    }

    @Override
    public void startActivity(final Intent intent, @Nullable final Bundle options) {
        // The hook runs even without an activity, but the launch happens only when one exists.
        beforeStartActivity();
        if (getActivity() != null) {
            super.startActivity(intent, options);
        }
    }

    protected void beforeStartActivity(){}

    protected abstract int getContentViewResource();

    /**
     * init statement could use when fragment onCreate is invoked,
     *
     * @param savedInstanceState saved data input
     */
    protected abstract void initOnCreate(@Nullable Bundle savedInstanceState);

    protected abstract void onInitCreated(Bundle savedInstanceState);

    protected void onScreenImpression() {
    }

    protected abstract void registerView(View view);

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void reserveScreenImpressionOnNextResume() {
        mReserveScreenImpressionOnResume = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
