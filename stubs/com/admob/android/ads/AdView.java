// Stand-in for the AdMob SDK: the ad service is not rebuilt. A plain view that the layout inflater
// builds; it keeps its listener and fetches no ad.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }
}
