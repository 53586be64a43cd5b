package kr.galsavo.m_teresa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.galsavo.m_teresa.model.QAFormView;

/** Test fixture: a one-question form opened in QAFormActivity, its answer row, and its save. */
public final class FormAnswerFixture {
    private FormAnswerFixture() {
    }

    /** Opens a form whose only question holds the given Answer element, with results in dir. */
    public static QAFormActivity openForm(File dir, String answer) throws IOException {
        String form = "<QuestionSet tid=\"2.25.7\" uid=\"2.25.7\" name=\"Device\" format=\"\">"
                + "<Display lang=\"en\">Device</Display>"
                + "<Question code=\"Q1\" codingScheme=\"LOCAL\" meaning=\"Reading\" condition=\"true\" min=\"0\" max=\"1\">"
                + "<Display lang=\"en\">Reading</Display>" + answer + "</Question></QuestionSet>";
        File source = new File(dir, "source.xml");
        Files.write(source.toPath(), form.getBytes(StandardCharsets.UTF_8));
        return open(dir, source.getName(), QAFormActivity.CREATE_FROM_FILE, false);
    }

    public static QAFormActivity open(File dir, String fileName, int actionMode, boolean viewMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QAFormActivity.class)
                .putExtra(QAFormActivity.RESULT_DIR, dir)
                .putExtra(QAFormActivity.SOURCE_DIR, dir)
                .putExtra(QAFormActivity.SOURCE_FILENAME, fileName)
                .putExtra(QAFormActivity.ACTION_MODE, actionMode)
                .putExtra(QAFormActivity.VIEW_MODE, viewMode)
                .putExtra(QAFormActivity.PATIENT_KEY, "{\"patient_id_value\":\"P-1\",\"patient_name\":\"Kim\"}")
                .putExtra(QAFormActivity.QUESTIONSET_FILES, new String[0]);
        return Robolectric.buildActivity(QAFormActivity.class, intent).setup().get();
    }

    /** The first question's row as the form's list draws it. */
    public static View row(QAFormActivity qa) {
        QAFormView form = qa.findViewById(R.id.qaform);
        ListView list = (ListView) form.getChildAt(1);
        return list.getAdapter().getView(0, null, list);
    }

    /** Clicks a view of the answer row and returns the activity the form started for result. */
    public static ShadowActivity.IntentForResult click(QAFormActivity qa, int viewId) {
        assertTrue(row(qa).findViewById(viewId).performClick());
        return shadowOf(qa).getNextStartedActivityForResult();
    }

    /** Saves the form (a partial save when answers are missing) and returns the saved XML. */
    public static String save(QAFormActivity qa) throws IOException {
        qa.onSaveQuestionSet(null);
        ShadowLooper.idleMainLooper();
        if (!qa.isFinishing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        File saved = (File) shadowOf(qa).getResultIntent().getSerializableExtra(QAFormActivity.RESULT_FILE);
        return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    }
}
