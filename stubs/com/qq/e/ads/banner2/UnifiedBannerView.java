/* Stand-in for the GDT ad SDK (com.qq.e), an ad service that is not rebuilt: every banner answers with no ad. */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        listener.onNoAD(new AdError(5004, "no ad"));
    }

    public void destroy() {
    }
}
