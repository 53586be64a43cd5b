/*
 * Checks that audio and camera answers of a QAFormActivity become files in the form's folder and
 * values in the saved XML. setUp gives each test a signed-in main screen, a fresh temp directory
 * used as the form's folder, and a media player that reports a duration for any source. Each test
 * opens a form through FormAnswerFixture and writes the media file itself at the path the launch
 * intent names, as the recorder or camera would. It then hands the result back with receiveResult
 * and idles the main looper before saving and reading the XML.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.galsavo.m_teresa.audio.AudioEditActivity;
import kr.galsavo.m_teresa.common.Session;

/** Audio and camera image answers of a form: the file made for the answer is saved with the form. */
@RunWith(RobolectricTestRunner.class)
public class MediaAnswerTest {
    private MainActivity mMain;
    private File mDir;

    @Before
    public void setUp() throws IOException {
        mMain = TestSupport.signedInMain().get();
        mDir = Files.createTempDirectory("media").toFile();
        // MediaInfo takes a duration of 2500 ms and a preparation delay of 0, so playback in view
        // mode can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    @Test
    public void audioAnswerIsRecordedRenamedSavedAndThenPlayedInViewMode() throws Exception {
        QAFormActivity qa = FormAnswerFixture.openForm(mDir, "<Answer type=\"audio\" id=\"A1\"/>");
        // click returns the intent started for a result, whose target must be the audio editor.
        ShadowActivity.IntentForResult launch = FormAnswerFixture.click(qa, R.id.button_record);
        assertEquals(AudioEditActivity.class.getName(), launch.intent.getComponent().getClassName());
        // The editor is built from the launch intent so it gets the RESULT_DIR and NEW_FILE_NAME
        // extras the form chose.
        AudioEditActivity editor = Robolectric.buildActivity(AudioEditActivity.class, launch.intent).setup().get();

        // The first click starts recording and the second stops it; the file is written in
        // between, so it exists when recording stops.
        editor.findViewById(R.id.btn_audio_record).performClick();
        // the microphone's sound, as the recorder writes it to the file it was given
        File recorded = new File(launch.intent.getStringExtra("RESULT_DIR")
                + launch.intent.getStringExtra("NEW_FILE_NAME") + ".3gp");
        // The path joins RESULT_DIR directly to NEW_FILE_NAME plus ".3gp", so RESULT_DIR must
        // already end with a separator.
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
        editor.findViewById(R.id.btn_audio_record).performClick();
        ((EditText) editor.findViewById(R.id.audio_file_name)).setText("interview");
        // Saving under the typed name finishes the editor; its result is passed to the form by
        // hand, since the test builds each activity itself.
        editor.findViewById(R.id.btn_audio_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(qa).receiveResult(launch.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The value stored is the new name without its extension, the file is renamed to
        // interview.3gp in the form folder, and the recorded path no longer exists.
        String xml = FormAnswerFixture.save(qa);
        assertTrue(xml, xml.contains(">interview</Value>"));
        assertTrue(new File(mDir, "interview.3gp").isFile());
        assertFalse(recorded.exists());

        // the saved form in view mode: its audio opens the editor read-only and plays
        File saved = (File) shadowOf(qa).getResultIntent().getSerializableExtra(QAFormActivity.RESULT_FILE);
        QAFormActivity viewer = FormAnswerFixture.open(mDir, saved.getName(), QAFormActivity.RELOAD_FROM_FILE, true);
        LinearLayout audios = FormAnswerFixture.row(viewer).findViewById(R.id.layout_audio_list);
        audios.getChildAt(0).performClick();
        ShadowActivity.IntentForResult view = shadowOf(viewer).getNextStartedActivityForResult();
        // View mode hides the record button, and play sets the playing status, which needs the
        // duration that setUp provides.
        assertEquals("VIEW_MODE", view.intent.getStringExtra("MODE"));
        AudioEditActivity player = Robolectric.buildActivity(AudioEditActivity.class, view.intent).setup().get();
        assertEquals(View.GONE, player.findViewById(R.id.btn_audio_record).getVisibility());
        player.findViewById(R.id.btn_audio_play).performClick();
        assertEquals(player.getString(R.string.audio_playing), ((TextView) player.findViewById(R.id.audio_status)).getText().toString());
    }

    @Test
    public void typingTheOtherAnswerOfASingleChoiceQuestionDeletesItsRecording() throws Exception {
        // The recording exists before the form opens, and the stored value "rec" is its name
        // without ".3gp".
        File recorded = new File(mDir, "rec.3gp");
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
        QAFormActivity qa = FormAnswerFixture.openForm(mDir, "<Answer type=\"audio\" id=\"A1\"><Value>rec</Value></Answer>"
                + "<Answer type=\"text\" id=\"T1\"><Value></Value></Answer>");
        View row = FormAnswerFixture.row(qa);
        // The audio list holds one child for each recorded value, here one.
        assertEquals(1, ((LinearLayout) row.findViewById(R.id.layout_audio_list)).getChildCount());

        ((EditText) row.findViewById(R.id.edit_text_value)).setText("no voice");
        // Typing into the question's other answer clears the audio list and deletes the recording
        // on disk, and the saved XML keeps the typed text without "rec".
        assertEquals(0, ((LinearLayout) row.findViewById(R.id.layout_audio_list)).getChildCount());
        assertFalse(recorded.exists());
        String xml = FormAnswerFixture.save(qa);
        assertTrue(xml, xml.contains(">no voice</Value>") && !xml.contains(">rec</Value>"));
    }

    @Test
    public void audioAnswerIsCompleteFromItsMinimumNumberOfRecordings() throws Exception {
        // min and max bound the number of recordings, and %s receives the Value elements.
        String answer = "<Answer type=\"audio\" id=\"A1\" min=\"1\" max=\"2\">%s</Answer>";
        // Each Value names one of these files without its extension.
        for (String name : new String[]{"first.3gp", "second.3gp"}) {
            Files.write(new File(mDir, name).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
        }
        QAFormActivity two = FormAnswerFixture.openForm(mDir, String.format(answer, "<Value>first</Value><Value>second</Value>"));
        // Two recordings meet min="1", so saving finishes with COMPLETED as the result code.
        two.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(QAFormActivity.COMPLETED, shadowOf(two).getResultCode());

        // none recorded: the form asks whether to save it as partial
        QAFormActivity none = FormAnswerFixture.openForm(mDir, String.format(answer, ""));
        none.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        // Because the activity is not finishing, the save is held until that question is answered.
        assertFalse(none.isFinishing());
    }

    @Test
    public void capturedImageIsSavedAsTheImageAnswer() throws Exception {
        QAFormActivity qa = FormAnswerFixture.openForm(mDir, "<Answer type=\"image\" id=\"I1\"/>");
        // The capture intent's EXTRA_OUTPUT names the file the form expects the picture in.
        ShadowActivity.IntentForResult camera = FormAnswerFixture.click(qa, R.id.button_capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera writes the picture into the file the form asked for
        File picture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small 16 by 12 JPEG is enough to give the answer a real image file.
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the form must rely on the file at EXTRA_OUTPUT.
        shadowOf(qa).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        String xml = FormAnswerFixture.save(qa);
        // The answer's value is the picture's file name without ".jpg", and the file must still be
        // there after saving.
        String uid = picture.getName().replace(".jpg", "");
        assertTrue(xml, xml.contains(uid));
        assertTrue(picture.isFile());
    }

    @Test
    public void imageOfARecordMadeFromThePatientListKeepsTheFormsStartTime() throws Exception {
        // a form with an image answer in the user's form folder, where the form library puts it
        Session session = ((MyApp) RuntimeEnvironment.getApplication()).getSession(null);
        // The form is stored under its uid plus ".xml" in the session's general form folder;
        // mkdirs creates that folder if needed.
        File form = new File(session.getGeneralFormDirPath(), "2.25.8.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), ("<QuestionSet tid=\"2.25.8\" uid=\"2.25.8\" name=\"Wound\" format=\"\">"
                + "<Display lang=\"en\">Wound</Display><Question code=\"Q1\" codingScheme=\"LOCAL\" meaning=\"Photo\""
                + " condition=\"true\" min=\"0\" max=\"1\"><Display lang=\"en\">Photo</Display>"
                + "<Answer type=\"image\" id=\"I1\"/></Question></QuestionSet>").getBytes(StandardCharsets.UTF_8));

        // the patient's select-form button, the form picked, a photo taken and the form saved back to the list
        HomeActivity home = HomeFixture.createPatient(mMain, "M-1", "Han Mira", "");
        // Button index 1 of the first row is the select-form button; the dialog item is then
        // picked by the title's index in the session's docset titles.
        HomeFixture.rowAction((ListView) home.findViewById(R.id.layout_table_body), 0, 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(session.getDocsetTitles().indexOf("Wound"));
        Intent formIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        QAFormActivity qa = Robolectric.buildActivity(QAFormActivity.class, formIntent).setup().get();
        ShadowActivity.IntentForResult camera = FormAnswerFixture.click(qa, R.id.button_capture);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(qa).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        FormAnswerFixture.save(qa);
        // The form's result is handed back to the home screen, which stores the record, and settle
        // lets that work finish.
        shadowOf(home).receiveResult(formIntent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        HomeFixture.settle();

        // the image's record row has the form's start time, as the form's own row
        JSONObject docset = HomeFixture.db().getDocsetLocal(formIntent.getStringExtra("DocSetUid"));
        JSONArray docs = HomeFixture.db().getDocumentsLocal(docset.getLong("docset_key"));
        // The docset holds two documents, the form and the image, each checked with its mime type
        // as the failure message.
        assertEquals(2, docs.length());
        // The expected start time is the ServiceStartTime the home screen put into the form's
        // intent.
        String start = formIntent.getStringExtra("ServiceStartTime");
        for (int i = 0; i < docs.length(); i++)
            assertEquals(docs.getJSONObject(i).getString("mime_type"), start, docs.getJSONObject(i).getString("service_start_dttm"));
    }
}
