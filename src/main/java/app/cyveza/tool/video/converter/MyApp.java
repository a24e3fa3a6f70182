/*
 * Keeps one consent flag in the private app_settings SharedPreferences, read through
 * isConsentAgreement and set through setConsentAgreement.
 */
package app.cyveza.tool.video.converter;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps whether the user agreed to the privacy notice.
 */
public class MyApp extends Application {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_CONSENT_AGREEMENT = "consent_agreement";

    /**
     * Reads false until setConsentAgreement has run; nothing here clears it again.
     */
    public static boolean isConsentAgreement(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONSENT_AGREEMENT, false);
    }

    public static void setConsentAgreement(Context context) {
        // apply() writes to disk later but updates the in-memory preferences at once, so an
        // immediate read already sees true.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONSENT_AGREEMENT, true).apply();
    }
}
