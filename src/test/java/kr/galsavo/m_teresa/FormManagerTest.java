/*
 * Drives FormManagerActivity under Robolectric the way a signed-in user reaches it: a click on
 * MainActivity's form button, then the activity is built from the intent that click started. Rows
 * are read by having a list's adapter bind a fresh view, confirmation dialogs are answered through
 * clickPositive, and results that arrive later are awaited with waitFor. The tests check the
 * screen against what is really stored: the general form folder from the session, and the
 * application's database.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kr.galsavo.m_teresa.common.Session;

/** Form manager, reached from MainActivity signed in: install, list, delete, share, preview, design. */
@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {

    /**
     * Returns only once the asset library has an adapter, since every test reads getCount on it at
     * once and a null adapter would throw.
     */
    private FormManagerActivity openFormManager() {
        MainActivity main = TestSupport.signedInMain().get();
        main.findViewById(R.id.button_main_form).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        FormManagerActivity fm = Robolectric.buildActivity(FormManagerActivity.class, started).setup().get();
        final ListView assets = fm.findViewById(R.id.layout_asset_library);
        waitFor(() -> assets.getAdapter() != null);
        return fm;
    }

    @Test
    public void installsTwoShippedFormsListsThemAndDeletesOne() {
        FormManagerActivity fm = openFormManager();
        File formDir = new File(session().getGeneralFormDirPath());
        final ListView assets = fm.findViewById(R.id.layout_asset_library);
        final ListView installed = fm.findViewById(R.id.layout_local_library);
        // At least two shipped forms must exist, because the install loop below clicks asset rows
        // 0 and 1.
        assertTrue(assets.getAdapter().getCount() >= 2);

        // the first sign-in installed the shipped forms: start from an empty form folder
        fm.findViewById(R.id.button_delete_all_forms).performClick();
        clickPositive();
        // File.list returns null for a folder that is missing, so this also requires that
        // delete-all empties the form folder without removing it.
        assertEquals(0, formDir.list().length);
        assertEquals(0, installed.getAdapter().getCount());

        for (int i = 0; i < 2; i++)
            assertTrue(row(assets, i).findViewById(R.id.button_download).performClick());
        // The installs finish later, so the test polls until the installed list holds both forms.
        waitFor(() -> installed.getAdapter().getCount() == 2);
        assertEquals(2, formDir.list().length);
        // INVISIBLE rather than GONE: an installed asset's download button is hidden but still
        // keeps its place in the row.
        assertEquals(View.INVISIBLE, row(assets, 0).findViewById(R.id.button_download).getVisibility());

        // The File is taken before the delete so that the test can then check it is gone from the
        // disk.
        File first = (File) installed.getAdapter().getItem(0);
        row(installed, 0).findViewById(R.id.btn_delete).performClick();
        clickPositive();
        assertFalse(first.exists());
        assertEquals(1, installed.getAdapter().getCount());
        assertEquals(1, formDir.list().length);
    }

    @Test
    public void aNonXmlFileInARecycledRowGetsNoButtonsOfTheFormShownBefore() throws Exception {
        FormManagerActivity fm = openFormManager();
        File formDir = new File(session().getGeneralFormDirPath());
        final ListView assets = fm.findViewById(R.id.layout_asset_library);
        final ListView installed = fm.findViewById(R.id.layout_local_library);
        fm.findViewById(R.id.button_delete_all_forms).performClick();
        clickPositive();
        // a file beside the forms shows in the list reloaded after an install
        File notes = new File(formDir, "notes.txt");
        Files.write(notes.toPath(), "ward notes".getBytes(StandardCharsets.UTF_8));
        // Dating notes.txt one minute (60000 ms) back makes the form installed next the newer
        // file, so it lands at position 0 and notes.txt at 1, as the asserts expect.
        assertTrue(notes.setLastModified(System.currentTimeMillis() - 60000));
        assertTrue(row(assets, 0).findViewById(R.id.button_download).performClick());
        // Two rows means one installed form plus notes.txt.
        waitFor(() -> installed.getAdapter().getCount() == 2);
        File form = (File) installed.getAdapter().getItem(0);
        assertEquals(notes, installed.getAdapter().getItem(1));

        // the row view that showed the form is reused for notes.txt
        View recycled = installed.getAdapter().getView(1, row(installed, 0), installed);
        // performClick returns false when no click listener runs, so each of these shows that
        // binding a non-XML file removed the listeners the form's row had.
        assertFalse(recycled.findViewById(R.id.btn_delete).performClick());
        assertFalse(recycled.findViewById(R.id.btn_edit).performClick());
        assertFalse(recycled.findViewById(R.id.btn_share).performClick());
        // The delete button of the reused row did nothing, so the form file is still there.
        assertTrue(form.isFile());
        assertEquals("notes.txt", ((TextView) recycled.findViewById(R.id.text_file_name)).getText().toString());
    }

    @Test
    public void formSharedToTheGroupShowsInTheExtendedTabAndInstallsFromThere() {
        FormManagerActivity fm = openFormManager();
        final ListView installed = fm.findViewById(R.id.layout_local_library);
        final ListView extended = fm.findViewById(R.id.webview_form_download);
        // Nothing has been shared to the group yet.
        assertEquals(0, extended.getAdapter().getCount());
        // No delete-all here, so row 0 is a form that the first sign-in installed.
        File form = (File) installed.getAdapter().getItem(0);
        String title = ((TextView) row(installed, 0).findViewById(R.id.text_file_name)).getText().toString();

        row(installed, 0).findViewById(R.id.btn_share).performClick();
        // Runs the posted work so that the group chooser dialog is showing before its item is
        // clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // the only group
        ShadowLooper.idleMainLooper();

        // stored as a docset under the group's @@template patient with the general form class
        long template = app().getDb().getPatientLocal("@@template", session().getvGroupKey()).optLong("patient_key");
        assertEquals(1, app().getDb().getSpecialDocumentList(template, "1.2.410.200055.140.3.10^^ISO").getCount());
        assertEquals(1, extended.getAdapter().getCount());
        // The extended row only has to begin with the installed title, since it may show more text
        // after it.
        assertTrue(((TextView) row(extended, 0).findViewById(R.id.text_file_name)).getText().toString().startsWith(title));

        // the same form is not shared twice
        row(installed, 0).findViewById(R.id.btn_share).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // A second share of the same form leaves the extended list at one entry.
        assertEquals(1, extended.getAdapter().getCount());

        // installing from the extended tab brings a deleted form back
        form.delete();
        assertTrue(row(extended, 0).findViewById(R.id.button_download).performClick());
        waitFor(form::isFile);
    }

    @Test
    public void previewOpensTheFormInViewModeAndNewFormOpensTheDesigner() {
        FormManagerActivity fm = openFormManager();
        ListView assets = fm.findViewById(R.id.layout_asset_library);
        // A tap on asset row 0 opens a preview of that form and installs nothing.
        assets.performItemClick(row(assets, 0), 0, 0);
        Intent preview = shadowOf(fm).getNextStartedActivity();
        assertEquals(QAFormActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("ViewMode", false));
        assertEquals(1, preview.getIntExtra("ActionMode", -1));
        // The preview intent alone is enough to start the form without the activity finishing at
        // once.
        assertFalse(Robolectric.buildActivity(QAFormActivity.class, preview).setup().get().isFinishing());

        fm.findViewById(R.id.button_new_form).performClick();
        Intent design = shadowOf(fm).getNextStartedActivity();
        assertEquals(QAFormActivity.class.getName(), design.getComponent().getClassName());
        assertTrue(design.getBooleanExtra("DesignMode", false));
        // The designer is started with ActionMode 0, while the preview above uses 1.
        assertEquals(0, design.getIntExtra("ActionMode", -1));
        QAFormActivity designer = Robolectric.buildActivity(QAFormActivity.class, design).setup().get();
        assertFalse(designer.isFinishing());

        // the designer saves the new form into the installed forms
        File formDir = new File(session().getGeneralFormDirPath());
        int before = formDir.list().length;
        // A null view is passed, as in the other save tests. The designer finishes itself after
        // saving.
        designer.onSaveQuestionSet(null);
        assertTrue(designer.isFinishing());
        assertEquals(before + 1, formDir.list().length);
    }

    /**
     * Passing null as convertView binds a brand-new row on each call, so no row carries state over
     * from another.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The first idle shows the dialog that the click posted, and the second runs whatever the
     * positive button posts.
     */
    private static void clickPositive() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets AsyncTasks finish on their background threads and post their results to the main looper. */
    static void waitFor(BooleanSupplier done) {
        // Ten-second deadline, in wall-clock milliseconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The 20 ms pause gives background threads time to finish between idles of the
                // main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs any work that was posted along with the change that made the
        // condition true.
        ShadowLooper.idleMainLooper();
    }

    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    private static Session session() {
        return app().getSession(null);
    }
}
