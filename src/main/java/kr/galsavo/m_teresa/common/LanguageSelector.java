/*
 * Keeps the app language in static state. initailize loads it from the signed-in user's settings
 * preferences and pushes it into the resource configuration. The getter and setter only read or
 * replace the stored value and leave resources as they are.
 */
package kr.galsavo.m_teresa.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class LanguageSelector {
    private static String TAG = LanguageSelector.class.getSimpleName();
    private static SharedPreferences pref;
    private static String currentLanguage;

    // initailize when created: reads the saved language of the signed-in user
    public static void initailize(Activity activity, long signInUserKey){
        // A key of zero or less means no signed-in user, so no preferences are opened and the
        // language becomes the empty string.
        if(signInUserKey > 0l) {
            pref = activity.getSharedPreferences(Session.getSettingPreName(signInUserKey), Context.MODE_PRIVATE);
            currentLanguage  = pref.getString("APP_LANGUAGE_SET", "");
            Log.d(TAG, " App Start, Current Language : " + currentLanguage);
        }else{
            currentLanguage = "";
            Log.d(TAG, " App Start, Current Language : en(Default)");
        }

        setLanguageOnScreen(activity);
    }

    public static void setLanguageOnScreen(Context context){
        Log.d(TAG, " Screen Language Change : " + currentLanguage);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(currentLanguage);
        res.updateConfiguration(conf, dm);
    }

    public static String getCurrentLanguage(){
        return currentLanguage;
    }

    /**
     * Only stores the value; resources keep the old locale until setLanguageOnScreen runs again.
     */
    public static void setCurrentLanguage(String newLang){
        currentLanguage = newLang;
    }
}
