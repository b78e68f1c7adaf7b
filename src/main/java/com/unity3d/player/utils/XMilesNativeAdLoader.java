/*
 * Shows one AppLovin MAX native ad in a white 150dp strip pinned to the bottom of the activity's
 * content view, and reports ad request, fill, error, impression, close and click events through
 * SceneAdSdk.track. The constructor attaches the container on the UI thread, registers this object
 * as the loader's listener and starts the first load. Load callbacks swap the new ad view into the
 * container or retry with growing delays. showAd and hideAd change its visibility, and
 * hideAd(true) after an impression destroys the ad and loads a fresh one. The fields for the
 * current ad, loading state, page names and timestamps tie these paths together.
 */
package com.unity3d.player.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.xmiles.sceneadsdk.adcore.core.SceneAdSdk;
import com.xmiles.sceneadsdk.base.services.IModuleSceneAdService;
import com.xmiles.sceneadsdk.base.services.ModuleService;
import com.xmiles.sceneadsdk.base.utils.device.Machine;
import com.xmiles.sceneadsdk.encode.EncodeUtils;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class XMilesNativeAdLoader extends MaxNativeAdListener {
    private final String TAG="XMilesNativeAdLoader:";
    /**
     * A Handler built with no arguments is bound to the looper of the constructing thread, so
     * delayed retry loads run on that thread.
     */
    private final Handler handler = new Handler();
    private final MaxNativeAdLoader maxNativeAdLoader;//原生广告
    private final Activity mActivity;
    private final FrameLayout nativeAdContainer;
    /**
     * Holds the ad currently loaded. While it is non-null, showAd can display it, and a replaced
     * ad is destroyed before this is reassigned.
     */
    private MaxAd mAdInfo;
    private boolean isLoading;
    private int retryAttempt;
    /**
     * The page most recently passed to showAd. It is reset to empty by hideAd.
     */
    private String currentPageName="";
    /**
     * The page for which an impression was last reported. Empty means no impression since the last
     * auto-load reset.
     */
    private String showPageName="";
    /**
     * These timestamps yield the "take" values: the impression take is show minus fill, and the
     * close take is close minus show.
     */
    private long adFillTime=0;
    private long adShowTime=0;
    private long adCloseTime=0;


    public XMilesNativeAdLoader(Activity activity,String adUnitId) {
        maxNativeAdLoader = new MaxNativeAdLoader(adUnitId,activity);
        mActivity = activity;
        int containerHeight = 150;
        // The height is converted from dp to pixels, for example 150dp at density 2.0 gives 300px.
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip2px(activity, containerHeight));
        rootLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        nativeAdContainer = new FrameLayout(mActivity);
        nativeAdContainer.setLayoutParams(rootLayoutParams);
        nativeAdContainer.setBackgroundColor(Color.WHITE);

        ViewGroup rootViewGroup = activity.findViewById(android.R.id.content);
        activity.runOnUiThread(() -> {
            rootViewGroup.addView(nativeAdContainer);
            nativeAdContainer.setVisibility(View.INVISIBLE);
            // The listener is set before the first loadAd so that its result reaches this object.
            maxNativeAdLoader.setNativeAdListener(this);
            loadAd(false);
            // The session id is created only here, so every event from this loader carries the
            // same id.
            adRequestStaticsUpload();
        });
    }

    /**
     * 原生广告加载成功
     */
    @Override
    public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
        Log.d(TAG, "onNativeAdLoaded 原生广告加载成功 ");
        isLoading = false;
        if(mAdInfo!=null){
            // The previous ad is released before the new one replaces it in the container.
            maxNativeAdLoader.destroy(mAdInfo);
        }
        mAdInfo = ad;
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView);
        // The fill event runs after mAdInfo is set, so its payload includes the ad source,
        // placement and eCPM.
        adFillStaticsUpload();
    }

    /**
     * 原生广告加载失败
     */
    @Override
    public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(TAG, "onAdError 原生广告加载失败 " + " errorMsg:" + error.getMessage() + "  errorCode:" + error.getCode());
        retryAttempt++;
        isLoading = false;
        if (retryAttempt <= 3) {
            // The delay is 2^attempt seconds: 2s, 4s, then 8s. The fourth consecutive failure
            // reports an error and stops retrying. The cap of 6 is never reached because at most
            // three retries happen.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
            handler.postDelayed(() -> loadAd(true), delayMillis);
        } else {
            adErrorStaticsUpload(error.getCode(),error.getMessage());
        }
    }

    /**
     * 原生广告点击了
     */
    @Override
    public void onNativeAdClicked(MaxAd ad) {
        adClickStaticsUpload();
    }
    public void loadAd(boolean isRetry) {
        // A call made while a request is in flight is dropped.
        if (isLoading) return;
        // A fresh load resets the retry count, while a retry keeps it so the backoff grows.
        if (!isRetry) {
            retryAttempt = 0;
        }
        isLoading = true;
        maxNativeAdLoader.loadAd();
    }

    //展示原生广告
    public boolean showAd(String pageName) {
        // The runnable compares this value with showPageName, so calling showAd("A") twice reports
        // one impression and a later showAd("B") reports another. The return value reflects
        // mAdInfo at call time.
        this.currentPageName=pageName;
        if (mAdInfo != null) {
            mActivity.runOnUiThread(() -> {
                nativeAdContainer.bringToFront();
                nativeAdContainer.setVisibility(View.VISIBLE);
                if(!currentPageName.equals(showPageName)){//切换了界面
                    showPageName=pageName;
                    adShowStaticsUpload(pageName);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    //隐藏广告,并且视情况是否加载一个Ad
    public void hideAd(boolean isAutoLoad) {
        currentPageName="";
        mActivity.runOnUiThread(() -> {
            nativeAdContainer.setVisibility(View.INVISIBLE);
            // With hideAd(false) the ad and showPageName are kept, so showing the same page again
            // does not report a new impression.
            if(isAutoLoad&&!"".equals(showPageName)){//说明之前有展示过,且广告展示过一次
                showPageName="";
                if (mAdInfo != null) {
                    adCloseStaticsUpload();
                    maxNativeAdLoader.destroy(mAdInfo);
                    mAdInfo = null;
                }
                // This reload starts with the retry count reset.
                loadAd(false);
            }
        });
    }
    private String sessionId="";
    private void adRequestStaticsUpload(){
        sessionId=newSessionId();
    }
    private void adFillStaticsUpload(){
        adFillTime=System.currentTimeMillis();
        JSONObject infoJson=getAdTypeInfo();
        try {
            infoJson.put("fill_count", 1);
        } catch (JSONException e) {

        }
        // A successful fill is sent to both the unit and source request events with fill_count 1.
        SceneAdSdk.track("Shark_ad_unit_request", infoJson);
        SceneAdSdk.track("Shark_ad_source_request", infoJson);
    }
    private void adErrorStaticsUpload(int errCode,String msg){
        try {
            JSONObject infoJson=getAdTypeInfo();
            infoJson.put("wrong_code", errCode);
            infoJson.put("wrong_detail", msg);
            infoJson.put("fill_count", 0);
            // A final failure is sent only to the unit request event, with fill_count 0 and the
            // error details.
            SceneAdSdk.track("Shark_ad_unit_request", infoJson); //需要传的
        } catch (JSONException e) {
        }
    }
    private void adShowStaticsUpload(String scene){
        adShowTime=System.currentTimeMillis();

        JSONObject infoJson=intergratAdSourceInfo();
        try {
            infoJson.put("take", adShowTime-adFillTime);
            infoJson.put("scene", scene);
        } catch (JSONException e) {

        }
        SceneAdSdk.track("Shark_ad_impression", infoJson);
    }
    private void adCloseStaticsUpload(){
        adCloseTime=System.currentTimeMillis();
        JSONObject infoJson=intergratAdSourceInfo();
        try {
            infoJson.put("take", adCloseTime-adShowTime);
        } catch (JSONException e) {

        }
        SceneAdSdk.track("Shark_ad_close", infoJson);//需要传的 ad_close
    }
    private void adClickStaticsUpload(){
        JSONObject infoJson=intergratAdSourceInfo();
        SceneAdSdk.track("Shark_ad_click", infoJson);//需要传的 ad_click
        JSON.parseObject(infoJson.toString());
    }

    /**
     * Builds the base payload shared by all events. The ad-specific fields are added only when an
     * ad is held, and ad_ecpm_number is revenue times 1000, for example 0.002 gives 2.0.
     */
    private JSONObject getAdTypeInfo(){
        JSONObject infoJson=new JSONObject();
        try {
            infoJson.put("adpos_id",maxNativeAdLoader.getAdUnitId());//需要传的 ad_request
            infoJson.put("ad_type", 7); //需要传的 ad_request
            infoJson.put("ad_type_name","NATIVE");
            infoJson.put("session_id",this.sessionId);
            infoJson.put("ad_mediation","Applovin");
            infoJson.put("ad_placement_id", maxNativeAdLoader.getAdUnitId());//需要传的 ad_request
            if(mAdInfo!=null){//广告加载成功的情况我们也补充一下信息
                infoJson.put("ad_source", mAdInfo.getNetworkName());//需要传的
                infoJson.put("ad_placement_name",mAdInfo.getAdValue("network_placement", ""));//需要传的
                infoJson.put("ad_ecpm_number", mAdInfo.getRevenue()*1000);//需要传的 ad_impression
            }
        } catch (JSONException e) {

        }
        return infoJson;
    }
    private JSONObject intergratAdSourceInfo(){
        return getAdTypeInfo();
    }

    public String getSessionId() {
        return sessionId;
    }
    public static String newSessionId() {
        String deviceId="";
        try {
            deviceId=Machine.getDeviceAndroidId(ModuleService.getService(IModuleSceneAdService.class).getApplication());
        } catch (Exception e) {
        }
        // Mixes the Android id with a random UUID, wall-clock time and elapsed nanoseconds, then
        // hashes the result with MD5. The Android id is empty if the lookup throws.
        return EncodeUtils.getMD5(deviceId + UUID.randomUUID().toString() +  System.currentTimeMillis() + SystemClock.elapsedRealtimeNanos());
    }
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 150dp at density
        // 2.625 is 393.75, which becomes 394.
        return (int) (dpValue * scale + 0.5f);
    }
}
