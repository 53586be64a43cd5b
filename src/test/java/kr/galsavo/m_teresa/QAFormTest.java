/*
 * Robolectric tests that drive the QA form screens of a signed-in app end to end: recording a
 * patient's answers on the shipped sample form, editing that record, designing and editing forms,
 * saving a record as a form or as a PDF, calculated answers, temporary saves and reloading records
 * from XML files. Each test starts from the state set in signInWithOnePatient: one fresh patient
 * and the sample form as the default for a new record. Records are usually made with
 * fillAndSaveNewRecord and then opened from the worklist with openDetailFromWorklist, so those two
 * run in that order. A QAFormActivity result is passed back to the starting HomeActivity by hand
 * through receiveResult, and the looper is idled after each click so posted work runs before the
 * checks.
 */
package kr.galsavo.m_teresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.model.Question;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.DateAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.model.answer.TimeAnswer;
import kr.galsavo.m_teresa.model.pdf.PdfDocumentShadow;

/**
 * QA forms from MainActivity signed in: a patient's new record on the sample form, its edit, the
 * form designer, a record saved as a form and written as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")   // tall enough that every question row of the sample form is laid out
public class QAFormTest {
    /**
     * File name of the shipped general form inside the general form directory; tests open it, edit
     * it in place, and leave it out when looking for newly made forms.
     */
    static final String SAMPLE_FORM = "2.25.301934662107181952214375460153628810001.xml";

    /**
     * Set again before each test: the signed-in MainActivity whose buttons open the form manager.
     */
    private MainActivity main;
    private DBManager db;
    /**
     * Key of the one patient created in setup; record queries filter on it, so each test sees only
     * its own records.
     */
    private long patientKey;

    /**
     * ANDROID_ID is set before MainActivity is built. commit() writes the preference at once, so
     * DEFAULT_DOCUMENT is already present when any HomeActivity later reads the user's session
     * preferences.
     */
    @Before
    public void signInWithOnePatient() {
        // a device's ANDROID_ID, which the designer uses to make codes for new questions
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        main = TestSupport.signedInMain().get();
        db = app().getDb();
        // The returned key is the patient whose default-form button the patient list shows and
        // whose records the tests query.
        patientKey = db.createPatientLocal("P-0001", "Test Patient", "F", null, "1980-01-02T00:00:00.000+0000", "Main St 1", "555-0100", "");
        // the user's default form for a new record: the shipped general sample form
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(Session.getSessionPreName(session().getSignInUserKey()), 0).edit()
                .putString("DEFAULT_DOCUMENT", new File(session().getGeneralFormDirPath(), SAMPLE_FORM).getPath()).commit();
    }

    /**
     * A complete save gives status "A", places the XML under a docset folder, and the worklist
     * detail then shows the typed text.
     */
    @Test
    public void newRecordFromThePatientListIsSavedWithTheTypedValuesAndListed() {
        HomeActivity home = home(2);
        long docsetKey = fillAndSaveNewRecord(home);

        // With null filters this returns every record of the patient; the patient is new, so
        // exactly one record exists.
        Cursor docs = db.getQuestionSetList(patientKey, null, null);
        assertEquals(1, docs.getCount());
        docs.moveToFirst();
        assertEquals(docsetKey, docs.getLong(docs.getColumnIndex("docset_key")));
        assertEquals("A", docs.getString(docs.getColumnIndex("document_status")));
        // location_path is stored relative to MyKey.ROOT_PATH, so the root is prefixed to reach
        // the file.
        File xml = new File(MyKey.ROOT_PATH + docs.getString(docs.getColumnIndex("location_path")));
        docs.close();
        assertTrue(xml.getParentFile().getPath().contains("docset"));
        QuestionSet saved = load(xml);
        // Question indexes follow fillAndSaveNewRecord: 0 text, 1 weight, 4 a code question with
        // two answers where only the second was ticked, 5 date and 6 time.
        assertEquals("Headache", ((TextAnswer) answer(saved, 0, 0)).getTextValue(0));
        assertEquals(new BigDecimal("70.5"), ((NumAnswer) answer(saved, 1, 0)).getNumValue(0));
        assertFalse(((CodeAnswer) answer(saved, 4, 0)).isSelected());
        assertTrue(((CodeAnswer) answer(saved, 4, 1)).isSelected());
        assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(((DateAnswer) answer(saved, 5, 0)).getDateValue(0)));
        assertEquals("09:30", new SimpleDateFormat("HH:mm").format(((TimeAnswer) answer(saved, 6, 0)).getTimeValue(0)));   // "HHmm" typed

        // the worklist lists the record; its row opens the detail showing the saved answers
        ListView detail = questionList(openDetailFromWorklist(home(1), docsetKey).findViewById(R.id.qaform_view));
        assertTrue(textOf(detail).contains("Headache"));
    }

    /**
     * Editing a saved record keeps the first XML document and adds a second one in the same docset
     * that points back to it.
     */
    @Test
    public void editingARecordSavesAReplacementDocument() {
        long docsetKey = fillAndSaveNewRecord(home(2));
        HomeActivity home = home(1);
        // Captured before the edit so its uid can be matched against the replacement's related
        // uid.
        JSONObject original = xmlDocuments(docsetKey).get(0);
        View detail = openDetailFromWorklist(home, docsetKey);

        detail.findViewById(R.id.button_docset_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("EditMode", false));
        // Built directly from the captured intent, since Robolectric records the start without
        // launching the activity.
        QAFormActivity qa = Robolectric.buildActivity(QAFormActivity.class, started.intent).setup().visible().get();
        EditText weight = row(questionList(qa), 1).findViewById(R.id.edit_num_value);
        // The edit form comes up filled with the saved weight, which shows the record file was
        // loaded.
        assertEquals("70.5", weight.getText().toString());
        weight.setText("68");
        save(home, started, qa);

        List<JSONObject> documents = xmlDocuments(docsetKey);
        // Two XML documents are expected after the edit. Their order is not assumed, so the
        // replacement is the one whose uid differs from the original's.
        assertEquals(2, documents.size());
        JSONObject replacement = documents.get(0).optString("document_uid").equals(original.optString("document_uid"))
                ? documents.get(1) : documents.get(0);
        assertEquals(original.optString("document_uid"), replacement.optString("related_document_uid"));
        assertEquals("RPLC", replacement.optString("relation_type"));
        QuestionSet edited = load(new File(MyKey.ROOT_PATH + replacement.optString("location_path")));
        assertEquals(new BigDecimal("68"), ((NumAnswer) answer(edited, 1, 0)).getNumValue(0));
        // An answer left untouched in the edit carries over into the replacement.
        assertEquals("Headache", ((TextAnswer) answer(edited, 0, 0)).getTextValue(0));
    }

    /**
     * Builds a one-question form with one answer of each of the twelve types, saves it to the
     * general form directory, and checks that the form manager lists it.
     */
    @Test
    public void designerBuildsANewFormWithEveryAnswerTypeThatTheFormManagerLists() {
        main.findViewById(R.id.button_main_form).performClick();
        // The controller is kept so that returning from the designer can be played through the
        // lifecycle at the end.
        ActivityController<FormManagerActivity> fmc = Robolectric.buildActivity(FormManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        FormManagerActivity fm = fmc.get();
        fm.findViewById(R.id.button_new_form).performClick();
        Intent design = shadowOf(fm).getNextStartedActivity();
        QAFormActivity qa = Robolectric.buildActivity(QAFormActivity.class, design).setup().visible().get();

        qa.findViewById(R.id.button_addnew_question).performClick();
        // Idling lets the add-question dialog be shown, so getLatestAlertDialog returns it and not
        // an older one.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("completeTextView")).setText("Body weight");
        // The typed meaning is confirmed here; the saved question code later comes from the
        // meaning list.
        clickPositive();
        ListView questions = questionList(qa);
        assertEquals(1, questions.getAdapter().getCount());
        // an answer of every type; a code answer takes its meaning, the others a value count
        int[] addButtons = {R.id.button_addnew_textanswer, R.id.button_addnew_numanswer, R.id.button_addnew_codeanswer,
                R.id.button_addnew_pnameanswer, R.id.button_addnew_uidrefanswer, R.id.button_addnew_datetimeanswer,
                R.id.button_addnew_dateanswer, R.id.button_addnew_timeanswer, R.id.button_addnew_calanswer,
                R.id.button_addnew_imageanswer, R.id.button_addnew_audioanswer, R.id.button_addnew_waveformanswer};
        // Each pass clicks one add button on row 0 and confirms the dialog it opens. Only the
        // code-answer dialog is given text, and the others are confirmed as they open.
        for (int button : addButtons) {
            row(questions, 0).findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            if (button == R.id.button_addnew_codeanswer)
                ((EditText) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                        .findViewWithTag("completeTextView")).setText("Yes");
            clickPositive();
        }
        Question question = (Question) questions.getAdapter().getItem(0);
        // One answer per button, twelve in all.
        assertEquals(addButtons.length, question.getAnswerCount());
        // each answer's editor opens on its own fields and takes the confirmation
        for (int i = 0; i < addButtons.length; i++) {
            // viewsWithId walks the row depth first, so the i-th edit button is taken to belong to
            // the i-th answer in the list.
            viewsWithId(row(questions, 0), R.id.button_edit_answer).get(i).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(((TextView) editor.findViewById(R.id.text_title)).getText().length() > 0);
            // The calculated-answer editor stays open on an empty formula and closes only after
            // one is typed.
            if (addButtons[i] == R.id.button_addnew_calanswer) {
                clickPositive();
                assertTrue(editor.isShowing());                       // an empty formula is refused
                ((EditText) editor.findViewById(R.id.edit_result)).setText("SUM(1,2)");
            }
            clickPositive();
            // The answer type is the failure message, so a failing run names the editor that
            // stayed open.
            assertFalse(question.getAnswerList().get(i).getType(), editor.isShowing());
        }

        qa.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        // A successful save finishes the designer.
        assertTrue(qa.isFinishing());
        File formDir = new File(session().getGeneralFormDirPath());
        // load asserts that each file parses, so any unreadable file in the directory fails the
        // test here too.
        File[] newForms = formDir.listFiles((dir, name) -> !name.equals(SAMPLE_FORM) && load(new File(dir, name)).getTitle().equals("New Form"));
        assertEquals(1, newForms.length);
        QuestionSet form = load(newForms[0]);
        // The file is named after the form's unique id.
        assertEquals(form.getUniqueId() + ".xml", newForms[0].getName());
        assertEquals("29463-7", form.getQuestionList().get(0).getCode());   // the code the meaning list gives
        List<String> types = new ArrayList<>();
        for (kr.galsavo.m_teresa.model.Answer a : form.getQuestionList().get(0).getAnswerList())
            types.add(a.getType());
        // Saved answers keep the order in which the add buttons were pressed.
        assertEquals(Arrays.asList("text", "num", "code", "pname", "uidref", "datetime", "date", "time", "cal",
                "image", "audio", "waveform"), types);
        // Index 2 is the code answer, whose code comes from the meaning "Yes"; index 8 is the
        // calculated one.
        assertEquals("373066001", ((CodeAnswer) form.getQuestionList().get(0).getAnswerList().get(2)).getCode());
        assertEquals("SUM(1,2)", ((CalAnswer) form.getQuestionList().get(0).getAnswerList().get(8)).getCalValue(0));

        // Cycling through stop and restart plays the return from the designer so the form manager
        // reloads its library.
        fmc.pause().stop().restart().start().resume();                 // back from the designer
        ListView installed = fm.findViewById(R.id.layout_local_library);
        // The library list fills later and its adapter may still be null, so polling goes on until
        // the new form's File appears among its items.
        waitFor(() -> {
            for (int i = 0; installed.getAdapter() != null && i < installed.getAdapter().getCount(); i++)
                if (newForms[0].equals(installed.getAdapter().getItem(i)))
                    return true;
            return false;
        });
    }

    /**
     * The sample form's first question has one text answer, so a minimum of 2 is refused with a
     * toast giving the range 0 to 1, while 1 is accepted and saved.
     */
    @Test
    public void designerRefusesAQuestionMinimumAboveItsAnswerCountAndSavesAValidOne() {
        main.findViewById(R.id.button_main_form).performClick();
        FormManagerActivity fm = Robolectric.buildActivity(FormManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Called directly with the file name, which starts the designer on the sample form.
        fm.onEditForm(SAMPLE_FORM);
        QAFormActivity qa = open(shadowOf(fm).getNextStartedActivity());

        row(questionList(qa), 0).findViewById(R.id.button_edit_question).performClick();   // one text answer
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_min)).setText("2");
        // The button is clicked on this dialog itself so that the same dialog is checked for
        // staying open afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(qa.getString(R.string.min_max_range_n_m, 0, 1), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_min)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        qa.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(qa.isFinishing());
        // The edit is written back over the sample file itself.
        QuestionSet form = load(new File(session().getGeneralFormDirPath(), SAMPLE_FORM));
        assertEquals(1, form.getQuestionList().get(0).getMin());
        // The question code is unchanged by editing its minimum.
        assertEquals("10154-3", form.getQuestionList().get(0).getCode());
    }

    /**
     * Saving a record as a form, with its values kept, writes one new file to the general form
     * directory and registers it in the session.
     */
    @Test
    public void aRecordIsSavedAsANewFormWithItsValues() {
        long docsetKey = fillAndSaveNewRecord(home(2));
        HomeActivity home = home(1);
        View detail = openDetailFromWorklist(home, docsetKey);

        // Names present before the save, used to single out the one new file.
        List<String> before = Arrays.asList(new File(session().getGeneralFormDirPath()).list());
        overflowMenu(detail, R.id.save_as_form);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.check_save_value)).setChecked(true);
        clickPositive();

        File[] copies = new File(session().getGeneralFormDirPath()).listFiles((dir, name) -> !before.contains(name));
        assertEquals(1, copies.length);
        QuestionSet copy = load(copies[0]);
        assertTrue(copy.getTitle(), copy.getTitle().startsWith("General check-up ("));
        assertEquals("Headache", ((TextAnswer) answer(copy, 0, 0)).getTextValue(0));
        // The session's docset values must include the path of the new form.
        assertTrue(session().getDocsetValues().contains(copies[0].getPath()));
    }

    /**
     * Writing a record as a PDF creates a file in the public downloads directory, named from the
     * typed text.
     */
    @Test
    @Config(shadows = PdfDocumentShadow.class)   // the host has no native PDF writer
    public void aRecordIsWrittenAsAPdf() throws Exception {
        long docsetKey = fillAndSaveNewRecord(home(2));
        HomeActivity home = home(1);
        View detail = openDetailFromWorklist(home, docsetKey);

        overflowMenu(detail, R.id.create_document_pdf);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_file_name)).setText("record one");
        clickPositive();

        // The typed name "record one" is expected as "record_one.pdf", with the space turned into
        // an underscore and the extension added.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "record_one.pdf");
        // length() is 0 while the file does not yet exist, so the poll waits until the file is
        // both created and written.
        waitFor(() -> pdf.length() > 0);
        // ASCII decoding is enough to find the header and the page box tokens in the raw bytes.
        String written = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(written.startsWith("%PDF-"));
        assertTrue(written.contains("/MediaBox [0 0 595 842]"));          // A4 pages
    }

    /**
     * Before the numbers are typed, row 3 shows the failure text. With weight 70.5 and height 170
     * the formula gives 70.5×10000 = 705000 divided by 170×170 = 28900, which is 24.39446…, shown
     * as 24.3945.
     */
    @Test
    public void calculatedAnswerFailsUntilItsNumbersAreTypedThenShowsTheFormulaResult() {
        QAFormActivity qa = open(newRecord(home(2)).intent);
        ListView questions = questionList(qa);
        // BMI = DIV(MUL(N1_1,10000),MUL(N2_1,N2_1)) on the weight and height answers
        assertEquals(qa.getString(R.string.calculation_failed),
                ((TextView) row(questions, 3).findViewById(R.id.text_value)).getText().toString());
        type(row(questions, 1), R.id.edit_num_value, "70.5");
        type(row(questions, 2), R.id.edit_num_value, "170");
        row(questions, 3).findViewById(R.id.button_calculate).performClick();
        assertEquals("24.3945", ((TextView) row(questions, 3).findViewById(R.id.text_value)).getText().toString());
    }

    /**
     * A temporary save of a new record returns PARTIAL and stores it with status "T". Reopening
     * that record and saving it temporarily again is refused: the form stays open with an error
     * dialog and no second XML document is added.
     */
    @Test
    public void temporarySaveKeepsANewRecordPartialButIsRefusedWhileEditingIt() {
        HomeActivity patients = home(2);
        ShadowActivity.IntentForResult started = newRecord(patients);
        QAFormActivity qa = open(started.intent);
        type(row(questionList(qa), 0), R.id.edit_text_value, "Cough");
        saveDropDown(qa, R.id.temp_save);
        assertEquals(QAFormActivity.PARTIAL, shadowOf(qa).getResultCode());
        // The host applies the PARTIAL result, and only then does the record reach the database.
        shadowOf(patients).receiveResult(started.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        ShadowLooper.idleMainLooper();
        Cursor docs = db.getQuestionSetList(patientKey, null, null);
        docs.moveToFirst();
        assertEquals("T", docs.getString(docs.getColumnIndex("document_status")));
        long docsetKey = docs.getLong(docs.getColumnIndex("docset_key"));
        docs.close();

        HomeActivity worklist = home(1);
        openDetailFromWorklist(worklist, docsetKey).findViewById(R.id.button_docset_edit).performClick();
        QAFormActivity edit = open(shadowOf(worklist).getNextStartedActivityForResult().intent);
        saveDropDown(edit, R.id.temp_save);
        // The refused save leaves the edit form open.
        assertFalse(edit.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // msg_error_temp_save
        assertEquals(1, xmlDocuments(docsetKey).size());
    }

    /**
     * Reloading a record file keeps its tid as the template id, keeps a number at the edge of its
     * range, and keeps a slot for each stored value even when that value cannot be read.
     */
    @Test
    public void reloadedRecordKeepsItsTemplateIdAndTheSlotsOfItsStoredValues() throws Exception {
        File dir = Files.createTempDirectory("reload").toFile();
        // %1$s does not move the ordinary index, so in each question the code, meaning and display
        // all take the first argument and the last %s takes the answer XML.
        String question = "<Question code=\"%s\" codingScheme=\"LOCAL\" meaning=\"%1$s\" condition=\"true\" min=\"0\" max=\"1\">"
                + "<Display lang=\"en\">%1$s</Display>%s</Question>";
        // The three questions hold a number equal to its min_range, a number that is not numeric,
        // and a date answer with two values of which only the second uses dashes.
        String record = "<QuestionSet tid=\"2.25.9\" uid=\"2.25.10\" name=\"Visit\" format=\"\"><Display lang=\"en\">Visit</Display>"
                + String.format(question, "Dose", "<Answer type=\"num\" id=\"N1\" min_range=\"0.1\" max_range=\"10\"><Value>0.1</Value></Answer>")
                + String.format(question, "Count", "<Answer type=\"num\" id=\"N2\"><Value>n/a</Value></Answer>")
                + String.format(question, "Visits", "<Answer type=\"date\" id=\"D1\" max=\"2\">"
                        + "<Value>2020/01/02</Value><Value>2020-03-04</Value></Answer>")
                + "</QuestionSet>";
        Files.write(new File(dir, "2.25.10.xml").toPath(), record.getBytes(StandardCharsets.UTF_8));
        // The record is opened through the fixture in RELOAD_FROM_FILE mode.
        QAFormActivity qa = FormAnswerFixture.open(dir, "2.25.10.xml", QAFormActivity.RELOAD_FROM_FILE, false);

        qa.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(QAFormActivity.COMPLETED, shadowOf(qa).getResultCode());     // 0.1 is within its range from 0.1
        // The result intent carries the saved file as a Serializable under RESULT_FILE.
        QuestionSet saved = load((File) shadowOf(qa).getResultIntent().getSerializableExtra(QAFormActivity.RESULT_FILE));
        assertEquals("2.25.9", saved.getTemplateId());
        assertEquals(new BigDecimal("0.1"), ((NumAnswer) answer(saved, 0, 0)).getNumValue(0));
        // The unreadable value still has its slot: one value, and it is null.
        assertEquals(1, answer(saved, 1, 0).getValueCount());
        assertNull(((NumAnswer) answer(saved, 1, 0)).getNumValue(0));
        DateAnswer visits = (DateAnswer) answer(saved, 2, 0);
        assertEquals(2, visits.getValueCount());
        // The slash-formatted first date loads as null, and the second keeps its position.
        assertNull(visits.getDateValue(0));
        assertEquals("2020-03-04", new SimpleDateFormat("yyyy-MM-dd").format(visits.getDateValue(1)));
    }

    /**
     * Changing only the second of two date fields saves the new value there and leaves the first
     * date as it was.
     */
    @Test
    public void typingOneDateSlotKeepsTheDateInTheOther() throws Exception {
        File dir = Files.createTempDirectory("slots").toFile();
        String record = "<QuestionSet tid=\"2.25.9\" uid=\"2.25.11\" name=\"Visit\" format=\"\"><Display lang=\"en\">Visit</Display>"
                + "<Question code=\"Visits\" codingScheme=\"LOCAL\" meaning=\"Visits\" condition=\"true\" min=\"0\" max=\"1\">"
                + "<Display lang=\"en\">Visits</Display><Answer type=\"date\" id=\"D1\" max=\"2\">"
                + "<Value>2020-01-02</Value><Value>2020-03-04</Value></Answer></Question></QuestionSet>";
        Files.write(new File(dir, "2.25.11.xml").toPath(), record.getBytes(StandardCharsets.UTF_8));
        QAFormActivity qa = FormAnswerFixture.open(dir, "2.25.11.xml", QAFormActivity.RELOAD_FROM_FILE, false);

        ((EditText) viewsWithId(row(questionList(qa), 0), R.id.edit_date_value).get(1)).setText("2020-05-06");
        qa.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        DateAnswer visits = (DateAnswer) answer(load((File) shadowOf(qa).getResultIntent().getSerializableExtra(QAFormActivity.RESULT_FILE)), 0, 0);
        assertEquals("2020-01-02", visits.getDateValueToString(0));
        assertEquals("2020-05-06", visits.getDateValueToString(1));
    }

    /**
     * From the patient list: the patient's default-form button opens QAFormActivity on the sample
     * form; answers are typed in, saved complete, and the result goes back to HomeActivity.
     */
    private long fillAndSaveNewRecord(HomeActivity patients) {
        // Rows 0 to 6 are the seven questions of the sample form. Row 3, the calculated answer, is
        // left alone.
        ShadowActivity.IntentForResult started = newRecord(patients);
        QAFormActivity qa = open(started.intent);
        ListView questions = questionList(qa);
        // All seven questions are present, which the fixed row indexes below depend on.
        assertEquals(7, questions.getAdapter().getCount());
        type(row(questions, 0), R.id.edit_text_value, "Headache");
        type(row(questions, 1), R.id.edit_num_value, "70.5");
        type(row(questions, 2), R.id.edit_num_value, "170");
        codeBox(row(questions, 4), 1).performClick();                 // Smoker: No
        type(row(questions, 5), R.id.edit_date_value, "2026-12-01");
        // Four digits are typed, and the save stores them as hours and minutes.
        type(row(questions, 6), R.id.edit_time_value, "0930");
        save(patients, started, qa);
        // Takes the docset key from the first record of the patient, which is the only one when
        // this runs once in a test.
        Cursor docs = db.getQuestionSetList(patientKey, null, null);
        docs.moveToFirst();
        long docsetKey = docs.getLong(docs.getColumnIndex("docset_key"));
        docs.close();
        return docsetKey;
    }

    /** The patient's default-form button in the patient list; returns the QAFormActivity start. */
    private static ShadowActivity.IntentForResult newRecord(HomeActivity patients) {
        // The button is found by its drawable resource, searched across the whole window.
        ImageButton defaultForm = findImageButton(patients.getWindow().getDecorView(), R.drawable.ic_default_form);
        assertNotNull(defaultForm);
        defaultForm.performClick();
        ShadowActivity.IntentForResult started = shadowOf(patients).getNextStartedActivityForResult();
        // Request code 10 is the one the patient list uses to start a new record.
        assertEquals(10, started.requestCode);
        return started;
    }

    /**
     * setup and visible lay out the list, which row() needs to find child views.
     */
    private static QAFormActivity open(Intent intent) {
        return Robolectric.buildActivity(QAFormActivity.class, intent).setup().visible().get();
    }

    /**
     * Opens the save drop-down and invokes its item listener with the chosen menu item, because a
     * popup item cannot be clicked through the view tree.
     */
    private static void saveDropDown(QAFormActivity qa, int itemId) {
        qa.findViewById(R.id.button_save_dropdown).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Saves complete, checks that the form finished with COMPLETED, then delivers the result to
     * the host, which Robolectric does not do by itself. Idling afterwards lets the host finish
     * storing the record.
     */
    private static void save(HomeActivity host, ShadowActivity.IntentForResult started, QAFormActivity qa) {
        qa.findViewById(R.id.button_save_question_set).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(qa.isFinishing());
        assertEquals(QAFormActivity.COMPLETED, shadowOf(qa).getResultCode());
        shadowOf(host).receiveResult(started.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the worklist row of the docset, as a user opens a record; returns the detail view. */
    private static View openDetailFromWorklist(HomeActivity worklist, long docsetKey) {
        ListView rows = worklist.findViewById(R.id.layout_table_body);
        // The worklist fills later, so polling continues until its first row is the wanted docset;
        // the row is then clicked at position 0.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && ((Cursor) rows.getItemAtPosition(0)).getLong(((Cursor) rows.getItemAtPosition(0)).getColumnIndex("docset_key")) == docsetKey);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowLooper.idleMainLooper();
        // The detail view is the fragment shown in content_frame after the click.
        return worklist.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Opens the detail's overflow menu and invokes the chosen item's listener directly, as in
     * saveDropDown.
     */
    private static void overflowMenu(View detail, int itemId) {
        detail.findViewById(R.id.button_docset_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A docset may hold documents other than XML, so only those whose location_path ends in ".xml"
     * are returned, in the order the database gives them.
     */
    private List<JSONObject> xmlDocuments(long docsetKey) {
        JSONArray all = db.getDocumentsLocal(docsetKey);
        List<JSONObject> xml = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optString("location_path").endsWith(".xml"))
                xml.add(all.optJSONObject(i));
        return xml;
    }

    /**
     * Fails the test with the file path if the import returns false, so callers always get a
     * parsed set.
     */
    private static QuestionSet load(File file) {
        QuestionSet set = new QuestionSet();
        assertTrue(file.getPath(), set.importFromFile(file));
        return set;
    }

    /**
     * Each row's view is built fresh from the adapter, so rows off screen are included as well as
     * laid-out ones.
     */
    private static String textOf(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            collectText(list.getAdapter().getView(i, null, list), b);
        return b.toString();
    }

    /**
     * Depth first; EditText extends TextView, so typed field values are gathered along with
     * labels.
     */
    private static void collectText(View v, StringBuilder b) {
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectText(((ViewGroup) v).getChildAt(i), b);
    }

    // --- helpers ---

    private HomeActivity home(int call) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("call", call);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static ListView questionList(QAFormActivity qa) {
        return questionList(qa.findViewById(R.id.qaform));
    }

    /** QAFormView's question list: its child 1 as inflated (design mode puts its panel before it). */
    static ListView questionList(View qaFormView) {
        ViewGroup form = (ViewGroup) qaFormView;
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof ListView)
                return (ListView) form.getChildAt(i);
        // Reached when the form view has no ListView child at all.
        throw new AssertionError("no question list");
    }

    /** The laid-out row of a question. */
    static View row(ListView list, int position) {
        // Idling first lets pending layout run. The child index is offset by the first visible
        // position, and a row that is not laid out gives null and fails with its position.
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not laid out", row);
        return row;
    }

    static void type(View row, int editId, String text) {
        ((EditText) row.findViewById(editId)).setText(text);
    }

    /**
     * Takes the index-th child of the row's answer list and returns that answer's selection
     * checkbox.
     */
    static CheckBox codeBox(View row, int index) {
        ViewGroup answers = row.findViewById(R.id.layout_answer_list);
        return (CheckBox) answers.getChildAt(index).findViewById(R.id.check_code_select);
    }

    /**
     * Question and answer indexes are both zero-based; an index out of range throws from the list.
     */
    static kr.galsavo.m_teresa.model.Answer answer(QuestionSet set, int question, int answer) {
        Question q = set.getQuestionList().get(question);
        return q.getAnswerList().get(answer);
    }

    /**
     * Pre-order search that returns every match, so callers can pick the n-th field of repeated
     * answer layouts.
     */
    private static List<View> viewsWithId(View v, int id) {
        List<View> found = new ArrayList<>();
        if (v.getId() == id)
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(viewsWithId(((ViewGroup) v).getChildAt(i), id));
        return found;
    }

    /**
     * Matches through the drawable's source resource id that the shadow records, and returns the
     * first match depth first, or null when none matches.
     */
    private static ImageButton findImageButton(View v, int drawableRes) {
        if (v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
                && shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == drawableRes)
            return (ImageButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageButton found = findImageButton(((ViewGroup) v).getChildAt(i), drawableRes);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Idling before makes sure the dialog to confirm is the latest one shown, and idling after
     * runs whatever the click posted.
     */
    static void clickPositive() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // Delegates the polling to the form manager tests' helper.
        FormManagerTest.waitFor(done);
    }

    private static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    private static Session session() {
        // The session of the signed-in user, which holds the form directory paths and the docset
        // values.
        return app().getSession(null);
    }
}
