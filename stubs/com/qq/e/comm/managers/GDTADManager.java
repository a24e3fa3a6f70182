/* Stand-in for the GDT ad SDK (com.qq.e), an ad service that is not rebuilt: every banner answers with no ad. */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager instance = new GDTADManager();

    public static GDTADManager getInstance() {
        return instance;
    }

    public boolean initWith(Context context, String appId) {
        return true;
    }
}
