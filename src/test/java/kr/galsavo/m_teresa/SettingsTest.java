/*
 * Drives a MainActivity signed in through TestSupport into SettingActivity, HomeActivity and the
 * dashboard dialogs. It checks that each setting change reaches the screen that reads it, or the
 * signed-in user's own shared preferences. Settings are changed as a user would change them:
 * openSettings follows the intent the settings button starts, choose taps the preference row and
 * then the dialog entry, and switchScreen picks a screen from the toolbar's list. Each helper
 * idles the main looper after its clicks, so posted work and dialog results land before the
 * assertions. resetLanguage runs after each test to undo language state that outlives the test
 * instance.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.Session;

/** Settings, app language, active group and about, each reached from a signed-in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Captured when JUnit builds the instance for a test, before any language switch, so it holds
     * the locale that resetLanguage puts back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    /**
     * Runs after every test, passing or failing. Locale.setDefault is JVM-wide, so restoring it
     * keeps a language chosen in one test out of the next test's configuration.
     */
    @After
    public void resetLanguage() {
        // LanguageSelector keeps the language in a static field; leave none behind for other tests
        LanguageSelector.setCurrentLanguage("");
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void eachSettingsScreenShowsTheSignedInUser() {
        MainActivity main = TestSupport.signedInMain().get();
        ActivityController<SettingActivity> settings = openSettings(main);

        // The General screen is the one SettingActivity shows first, so no switch is needed to
        // read it. The date format, time format and language still hold their defaults here.
        PreferenceFragment general = settingsFragment(settings.get());
        assertEquals(TestSupport.GROUP, general.findPreference("SETTING_VGROUP_KEY").getSummary());
        assertEquals("yyyy-MM-dd", general.findPreference("SETTING_DATE_FORMAT").getSummary());
        assertEquals("HH:mm", general.findPreference("SETTING_TIME_FORMAT").getSummary());
        assertEquals("en", ((ListPreference) general.findPreference("APP_LANGUAGE_SET")).getValue());

        // Positions in the toolbar's screen list: 0 opens the profile screen and 2 the app
        // information screen. Each choice replaces the fragment in content_frame.
        PreferenceFragment profile = switchScreen(settings.get(), 0);
        assertEquals(TestSupport.EMAIL, profile.findPreference("SETTING_USER_ID").getSummary());
        assertEquals("Test Nurse", profile.findPreference("SETTING_USER_NAME").getSummary());
        assertEquals(TestSupport.GROUP, profile.findPreference("SETTING_USER_GROUP").getSummary());

        PreferenceFragment info = switchScreen(settings.get(), 2);
        // The app name summary is the package name, not a display label.
        assertEquals("kr.galsavo.m_teresa", info.findPreference("SETTING_APP_NAME").getSummary());
        assertEquals("2.7.0.0(37)", info.findPreference("SETTING_CURRENT_VERSION").getSummary());
    }

    @Test
    public void changedDateFormatShowsInThePatientList() {
        MainActivity main = TestSupport.signedInMain().get();
        // The birth date is at noon UTC, so the shown day stays 25 March in any time zone within
        // twelve hours of UTC.
        main.getDb().createPatientLocal("P-1", "Kim Minji", "F", null, "1990-03-25T12:00:00.000Z", null, null, null);
        ActivityController<SettingActivity> settings = openSettings(main);
        // Only the format is changed here. The patient list is opened afterwards, so it has to
        // read the stored format when it starts.
        choose(settingsFragment(settings.get()), "SETTING_DATE_FORMAT", "dd/MM/yyyy");

        View patients = openPatientList(main).getWindow().getDecorView();
        // Searches every TextView under the decor view for the exact reformatted date, with the
        // day first.
        assertTrue(hasText(patients, "25/03/1990"));
    }

    @Test
    public void changedDefaultDocumentIsTheOneNewRecordOpens() throws IOException {
        MainActivity main = TestSupport.signedInMain().get();
        main.getDb().createPatientLocal("P-1", "Kim Minji", "F", null, "1990-03-25T12:00:00.000Z", null, null, null);
        // The forms go into the signed-in session's general form directory, which writeForm
        // creates if it is missing.
        File formDir = new File(main.getSession().getGeneralFormDirPath());
        writeForm(formDir, "aaa_vitals.xml", "Vitals");
        // The chosen form sorts after aaa_vitals.xml by name, so the test passes only if the
        // setting picks the form, not name order.
        File chosen = writeForm(formDir, "zzz_growth.xml", "Growth");
        ActivityController<SettingActivity> settings = openSettings(main);
        // The preference value is the full path of the form file.
        choose(settingsFragment(settings.get()), "DEFAULT_DOCUMENT", chosen.getPath());

        HomeActivity home = openPatientList(main);
        // The new-record button is found by the drawable it was created from, ic_default_form.
        // Null means no such button is in the list screen.
        ImageButton newRecord = findButton(home.getWindow().getDecorView(), R.drawable.ic_default_form);
        assertNotNull(newRecord);
        newRecord.performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity returns the intent the click started, without launching that
        // activity.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(QAFormActivity.class.getName(), started.getComponent().getClassName());
        // The started form gets only the file name as SourceFilename, although the preference
        // stored the whole path.
        assertEquals(chosen.getName(), started.getStringExtra("SourceFilename"));
    }

    @Test
    public void switchedLanguageIsInMainActivitysConfiguration() {
        ActivityController<MainActivity> controller = TestSupport.signedInMain();
        // Item 1 of the toolbar's language dialog is Korean. Idling lets the choice apply before
        // the configuration is read.
        shadowOf(controller.get()).clickMenuItem(R.id.toolbar_language);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "ko"
        ShadowLooper.idleMainLooper();

        MainActivity recreated = controller.get();
        assertEquals("ko", recreated.getResources().getConfiguration().locale.getLanguage());
        // The language is also stored in the signed-in user's own settings file, whose name
        // Session.getSettingPreName builds from the user key.
        assertEquals("ko", recreated.getSharedPreferences(Session.getSettingPreName(recreated.getSession().getSignInUserKey()), Context.MODE_PRIVATE)
                .getString("APP_LANGUAGE_SET", null));
    }

    @Test
    public void languageChosenInSettingsStaysAfterReturningToMain() {
        MainActivity main = TestSupport.signedInMain().get();
        ActivityController<SettingActivity> settings = openSettings(main);
        choose(settingsFragment(settings.get()), "APP_LANGUAGE_SET", "fr");

        // Going back from settings starts MainActivity by intent. Building a new MainActivity from
        // that intent shows whether French survives a fresh start.
        settings.get().onBackPressed();
        Intent back = shadowOf(settings.get()).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals("fr", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void tappingUserInfoStoresTheChosenGroup() {
        // Adds Ward B to the same user and returns its group key. The user then has two groups,
        // and the session still starts in TestSupport.GROUP.
        long wardB = TestSupport.createLocalUser(TestSupport.EMAIL, TestSupport.PASSWORD, "Ward B");
        MainActivity main = TestSupport.signedInMain().get();
        assertEquals(TestSupport.GROUP, main.getSession().getvGroupName());

        // The user info view opens the group chooser. Its items are sorted by name, so item 1 is
        // Ward B.
        main.findViewById(R.id.user_info).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // groups by name: Ward A, Ward B
        ShadowLooper.idleMainLooper();

        // The choice is stored as a long under SETTING_VGROUP_KEY. Reading the default of -1 would
        // mean it was never written.
        assertEquals(wardB, main.getSharedPreferences(Session.getSettingPreName(main.getSession().getSignInUserKey()), Context.MODE_PRIVATE)
                .getLong("SETTING_VGROUP_KEY", -1));
        assertEquals("Ward B", main.getSession().getvGroupName());
    }

    @Test
    public void groupChosenInSettingsBecomesTheActiveGroup() {
        long wardB = TestSupport.createLocalUser(TestSupport.EMAIL, TestSupport.PASSWORD, "Ward B");
        MainActivity main = TestSupport.signedInMain().get();
        ActivityController<SettingActivity> first = openSettings(main);
        // A first change to Ward B. That settings activity is then taken through pause, stop and
        // destroy, so only the second one stays alive.
        choose(settingsFragment(first.get()), "SETTING_VGROUP_KEY", String.valueOf(wardB));
        first.pause().stop().destroy();
        // back to Ward A from the dashboard: Settings then shows Ward A, and Ward B is a change again
        main.findViewById(R.id.user_info).performClick();
        // Item 0, Ward A, is chosen from the dashboard, so choosing Ward B later in the second
        // settings screen is a real change.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        ActivityController<SettingActivity> settings = openSettings(main);
        // The reopened settings list holds the session's current group key as a string, so
        // Settings follows a group change made elsewhere.
        assertEquals(String.valueOf(main.getSession().getvGroupKey()),
                ((ListPreference) settingsFragment(settings.get()).findPreference("SETTING_VGROUP_KEY")).getValue());
        choose(settingsFragment(settings.get()), "SETTING_VGROUP_KEY", String.valueOf(wardB));

        assertEquals(wardB, main.getSharedPreferences(Session.getSettingPreName(main.getSession().getSignInUserKey()), Context.MODE_PRIVATE)
                .getLong("SETTING_VGROUP_KEY", -1));
        assertEquals("Ward B", main.getSession().getvGroupName());
    }

    @Test
    public void logoOpensAboutWithTheVersion() {
        MainActivity main = TestSupport.signedInMain().get();
        // The logo opens the about dialog. Idling lets it show before the latest dialog is read.
        main.findViewById(R.id.image_irm_logo).performClick();
        ShadowLooper.idleMainLooper();

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("2.7.0.0(37)", ((TextView) about.findViewById(R.id.text_app_info_version)).getText().toString());
        // The build number appears alone in its own field, apart from the full version string.
        assertEquals("37", ((TextView) about.findViewById(R.id.text_app_info_build_no)).getText().toString());
    }

    // --- helpers ---

    /** MainActivity's settings button, then the SettingActivity it starts. */
    private static ActivityController<SettingActivity> openSettings(MainActivity main) {
        // Follows the intent the settings button started, after checking that it targets
        // SettingActivity, and brings that activity up by hand.
        main.findViewById(R.id.button_main_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so the preference rows are laid out and can be clicked.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** MainActivity's patients button, then the HomeActivity it starts. */
    private static HomeActivity openPatientList(MainActivity main) {
        // Same route as openSettings, here for the patients button, without checking the intent's
        // target class.
        main.findViewById(R.id.button_patients).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static PreferenceFragment settingsFragment(SettingActivity activity) {
        // Each settings screen is a PreferenceFragment placed in content_frame. After
        // switchScreen, this returns the newly placed one.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        return (PreferenceFragment) fragment;
    }

    /** The toolbar's settings item, then the screen at that place of the list. */
    private static PreferenceFragment switchScreen(SettingActivity activity, int which) {
        // The screen list is a support-library AlertDialog. It is read through
        // ShadowDialog.getLatestDialog and its own ListView.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the adapter itself, and the index serves as both position and
        // id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        ShadowLooper.idleMainLooper();
        return settingsFragment(activity);
    }

    /** Taps the list preference's row, then the entry with that value in its dialog. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        // The rows of a preference screen hold the Preference objects as adapter items, so the row
        // is found by identity and clicked as a tap would click it.
        ListPreference pref = (ListPreference) fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // If no row holds the preference, nothing is clicked, and the dialog read below is
        // whichever dialog came last.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is picked by the value's position in the preference's entry values.
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
        // the item click closes the dialog through a post on its decor view, which does not run here
        if (dialog.isShowing())
            dialog.dismiss();
        // A second idle lets work posted by the dismissal run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static File writeForm(File dir, String name, String title) throws IOException {
        // mkdirs creates the form directory on first use. The file is then created or overwritten.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            // A minimal QuestionSet whose uid is the file name and whose name is the given title.
            // The title is written as it is, without XML escaping.
            out.write("<QuestionSet uid=\"" + name + "\" tid=\"\" name=\"" + title + "\" format=\"\"/>");
        }
        return file;
    }

    private static boolean hasText(View view, String text) {
        // Searches depth-first. Only a TextView whose whole text equals the string matches; a
        // partial match does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static ImageButton findButton(View view, int drawableRes) {
        // A match is an ImageButton whose drawable Robolectric records as created from that
        // resource id. Buttons without a drawable are passed over.
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() != null
                && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == drawableRes)
            return (ImageButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in order, and the first match found anywhere below wins.
                // Null means there is none below.
                ImageButton found = findButton(((ViewGroup) view).getChildAt(i), drawableRes);
                if (found != null)
                    return found;
            }
        return null;
    }
}
