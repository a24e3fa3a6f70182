/* Stand-in for the UMeng analytics SDK (com.umeng.commonsdk), an analytics service that is not rebuilt: it accepts the call and does nothing. */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
