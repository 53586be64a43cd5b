/*
 * Builds one of three preference screens, chosen by the "settings" argument, and keeps each
 * entry's summary in step with its saved value. onCreate loads the XML for the chosen screen,
 * fills list choices from the local database, the session's docset lists and the language resource
 * array, then sets current values and summaries. onResume registers the fragment as a listener on
 * the screen's SharedPreferences and onPause removes it, so changes are handled only while the
 * fragment is resumed. Each handled change is copied to a per-user preferences file or applied to
 * the session, and then updatePrefSummary refreshes its summary.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.util.Locale;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String TAG = SettingsFragment.class.getName();

    /**
     * Set in onCreate and stays null before then; the language code uses it to reach the per-user
     * setting file and to recreate the activity.
     */
    private Activity mActivity;

    public SettingsFragment() {
    }

    /**
     * These accessors look up the application through getActivity on every call, so they only work
     * while the fragment is attached, and the cast assumes the application is a MyApp.
     */
    public DBManager getDb() {
        return ((MyApp)getActivity().getApplication()).getDb();
    }

    public MySyncManager getSync() {
        return ((MyApp)getActivity().getApplication()).getSync();
    }

    public Session getSession() {
        return ((MyApp)getActivity().getApplication()).getSession(getActivity());
    }

    /**
     * Opens a private preferences file whose name comes from the signed-in user's key, so each
     * user gets a separate file; default document, date format and time format live here, while
     * the language lives in the file named by getSettingPreName.
     */
    public SharedPreferences getPref(){
        return getActivity().getSharedPreferences(Session.getSessionPreName(getSession().getSignInUserKey()), Activity.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        SharedPreferences settingPref = getPref();

        // Calling equals on the literals keeps a missing "settings" value from throwing; any value
        // other than the three names leaves the screen empty. getArguments itself must not be
        // null.
        String selSettings = getArguments().getString("settings");

        if("my_profile".equals(selSettings)) {
            addPreferencesFromResource(R.xml.settings_my_profile);

            // These summaries show values held by the session, not stored preference values.
            Preference et_id = findPreference("SETTING_USER_ID");
            Preference et_name = findPreference("SETTING_USER_NAME");
            Preference et_group = findPreference("SETTING_USER_GROUP");

            et_id.setSummary(getSession().getSignInUserEmail());
            et_name.setSummary(getSession().getSignInUserName());
            et_group.setSummary(getSession().getvGroupName());

        }else if("general".equals(selSettings)) {
            addPreferencesFromResource(R.xml.settings_group);

            ListPreference prefVgroupId = (ListPreference) findPreference("SETTING_VGROUP_KEY");
            JSONArray jsonArray = getDb().getVgroupsLocal();

            String[] entries = new String[jsonArray.length()];
            String[] entryValues = new String[jsonArray.length()];
            int i;
            // Entry i holds the display name and value i holds the key of the same group, which
            // keeps the pairs aligned; a malformed element leaves null at that index in both
            // arrays and the loop continues.
            for (i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    entries[i] = jsonObject.getString("vgroup_name");
                    entryValues[i] = jsonObject.getString("vgroup_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            prefVgroupId.setPersistent(true);
            prefVgroupId.setEntries(entries);
            prefVgroupId.setEntryValues(entryValues);
            prefVgroupId.setSummary(getSession().getvGroupName());
            // The session key is a long but list values are strings, so key 12 becomes "12" and is
            // selected only if some vgroup_key string equals "12".
            prefVgroupId.setValue(String.valueOf(getSession().getvGroupKey()));

            // Group, language, document and date/time sections are appended to the same screen in
            // this order.
            addPreferencesFromResource(R.xml.settings_language);
            ListPreference appLangPref = (ListPreference) findPreference("APP_LANGUAGE_SET");

            String strLangValues[] = getResources().getStringArray(R.array.appLanguageSet_values);
            String[] strLangTitles = new String[strLangValues.length];

            for(i = 0; i < strLangValues.length; i++){
                // Each title shows the code, the language's own name and its English name, so "fr"
                // becomes "[fr] français ( French )".
                Locale tempLocale = new Locale(strLangValues[i]);
                strLangTitles[i] = "[" + strLangValues[i] + "] " + tempLocale.getDisplayLanguage(tempLocale) + " ( " + tempLocale.getDisplayLanguage(new Locale("en")) + " )";
            }
            appLangPref.setEntryValues(strLangValues);
            appLangPref.setEntries(strLangTitles);

            // The stored code defaults to "en", and the summary shows the name in that language,
            // so "en" gives "English".
            String valueAppLang = mActivity.getSharedPreferences(Session.getSettingPreName(getSession().getSignInUserKey()), Activity.MODE_PRIVATE).getString("APP_LANGUAGE_SET" , "en");
            appLangPref.setValue(valueAppLang);
            Locale locale = new Locale((valueAppLang));
            valueAppLang = locale.getDisplayLanguage(locale);
            appLangPref.setSummary(valueAppLang);

            addPreferencesFromResource(R.xml.settings_document);
            ListPreference defaultDocumentPref = (ListPreference) findPreference("DEFAULT_DOCUMENT");

            // Titles and values must come back in the same order and length, since index i pairs a
            // title with a value below.
            String[] documentEntries = getSession().getDocsetTitles().toArray(new String[getSession().getDocsetTitles().size()]);
            String[] documentEntryValues = getSession().getDocsetValues().toArray(new String[getSession().getDocsetValues().size()]);
            defaultDocumentPref.setEntries(documentEntries);
            defaultDocumentPref.setEntryValues(documentEntryValues);
            String valueDocset = settingPref.getString("DEFAULT_DOCUMENT" , "");
            // A stored document that is still offered is selected and its title found by a linear
            // scan; otherwise the first offered document is selected. With no documents neither
            // branch runs and the XML summary stays.
            if(getSession().getDocsetValues().contains(valueDocset)){
                defaultDocumentPref.setValue(valueDocset);
                String valueTitle = "";
                for(i=0;i<documentEntries.length;i++){
                    if(documentEntryValues[i].equals(valueDocset)){
                        valueTitle = documentEntries[i];
                        break;
                    }
                }
                defaultDocumentPref.setSummary(valueTitle);
            }else if(documentEntryValues.length>0){
                defaultDocumentPref.setValue(documentEntryValues[0]);
                defaultDocumentPref.setSummary(documentEntries[0]);
            }

            addPreferencesFromResource(R.xml.settings_date_format);
            // getEntry gives the label whose value matches, so a stored format missing from the
            // XML list leaves a null summary.
            String dateFormat = settingPref.getString("SETTING_DATE_FORMAT", "yyyy-MM-dd");
            ListPreference dateFormatPref = (ListPreference) findPreference("SETTING_DATE_FORMAT");
            dateFormatPref.setValue(dateFormat);
            dateFormatPref.setSummary(dateFormatPref.getEntry());

            String timeFormat = settingPref.getString("SETTING_TIME_FORMAT", "HH:mm");
            ListPreference timeFormatPref = (ListPreference) findPreference("SETTING_TIME_FORMAT");
            timeFormatPref.setValue(timeFormat);
            timeFormatPref.setSummary(timeFormatPref.getEntry());

        } else if("app_information".equals(selSettings)) {
            addPreferencesFromResource(R.xml.settings_app_information);
            findPreference("SETTING_APP_NAME").setSummary(BuildConfig.class.getPackage().getName());
            findPreference("SETTING_CURRENT_VERSION").setSummary("2.7.0.0(37)");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and removal in onPause pair up, so no listener outlives the visible
        // screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, " ListPreferences onSharedPreferenceChanged call - key :"+key);
        SharedPreferences.Editor setting_pref_editor = getPref().edit();

        if(key.equals("APP_LANGUAGE_SET")) {
            // The new value is read back from the ListPreference instead of the changed
            // SharedPreferences argument.
            String newLang = ((ListPreference) findPreference(key)).getValue();
            // The code is committed synchronously and applied through LanguageSelector before
            // recreate, so the rebuilt activity and this fragment read the new language.
            mActivity.getSharedPreferences(Session.getSettingPreName(getSession().getSignInUserKey()), Activity.MODE_PRIVATE).edit().putString("APP_LANGUAGE_SET", newLang).commit();
            LanguageSelector.setCurrentLanguage(newLang);
            LanguageSelector.setLanguageOnScreen(mActivity);
            mActivity.recreate();
            Log.d(TAG, "Changed APP Language : " + newLang);
        }else if(key.equals("SETTING_VGROUP_KEY")){

            // The value came from the vgroup_key entries filled in onCreate; a non-numeric one
            // makes Long.valueOf throw NumberFormatException.
            long vgroup_key = Long.valueOf(((ListPreference) findPreference(key)).getValue());
            JSONObject vgroup = getDb().getVgroupLocal(vgroup_key);
            getSession().changeVgroupKeyPreference(vgroup,getActivity());
            Log.d(TAG, "Changed Vgroup Key : " + vgroup_key );
        }else if(key.equals("DEFAULT_DOCUMENT")){
            String defaultDocument = ((ListPreference) findPreference(key)).getValue();
            // Default document, time format and date format are copied into the per-user session
            // file from getPref.
            setting_pref_editor.putString("DEFAULT_DOCUMENT",defaultDocument).commit();
            Log.d(TAG, "Changed defaultDocument : " + defaultDocument);
        }else if(key.equals("SETTING_TIME_FORMAT")){
            String timeFormat = ((ListPreference) findPreference(key)).getValue();
            setting_pref_editor.putString("SETTING_TIME_FORMAT",timeFormat).commit();
            Log.d(TAG, "Changed timeFormat : " + timeFormat);
        }else if(key.equals("SETTING_DATE_FORMAT")){
            String dateFormat = ((ListPreference) findPreference(key)).getValue();
            setting_pref_editor.putString("SETTING_DATE_FORMAT", dateFormat).commit();
            Log.d(TAG, "Changed dateFormat : " + dateFormat);
        }

        // Runs for every key, handled or not; a key absent from this screen gives null from
        // findPreference, and the instanceof checks then skip it.
        updatePrefSummary(findPreference(key));

    }

    /**
     * List preferences show their chosen entry label and text preferences their text; other types
     * keep their summary.
     */
    private void updatePrefSummary(Preference p) {

        if (p instanceof ListPreference) {
            ListPreference lip = (ListPreference) p;
            p.setSummary(lip.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) p;
            p.setSummary(etp.getText());
        }
    }

}
