/*
 * Walks the outreach flow from the signed-in main screen. A new record opens QAFormActivity, and
 * its result is handed back to OutreachActivity with receiveResult before the database and list
 * are checked. The records belong to the group's "@@outreach" patient. The second test opens
 * FormManagerActivity from the outreach screen, checks that it shows outreach forms only, and
 * checks that sharing one stores it as a docset. Both tests read state through the application's
 * DBManager and the signed-in group key.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.model.AssetFile;
import kr.galsavo.m_teresa.model.table.WorklistTableView;

/** Outreach, reached from MainActivity signed in: a new record from an outreach form is saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class OutreachTest {

    @Test
    public void recordMadeWithTheOutreachFormIsSavedAndListed() {
        MainActivity main = TestSupport.signedInMain().get();
        main.findViewById(R.id.button_main_outreach).performClick();
        OutreachActivity outreach = Robolectric.buildActivity(OutreachActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(outreach.isFinishing());
        WorklistTableView list = outreach.findViewById(R.id.layout_docset_list);
        // The list starts empty, so the later count of one comes from this test.
        assertEquals(0, list.getBodyAdapter().getCount());

        outreach.findViewById(R.id.button_new_document).performClick();
        ShadowActivity.IntentForResult form = shadowOf(outreach).getNextStartedActivityForResult();
        assertEquals(QAFormActivity.class.getName(), form.intent.getComponent().getClassName());

        // the shipped outreach form has no required answer: saving it completes the record
        QAFormActivity qa = Robolectric.buildActivity(QAFormActivity.class, form.intent).setup().get();
        // Calling the save handler directly with a null view does what the save button does; the
        // form then finishes with COMPLETED.
        qa.onSaveQuestionSet(null);
        ShadowLooper.idleMainLooper();
        assertTrue(qa.isFinishing());
        assertEquals(QAFormActivity.COMPLETED, shadowOf(qa).getResultCode());

        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        // optLong gives 0 instead of throwing if patient_key is missing.
        long outreachPatient = db.getPatientLocal("@@outreach", db.getSignInVgroupKey()).optLong("patient_key");

        // a cancelled form saves nothing
        shadowOf(outreach).receiveResult(form.intent, QAFormActivity.CANCELED, new Intent());
        ShadowLooper.idleMainLooper();
        // A cancelled result leaves no question set for that patient and form class.
        assertEquals(0, db.getQuestionSetList(outreachPatient, null, "1.2.410.200055.140.3.3^^ISO").getCount());

        shadowOf(outreach).receiveResult(form.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The real result adds exactly one record, both in the database and in the list's adapter.
        assertEquals(1, db.getQuestionSetList(outreachPatient, null, "1.2.410.200055.140.3.3^^ISO").getCount());
        assertEquals(1, list.getBodyAdapter().getCount());

        // the listed record opens for editing in the form screen
        ListView body = list.findViewById(R.id.layout_table_body);
        // The item click selects the row with its item id, and the edit button acts on that
        // selection.
        body.performItemClick(list.getBodyAdapter().getView(0, null, body), 0, list.getBodyAdapter().getItemId(0));
        outreach.findViewById(R.id.button_docset_edit).performClick();
        Intent edit = shadowOf(outreach).getNextStartedActivityForResult().intent;
        // Edit mode is ActionMode 3 with EditMode set, and the form built from it does not finish
        // at once.
        assertEquals(3, edit.getIntExtra("ActionMode", -1));
        assertTrue(edit.getBooleanExtra("EditMode", false));
        assertFalse(Robolectric.buildActivity(QAFormActivity.class, edit).setup().get().isFinishing());
    }

    @Test
    public void editFormsOpensTheFormManagerOnTheOutreachForms() {
        MainActivity main = TestSupport.signedInMain().get();
        main.findViewById(R.id.button_main_outreach).performClick();
        OutreachActivity outreach = Robolectric.buildActivity(OutreachActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        outreach.findViewById(R.id.edit_form).performClick();
        FormManagerActivity fm = Robolectric.buildActivity(FormManagerActivity.class,
                shadowOf(outreach).getNextStartedActivity()).setup().get();
        final ListView assets = fm.findViewById(R.id.layout_asset_library);
        // The asset adapter is set asynchronously, so the test waits until it exists.
        FormManagerTest.waitFor(() -> assets.getAdapter() != null);
        ListView installed = fm.findViewById(R.id.layout_local_library);

        // both lists hold the outreach forms only, not the general ones
        assertEquals(1, assets.getAdapter().getCount());
        assertEquals("Outreach screening", ((AssetFile) assets.getAdapter().getItem(0)).getTitle());
        assertEquals(1, installed.getAdapter().getCount());
        assertEquals(new File(((MyApp) RuntimeEnvironment.getApplication()).getSession(null).getOutreachFormDirPath()),
                ((File) installed.getAdapter().getItem(0)).getParentFile());

        // a shared outreach form is stored as an outreach form docset, like its document
        installed.getAdapter().getView(0, null, installed).findViewById(R.id.btn_share).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // the only group
        ShadowLooper.idleMainLooper();
        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        // The shared form's docset must carry the outreach form class uid under the signed-in
        // group.
        assertEquals("1.2.410.200055.140.3.20", db.getDocsetLocal("2.25.301934662107181952214375460153628820001",
                db.getSignInVgroupKey()).optString("docset_class_uid"));
    }
}
