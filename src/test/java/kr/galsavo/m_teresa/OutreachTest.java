package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.galsavo.m_teresa.db.DBManager;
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
        assertEquals(0, list.getBodyAdapter().getCount());

        outreach.findViewById(R.id.button_new_document).performClick();
        ShadowActivity.IntentForResult form = shadowOf(outreach).getNextStartedActivityForResult();
        assertEquals(QAFormActivity.class.getName(), form.intent.getComponent().getClassName());

        // the form saved unfinished (temporary save), as QAFormActivity returns it
        QAFormActivity qa = Robolectric.buildActivity(QAFormActivity.class, form.intent).setup().get();
        qa.onSaveQuestionSet(null);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(qa.isFinishing());
        assertEquals(QAFormActivity.PARTIAL, shadowOf(qa).getResultCode());

        shadowOf(outreach).receiveResult(form.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        ShadowLooper.idleMainLooper();

        DBManager db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        long outreachPatient = db.getPatientLocal("@@outreach", db.getSignInVgroupKey()).optLong("patient_key");
        assertEquals(1, db.getQuestionSetList(outreachPatient, null, "1.2.410.200055.140.3.3^^ISO").getCount());
        assertEquals(1, list.getBodyAdapter().getCount());
    }
}
