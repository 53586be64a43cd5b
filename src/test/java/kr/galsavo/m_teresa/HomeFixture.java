package kr.galsavo.m_teresa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import kr.galsavo.m_teresa.db.DBManager;

/** Test helpers for the home screens: open them from MainActivity, fill the patient form, make a record. */
final class HomeFixture {
    private HomeFixture() {
    }

    /** Runs posted work and frames (the toolbar menu, list layouts) and AsyncTasks in place. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Signed in; AsyncTasks run on the calling thread; the public Downloads folder exists as on a device. */
    static MainActivity signedInMain() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        MainActivity main = TestSupport.signedInMain().get();
        settle();
        return main;
    }

    /** Clicks a view of MainActivity that starts HomeActivity, and starts that HomeActivity. */
    static HomeActivity open(MainActivity main, int viewId) {
        main.findViewById(viewId).performClick();
        return start(shadowOf(main).getNextStartedActivity());
    }

    static HomeActivity start(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    static Fragment current(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static DBManager db() {
        return ((MyApp) RuntimeEnvironment.getApplication()).getDb();
    }

    /** Fills NewPatientFragment (shown in home) and presses save. */
    static void savePatient(HomeActivity home, String id, String name, String birth) {
        View v = current(home).getView();
        ((EditText) v.findViewById(R.id.edit_patient_id_value)).setText(id);
        ((EditText) v.findViewById(R.id.edit_patient_name)).setText(name);
        ((EditText) v.findViewById(R.id.edit_patient_birth_dttm)).setText(birth);
        v.findViewById(R.id.button_patient_save).performClick();
        settle();
    }

    /** Opens "new patient" from the dashboard and saves one patient. */
    static HomeActivity createPatient(MainActivity main, String id, String name, String birth) {
        HomeActivity home = open(main, R.id.main_new_patient);
        savePatient(home, id, name, birth);
        return home;
    }

    /** A row view of a table's list, bound by its adapter as the list would. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row at {@code position} after the list has bound all its rows, as a shown list has. */
    static View shownRow(ListView list, int position) {
        View shown = row(list, position);
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            row(list, i);
        return shown;
    }

    /** As AbsListView does on a tap: the row's id is asked for first, then the listener runs. */
    static void clickRow(ListView list, int position) {
        View shown = shownRow(list, position);
        list.performItemClick(shown, position, list.getAdapter().getItemId(position));
        settle();
    }

    static boolean longClickRow(ListView list, int position) {
        View shown = shownRow(list, position);
        long id = list.getAdapter().getItemId(position);
        return list.getOnItemLongClickListener().onItemLongClick(list, shown, position, id);
    }

    /** The first patient row's action button (0 new record with the default form, 2 time series). */
    static View rowAction(ListView list, int position, int button) {
        ViewGroup row = (ViewGroup) row(list, position);
        ViewGroup actions = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        return actions.getChildAt(button);
    }

    /**
     * Fills the form QAFormActivity opened for {@code home} (request 10), saves it (a partial save
     * when the form asks for more answers), and hands its result back to {@code home}.
     */
    static void saveFormResult(Activity home, Intent formIntent) {
        QAFormActivity form = Robolectric.buildActivity(QAFormActivity.class, formIntent).setup().get();
        settle();
        form.onSaveQuestionSet(null);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!form.isFinishing() && dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            Button ok = ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            ok.performClick();
            settle();
        }
        ShadowActivity shadowForm = shadowOf(form);
        shadowOf(home).receiveResult(formIntent, shadowForm.getResultCode(), shadowForm.getResultIntent());
        settle();
    }

    /** Newest file in Downloads whose name ends with {@code suffix}. */
    static File download(String suffix) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File found = null;
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified()))
                    found = f;
        return found;
    }
}
