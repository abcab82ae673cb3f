// Stand-in for the AdMob SDK: the ad service is not rebuilt. The callbacks that falldown implements.
package com.admob.android.ads;

public interface AdListener {
    void onFailedToReceiveAd(AdView adView);

    void onFailedToReceiveRefreshedAd(AdView adView);

    void onReceiveAd(AdView adView);

    void onReceiveRefreshedAd(AdView adView);
}
