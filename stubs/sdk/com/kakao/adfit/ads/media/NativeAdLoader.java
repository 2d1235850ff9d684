package com.kakao.adfit.ads.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/** Stand-in for the ads SDK's native ad loader: loads no ad; every load ends in the listener's error callback with NO_AD. */
public final class NativeAdLoader {
    /** Error code: no ad to show. */
    public static final int NO_AD = 204;

    public interface AdLoadListener {
        void onAdLoaded(NativeAdLoader loader, List<NativeAdBinder> binders);

        void onAdLoadError(NativeAdLoader loader, int errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Object> tags = new SparseArray<>();
    private final String adUnitId;

    public NativeAdLoader(FragmentActivity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public NativeAdLoader(Fragment fragment, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setTag(int key, Object value) {
        tags.put(key, value);
    }

    public void load(int count, AdLoadListener listener) {
        Log.d("AdSdk", "no ad for unit " + adUnitId + " (" + count + " asked)");
        handler.post(() -> listener.onAdLoadError(this, NO_AD));
    }
}
