package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import java.util.Collections;

/**
 * Plain stand-in for AppLovin MAX's native-ad loader; no ad network is reached. A load answers on the
 * main looper after it returns: an empty ad unit id fails, any other fills with a stand-in view.
 */
public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onNativeAdLoadFailed(adUnitId, new MaxError(204, "No fill for an empty ad unit id"));
                return;
            }
            MaxAd ad = new MaxAd("Stand-in", Collections.singletonMap("network_placement", adUnitId), 0.001);
            MaxNativeAdView view = new MaxNativeAdView(context);
            view.setOnClickListener(v -> listener.onNativeAdClicked(ad));
            listener.onNativeAdLoaded(view, ad);
        });
    }

    public void destroy(MaxAd ad) {
        // Nothing is held for an ad here, so there is nothing to release.
    }
}
