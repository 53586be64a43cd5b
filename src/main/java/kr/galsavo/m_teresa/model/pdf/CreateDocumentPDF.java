/*
 * Renders a question set and one patient's details into an Android PdfDocument, page by page. The
 * constructors copy patient fields from JSON into a TPatient. drawPDF then loops over pages,
 * drawing the header and footer first, the title and a patient box on page one only, and then the
 * questions with their indented answers. Layout runs on a shared vertical cursor, mY, which the
 * draw helpers advance, and on mLeft, which is shifted for indentation. When text or an image row
 * does not fit, the current question, answer, value and character offset are saved so the next
 * page resumes there. setQuestionSetDirPath must be called before drawPDF for image answers to be
 * drawn as photos.
 */
package kr.galsavo.m_teresa.model.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.List;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.db.TPatient;
import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.Question;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.ImageUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONObject;

/**
 * PdfDocument first appeared in API level 19, so the class is marked for that level.
 */
@TargetApi(19)
public class CreateDocumentPDF extends CreatePDF {
    private String TAG = CreateDocumentPDF.class.getCanonicalName();


    private QuestionSet mQuestionSet;
    private TPatient mPatient;
    private String mQuestionSetDir;
    /**
     * mQuestionPaint keeps default TextPaint settings, while drawPDF turns mAnswerPaint dark gray
     * and italic; that styling stays on the object after drawPDF returns.
     */
    private TextPaint mQuestionPaint = new TextPaint(), mAnswerPaint = new TextPaint();

    private Paint mLinePaint;

    /**
     * Records why the previous page ended. BREAK_QUESTION means question text was split;
     * BREAK_ANSWER means an answer, a value or an image row moved on, so the question text is not
     * redrawn. NO_BREAK means the last question was completed.
     */
    private final int NO_BREAK = 0, BREAK_QUESTION = 1, BREAK_ANSWER = 2;
    private String mLanguage = "";
    private String mGroupName = "";

    private MyAppActivity activity;


    /**
     * Takes explicit page geometry and passes it to the base class. Each missing JSON key becomes
     * an empty string. If any lookup throws, the stack trace is printed and the remaining fields
     * keep their TPatient defaults. Unlike the shorter constructor, it does not call initA4Page.
     */
    public CreateDocumentPDF(MyAppActivity context, int _PageWidth, int _PageHeight, int _Header, int _Footer, int _Top, int _Bottom, int _Separator, float _LineSpace, QuestionSet qs, JSONObject patient) {
        super(context, _PageWidth, _PageHeight, _Header, _Footer, _Top, _Bottom, _Separator, _LineSpace);
        activity = context;
        mQuestionSet = qs;

        mPatient = new TPatient();
        try {
            mPatient.setmPatientIdValue(patient.has("patient_id_value") ? patient.getString("patient_id_value") : "");
            mPatient.setmPatientName(patient.has("patient_name") ? patient.getString("patient_name") : "");
            mPatient.setmPatientBirthDttm(patient.has("patient_birth_dttm") ? patient.getString("patient_birth_dttm") : "");
            mPatient.setmPatientSex(patient.has("patient_sex") ? patient.getString("patient_sex") : "");
            mPatient.setmPatientAddress(patient.has("patient_address") ? patient.getString("patient_address") : "");
            mPatient.setmPatientPhone(patient.has("patient_phone") ? patient.getString("patient_phone") : "");
            mPatient.setmPatientPhoto(patient.has("patient_photo") ? patient.getString("patient_photo") : "");
            mPatient.setmPatientGuardian(patient.has("patient_guardian") ? patient.getString("patient_guardian") : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the base class's default setup and fills the patient the same way, then calls
     * initA4Page after the patient is set.
     */
    public CreateDocumentPDF(MyAppActivity context, QuestionSet questionSet, JSONObject patient){
            super(context);
        activity = context;
        mQuestionSet = questionSet;

        mPatient = new TPatient();
        try {
            mPatient.setmPatientIdValue(patient.has("patient_id_value") ? patient.getString("patient_id_value") : "");
            mPatient.setmPatientName(patient.has("patient_name") ? patient.getString("patient_name") : "");
            mPatient.setmPatientBirthDttm(patient.has("patient_birth_dttm") ? patient.getString("patient_birth_dttm") : "");
            mPatient.setmPatientSex(patient.has("patient_sex") ? patient.getString("patient_sex") : "");
            mPatient.setmPatientAddress(patient.has("patient_address") ? patient.getString("patient_address") : "");
            mPatient.setmPatientPhone(patient.has("patient_phone") ? patient.getString("patient_phone") : "");
            mPatient.setmPatientPhoto(patient.has("patient_photo") ? patient.getString("patient_photo") : "");
            mPatient.setmPatientGuardian(patient.has("patient_guardian") ? patient.getString("patient_guardian") : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        initA4Page();
    }

    /**
     * draw page
     *
     * @param language     : language
     * @param includeImage : create image answer field (사진대지)
     */
    public PdfDocument drawPDF(String language, boolean includeImage, String vgroupName) {
        // These positions persist across pages so a page can resume where the last one stopped.
        // questionSetPosition is the resume index into the current answer's value list.
        int currentBreak = NO_BREAK;
        int questionSetPosition = 0, questionPosition = 0, answerPosition = 0;
        // Character offset into the text that was split at the previous page end; a nonzero value
        // means the layout starts from this offset instead of from the string's start.
        int bufStart = 0;
        PdfDocument.PageInfo pageInfo;
        PdfDocument.Page page;
        Canvas pdfCanvas;


        // The line paint is created here and used by drawHeader and drawFooter, so those helpers
        // rely on drawPDF having set it.
        mLinePaint = new Paint();
        mLinePaint.setStrokeWidth(2);


        mAnswerPaint.setColor(Color.DKGRAY);
        mAnswerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));


        // Pages keep coming until one finishes with NO_BREAK and questionPosition at or past the
        // last question index. An empty question list stops after one page, since 0 >= -1.
        boolean hasNextPage = true;

        mLanguage = language;
        mGroupName = vgroupName;
        //Loop for page
        while (hasNextPage) {
            pageInfo = new PdfDocument.PageInfo.Builder(mPageWidth, mPageHeight, 1).create();
            page = mPDF.startPage(pageInfo);
            pdfCanvas = page.getCanvas();

            //Draw header & footer
            pdfCanvas = drawHeader(pdfCanvas);
            // The header runs first because it sets mTop, which the body start below depends on,
            // and the footer sets mBottom. getPages counts only finished pages, and the current
            // page is still open, so adding 1 gives a 1-based page number.
            pdfCanvas = drawFooter(pdfCanvas, mPDF.getPages().size() + 1, null);
            Log.d(TAG, "Page count :" + mPDF.getPages().size() + " canvas H : " + pdfCanvas.getHeight() + ", W : " + pdfCanvas.getWidth());
            Log.d(TAG, "Content body H : " + mBodyHeight + ", W :" + mBodyWidth + " Header Height: " + mTop + " Footer Height: " + mBottom);

            //set new Y start position on content start
            mY = mTop + (mSeparator * 2);

            //Draw title
            if (mPDF.getPages().size() == 0) {
                TextPaint titlePaint = new TextPaint();
                titlePaint.setTextSize(20);
                StaticLayout titleLayout = new StaticLayout(mQuestionSet.getDisplay(mLanguage), titlePaint, mBodyWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                pdfCanvas = drawText(pdfCanvas, titleLayout);
                mY += mSeparator;

                //Draw patient info
                drawPatientInfo(pdfCanvas);
                mY += (mSeparator * 2);
            }


            /**
             * QUESTION
             */
            String qDescription = "", aDescription = "";
            Question question;
            Answer answer;
            StaticLayout layout, layout2;
            int remainedSpace, contentHeight;
            int bufEnd = 0;


            List<Question> questionList = mQuestionSet.getQuestionList();
            List<String> valueList;

            // The label lets the answer, value and image branches leave every nested loop at once
            // when the rest must move to a new page.
            Loop_Question:
            for (int qIndex = questionPosition; qIndex < questionList.size(); qIndex++) {
                question = questionList.get(qIndex);

                // After BREAK_ANSWER the question text was already drawn on an earlier page, so
                // only its answers resume.
                if (currentBreak != BREAK_ANSWER) {
                    //Question layout
                    qDescription = (qIndex + 1) + ". " + question.getDisplay(mLanguage);
                    // Continuing a split question means laying out only from the saved offset to
                    // the end of the string.
                    if (bufStart != 0) {//Some contents is remained
                        layout = getStaticLayout(qDescription, mQuestionPaint, mBodyWidth, bufStart, qDescription.length());
                    } else {
                        layout = getStaticLayout(qDescription, mBodyWidth, mQuestionPaint);
                    }
                    contentHeight = layout.getHeight();

                    remainedSpace = getRemainingSpace();
                    if (remainedSpace >= contentHeight) {//Store question text on page
                        pdfCanvas = drawText(pdfCanvas, layout);
                        bufStart = 0;
                        questionPosition++;
                    } else {//Split Question text
                        Log.d(TAG, "BREAK_QUESTION : Q " + qIndex);
                        //create new question layout
                        int line = layout.getLineForVertical(remainedSpace);//get last line number visible on page
                        bufEnd = layout.getLineStart(line);//get last line buffer position visible on page
                        layout = getStaticLayout(qDescription, mQuestionPaint, mBodyWidth, bufStart, bufEnd);

                        //Draw visible area
                        pdfCanvas = drawText(pdfCanvas, layout);

                        if (bufEnd < qDescription.length()) {
                            bufStart = bufEnd;
                        } else {//Finish question
                            bufStart = 0;
                        }

                        // When text is left over, the question index is kept and the plain break
                        // leaves the question loop to start a new page. Otherwise the code falls
                        // through to the answers on this page.
                        if (bufEnd < qDescription.length()) {
                            questionPosition = qIndex;
                            currentBreak = BREAK_QUESTION;
                            break;
                        }
                    }
                }

                // 들여쓰기
                mLeft += mSeparator;
                /**
                 * ANSWER
                 */
                List<Answer> answerList = question.getAnswerList();
                String aSelected = "", aDisplay = "";

                // Resumes at the saved answer after a break; answerPosition is reset to 0 once the
                // last answer of a question is done.
                for (int a = answerPosition; a < answerList.size(); a++) {
                    answer = answerList.get(a);

                    if (answer instanceof CodeAnswer) {
                        CodeAnswer codeAnswer = ((CodeAnswer) answer);
                        // For example, a selected first answer displayed as "Yes" becomes "1) [V]
                        // Yes".
                        aSelected = codeAnswer.isSelected() ? " [V] " : " [  ] ";
                        aDisplay = aSelected + codeAnswer.getDisplay(mLanguage);

                        //Draw answer layout (Code)
                        aDescription = (a + 1) + ")" + aDisplay;
                        if (bufStart != 0) {//is Remained?
                            // The width drops by one separator to match the indent, so wrapped
                            // lines stay inside the body.
                            layout2 = getStaticLayout(aDescription, mAnswerPaint, mBodyWidth - mSeparator, bufStart, aDescription.length());
                        } else {
                            layout2 = getStaticLayout(aDescription, mBodyWidth - mSeparator, mAnswerPaint);
                        }
                        contentHeight = layout2.getHeight();

                        remainedSpace = getRemainingSpace();
                        if (remainedSpace >= contentHeight) {//Store answer text on page
                            pdfCanvas = drawText(pdfCanvas, layout2);
                            answerPosition++;
                            bufStart = 0;
                        } else {//Split Answer text
                            //create new answer layout
                            int line = layout2.getLineForVertical(remainedSpace);//get last line number visible on page
                            bufEnd = layout2.getLineStart(line);//get last line buffer position visible on page
                            layout = getStaticLayout(aDescription, mAnswerPaint, mBodyWidth - mSeparator, bufStart, bufEnd);

                            //Draw visible area
                            pdfCanvas = drawText(pdfCanvas, layout);

                            if (bufEnd < aDescription.length()) {
                                bufStart = bufEnd;
                            } else {//Finish answer
                                bufStart = 0;
                            }

                            // Saving both indices makes the next page skip the question text and
                            // redraw this answer from bufStart.
                            if (bufEnd < aDescription.length()) {
                                questionPosition = qIndex;
                                answerPosition = a;
                                currentBreak = BREAK_ANSWER;
                                Log.d(TAG, "BREAK_ANSWER (CodeAnswer) : Q " + qIndex + " A :" + a);
                                break Loop_Question;
                            }
                        }
                    } else {
                        // Non-code answers expand into a list of values. Each value is either
                        // printed as a labeled line or, in photo mode, drawn as an image cell.
                        valueList = answer.getValueList(mLanguage);

                        // Starts at the saved value index, which is reset to 0 after the last
                        // value so the next answer begins at its first value.
                        for (int v = questionSetPosition; v < valueList.size(); v++) {
                            String aText = valueList.get(v);
                            // Photo mode needs includeImage, an ImageAnswer and an existing
                            // directory from getQuestionSetDir; otherwise even image values are
                            // printed as text.
                            if (includeImage && answer instanceof ImageAnswer && getQuestionSetDir() != null) {

                                // Each image gets a square cell half the body width wide, giving
                                // two per row. For example, a body width of 515 gives 257px cells.
                                int bg = (int) Math.floor((double) mBodyWidth / 2);
                                File image = new File(getQuestionSetDir(), aText + ".jpg");

                                // An even index (0, 2, 4...) is the left cell of a row. Only here
                                // is the row height checked, so a right cell always shares its
                                // row. If the row would pass the body bottom, the positions are
                                // saved and the page ends, resuming at this value.
                                if (v % 2 == 0) {//Odd number
                                    if ((mY + bg) > mTop + mBodyHeight) {//check available space
                                        questionPosition = qIndex;
                                        answerPosition = a;
                                        questionSetPosition = v;

                                        //new page is needed
                                        Log.d(TAG, "BREAK_ANSWER (Image) : Q " + qIndex + " A :" + a + " V : " + v);
                                        currentBreak = BREAK_ANSWER;
                                        break Loop_Question;
                                    }

                                    // A missing file leaves the cell blank but still takes up its
                                    // space in the row.
                                    if (image.isFile()) {
                                        pdfCanvas = drawImage(pdfCanvas, image.getAbsolutePath(), bg, v);
                                        questionSetPosition++;
                                    }

                                    // When the left cell is the last value, no right cell follows,
                                    // so the row height is added here.
                                    if (v == valueList.size() - 1) {
                                        mY += bg;
                                    }
                                } else {//Even Number -> right column, then move to the next row

                                    if (image.isFile()) {
                                        pdfCanvas = drawImage(pdfCanvas, image.getAbsolutePath(), bg, v);
                                        questionSetPosition++;
                                    }
                                    // The right cell closes the row, so the cursor moves down one
                                    // cell height whether or not the file was drawn.
                                    mY += bg;
                                }
                            } else {
                                // The label joins the answer and value numbers; for example, a=1
                                // and v=0 give "2.1) ", followed by a type tag for image or audio
                                // answers shown as text.
                                aDisplay = (a + 1) + "." + (v + 1) + ") ";
                                if (answer instanceof ImageAnswer) {
                                    aDisplay += "[Image] ";
                                } else if (answer instanceof AudioAnswer) {
                                    aDisplay += "[Audio] ";
                                }

                                aText = aDisplay + aText;
                                //Draw answer layout
                                if (bufStart != 0) {
                                    layout2 = getStaticLayout(aText, mAnswerPaint, mBodyWidth - mSeparator, bufStart, aText.length());
                                } else {
                                    layout2 = getStaticLayout(aText, mBodyWidth - mSeparator, mAnswerPaint);
                                }
                                contentHeight = layout2.getHeight();

                                remainedSpace = getRemainingSpace();
                                if (remainedSpace >= contentHeight) {//Store answer text on page
                                    pdfCanvas = drawText(pdfCanvas, layout2);
                                    questionSetPosition++;
                                    bufStart = 0;
                                } else {//Split Answer text
                                    //create new answer layout
                                    int line = layout2.getLineForVertical(remainedSpace);//get last line number visible on page
                                    bufEnd = layout2.getLineStart(line);//get last line buffer position visible on page
                                    layout = getStaticLayout(aText, mAnswerPaint, mBodyWidth - mSeparator, bufStart, bufEnd);

                                    //Draw visible area
                                    pdfCanvas = drawText(pdfCanvas, layout);

                                    if (bufEnd < aText.length()) {
                                        bufStart = bufEnd;
                                    } else {//Finish answer
                                        bufStart = 0;
                                    }

                                    // The value index is saved as well, so the next page resumes
                                    // at this value with the leftover text from bufStart.
                                    if (bufEnd < aText.length()) {
                                        questionPosition = qIndex;
                                        answerPosition = a;
                                        questionSetPosition = v;

                                        //new page is needed
                                        Log.d(TAG, "BREAK_ANSWER (Value) : Q " + qIndex + " A :" + a + " V : " + v);
                                        currentBreak = BREAK_ANSWER;
                                        break Loop_Question;
                                    }
                                }
                            }

                            if (v == valueList.size() - 1) {//all context displayed
                                questionSetPosition = 0;
                            }
                        }
                    }

                    // After a question's last answer, one answer-font line of spacing is added
                    // before the next question.
                    if (a == answerList.size() - 1) {//all layout displayed
                        answerPosition = 0;
                        mY = (int) (mY + mAnswerPaint.getFontSpacing());
                    }
                }//loop : answer

                // 들여쓰기 해제
                mLeft -= mSeparator;

                // The question is finished, so the next one draws its text even if this page began
                // with BREAK_ANSWER.
                currentBreak = NO_BREAK;
            }

            //Undo the answer indentation left open by the page break
            if (currentBreak == BREAK_ANSWER) {
                mLeft -= mSeparator;
            }

            // Any pending break forces another page; otherwise the page loop stops once the
            // question position has reached the end of the list.
            if (currentBreak == NO_BREAK && questionPosition >= questionList.size() - 1) {
                hasNextPage = false;
            }

            // PdfDocument allows only one open page at a time, and finishing it also adds it to
            // getPages, which feeds the next page number.
            mPDF.finishPage(page);
        }//loop : PAGE
        return mPDF;
    }


    /**
     * Draws a framed grid: text rows fill the left 60% and a photo frame fills the right 40%,
     * spanning the full text height. Afterwards mY sits below the box plus one separator.
     */
    private void drawPatientInfo(Canvas _canvas) {
        Paint squarePaint = new Paint();
        squarePaint.setStyle(Paint.Style.STROKE);
        squarePaint.setStrokeWidth(1);

        // The starting cursor marks the top of the photo frame drawn after the text rows.
        int startY = mY;

        //Draw patient's id
        StaticLayout idLayout = getStaticLayout(" " + activity.getResources().getString(R.string.id) + ": " + mPatient.getmPatientIdValue(), (int) (mBodyWidth * 0.59), new TextPaint());
        // Each translate below moves down by the previous row's height; the translations add up
        // and are all undone by the restore after the address row.
        _canvas.save();
        _canvas.translate(mLeft + 1, mY);
        idLayout.draw(_canvas);
        _canvas.drawRect(0, 0, (int) (mBodyWidth * 0.6), idLayout.getHeight(), squarePaint);
        mY += idLayout.getHeight();


        //Draw patient's name
        TextPaint namePaint = new TextPaint();

        StaticLayout nameLayout = getStaticLayout(" " + activity.getResources().getString(R.string.name) + ": " + mPatient.getmPatientName(), (int) (mBodyWidth * 0.59), namePaint);
        _canvas.translate(0, idLayout.getHeight());
        nameLayout.draw(_canvas);
        _canvas.drawRect(0, 0, (int) (mBodyWidth * 0.6), nameLayout.getHeight(), squarePaint);
        mY += nameLayout.getHeight();

        //Draw patient's birth date
        StaticLayout birthLayout = getStaticLayout(" " + activity.getResources().getString(R.string.birth_dttm) + ": " + DateUtil.convertStringToDeviceDateFormat(mPatient.getmPatientBirthDttm(), activity), (int) (mBodyWidth * 0.3), new TextPaint());
        // The birth and sex cells share one row, so the taller layout sets both frames' height.
        int rowHeight = birthLayout.getHeight();
        StaticLayout sexLayout = getStaticLayout(" " + activity.getResources().getString(R.string.sex) + ": " + mPatient.getmPatientSex(), (int) (mBodyWidth * 0.29), new TextPaint());
        rowHeight = (rowHeight > sexLayout.getHeight()) ? rowHeight : sexLayout.getHeight();
        _canvas.translate(0, nameLayout.getHeight());
        birthLayout.draw(_canvas);
        _canvas.drawRect(0, 0, (int) (mBodyWidth * 0.3), rowHeight, squarePaint);


        //Draw patient's sex
        _canvas.translate((int) (mBodyWidth * 0.3), 0);
        sexLayout.draw(_canvas);
        _canvas.drawRect(0, 0, (int) (mBodyWidth * 0.3) + 1, rowHeight, squarePaint);
        mY += rowHeight;


        //Draw patient's address, phone
        String strAddress = " " + activity.getResources().getString(R.string.address) + ":" + mPatient.getmPatientAddress() +
                " \n " + activity.getResources().getString(R.string.phone) + ": " + mPatient.getmPatientPhone() + " \n " +
                activity.getResources().getString(R.string.guardian) + ": " + mPatient.getmPatientGuardian();
        StaticLayout addrLayout = getStaticLayout(strAddress, (int) (mBodyWidth * 0.6), new TextPaint());

        // Shifts back to the left edge and down past the shared birth and sex row.
        _canvas.translate(-(int) (mBodyWidth * 0.3), rowHeight);
        addrLayout.draw(_canvas);
        _canvas.drawRect(0, 0, (int) (mBodyWidth * 0.6), addrLayout.getHeight(), squarePaint);
        _canvas.restore();
        mY += addrLayout.getHeight();

        // The cursor after all text rows gives the bottom edge of the photo frame.
        int activeHeight = mY;

        //Draw photo
        _canvas.drawRect(mLeft + (int) (mBodyWidth * 0.6), startY, mLeft + mBodyWidth, activeHeight, squarePaint);

        try {
            // The photo is stored as Base64. It is decoded, scaled to the text block's height and
            // centered in the right 40% cell; for example, with a 500px body and a 150px-wide
            // bitmap, the offset is (200 - 150) / 2 = 25. Any exception while decoding, scaling or
            // drawing is printed, and layout goes on.
            byte[] imageArray = Base64.decode(mPatient.getmPatientPhoto().getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
            bitmap = ImageUtil.resizeBitmapFixedHeight(bitmap, activeHeight - startY);
            _canvas.drawBitmap(bitmap, mLeft + (int) (mBodyWidth * 0.6) + (int) ((mBodyWidth * 0.4 - bitmap.getWidth()) * 0.5), startY, null);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }


        mY += mSeparator;
    }


    /**
     * Puts the group name and the set title with its creation date on the left, and the patient
     * id, name, sex and birth date on the right. It sets mTop to the taller block plus two
     * separators, so it must run before drawPDF resets mY.
     */
    private Canvas drawHeader(Canvas _canvas) {
        TextPaint headerLeftPaint = new TextPaint(), headerRightPaint = new TextPaint();

        //Create header & footer content
        String headerRight = "";
        headerRight = activity.getString(R.string.id) + ": " + mPatient.getmPatientIdValue() + "\n";
        headerRight += activity.getString(R.string.name) + ": " + mPatient.getmPatientName();
        headerRight += "( " + mPatient.getmPatientSex() + " / ";
        headerRight += DateUtil.convertStringToDeviceDateFormat(mPatient.getmPatientBirthDttm(), activity) + " )";

        String headerLeft = "";
        headerLeft = mGroupName + "\n";
        headerLeft += mQuestionSet.getDisplay(mLanguage) + " (" + DateUtil.convertUTCStringToUserSettingFormat(mQuestionSet.getCreatedDttm(), activity) + ")\n";

        //Create static layout
        StaticLayout headerLeftLayout = getStaticLayout(headerLeft, (int) (mBodyWidth * 0.55), headerLeftPaint);
        StaticLayout headerRightLayout = new StaticLayout(headerRight, headerRightPaint, (int) (mBodyWidth * 0.4), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        //Set top margin
        int top = headerLeftLayout.getHeight() > headerRightLayout.getHeight() ? headerLeftLayout.getHeight() : headerRightLayout.getHeight();
        setTop(top + (mSeparator * 2));


        //Draw header & line
        _canvas.save();
        // Both blocks start two separators below the page top; the right block is shifted to 60%
        // of the body width.
        _canvas.translate(mLeft, mSeparator * 2);
        headerLeftLayout.draw(_canvas);
        _canvas.translate((int) (mBodyWidth * 0.6), 0);
        headerRightLayout.draw(_canvas);
        _canvas.restore();
        _canvas.drawLine(mLeft, mTop, mPageWidth - mRight, mTop, mLinePaint);

        return _canvas;
    }

    /**
     * Shows the signed-in user's email and the current time in the user's format, stacked at 60%
     * of the body width. It sets mBottom from that text's height, draws a rule above it and puts
     * the page number at the horizontal center.
     */
    private Canvas drawFooter(Canvas _canvas, int pageNum, String printedAt) {
        TextPaint footerLeftPaint = new TextPaint();

        String footerLeft = "";
        String printedBy = mContext.getString(R.string.printed_by) + " " + activity.getSession().getSignInUserEmail() + "\n";
        String printedDate = mContext.getString(R.string.printed_at) + " " + DateUtil.convertUTCStringToUserSettingFormat(DateUtil.getTodayUTC(), activity);


        footerLeft = printedBy + printedDate;

        _canvas.save();
        StaticLayout footerLeftLayout = getStaticLayout(footerLeft, (int) (mBodyWidth * 0.3), footerLeftPaint);

        //Set footer height
        setBottom(footerLeftLayout.getHeight() + (mSeparator * 2));
        _canvas.translate(mLeft + (int) (mBodyWidth * 0.6), mPageHeight - mBottom + mSeparator);
        footerLeftLayout.draw(_canvas);
        _canvas.restore();
        _canvas.drawLine(mLeft, mPageHeight - mBottom, mPageWidth - mRight, mPageHeight - mBottom, mLinePaint);

        // The page number's baseline sits 20% of the footer height above the page bottom; for
        // example, a 50px footer puts it 10px above the edge.
        _canvas.drawText(String.valueOf(pageNum), (int) (mPageWidth * 0.5), mPageHeight - (int) (mBottom * 0.2), footerLeftPaint);

        return _canvas;
    }

    //Get possible space on page
    private int getRemainingSpace() {
        // Measures from the cursor to the body bottom at mTop + mBodyHeight. The result is clamped
        // at 0 so the split lookups never get a negative y; for example, mTop 80, body 700 and mY
        // 760 leave 20px.
        int emptySpace = ((mTop + mBodyHeight) - mY);
        emptySpace = emptySpace < 0 ? 0 : emptySpace;
        return emptySpace;
    }

    private StaticLayout getStaticLayout(String _text, int _Width, TextPaint _textPaint) {
        return new StaticLayout(_text, _textPaint, _Width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
    }

    /**
     * Lays out only the characters from bufStart to bufEnd, which is how split text is drawn a
     * piece at a time.
     */
    private StaticLayout getStaticLayout(String _text, TextPaint _textPaint, int _Width, int bufStart, int bufEnd) {
        return new StaticLayout(_text, bufStart, bufEnd, _textPaint, _Width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
    }

    /**
     * Draws at the current left edge and cursor, then moves the cursor down by the layout's
     * height; getRemainingSpace measures from this cursor.
     */
    private Canvas drawText(Canvas _canvas, StaticLayout _layout) {
        _canvas.save();
        _canvas.translate(mLeft, mY);
        _layout.draw(_canvas);
        _canvas.restore();
        mY += _layout.getHeight();

        return _canvas;
    }

    /**
     * Places the image at the top of the current row, shifting odd indexes one cell to the right.
     * The bitmap is fitted to the square cell and centered horizontally when it comes out
     * narrower. The cursor is not moved here; the caller advances it per row.
     */
    private Canvas drawImage(Canvas _canvas, String imagePath, int backGroundSize, int _kIndex) {
        int identifier = 4;

        int tempLeft = mLeft;
        int tempMargin = 0;

        if (_kIndex % 2 != 0) {//right column
            tempLeft = mLeft + backGroundSize;
        }

        Bitmap bitmap = ImageUtil.createBitmap(imagePath, identifier);
        bitmap = ImageUtil.rotateAndResizeBitmap(imagePath, bitmap, backGroundSize, backGroundSize);
        if (bitmap.getWidth() < backGroundSize) {//가로가 짧다
            //가운데로 위치
            tempMargin = (backGroundSize - bitmap.getWidth()) / 2;
            _canvas.drawBitmap(bitmap, tempLeft + tempMargin, mY, null);
        } else {
            _canvas.drawBitmap(bitmap, tempLeft, mY, null);
        }
        bitmap.recycle();

        return _canvas;
    }


    /**
     * Must be set before drawPDF for image answers to be drawn as photos instead of text labels.
     */
    public void setQuestionSetDirPath(String questionSetDir) {
        this.mQuestionSetDir = questionSetDir;
    }

    /**
     * Returns a File only when the path is non-empty and names an existing directory; otherwise it
     * returns null, which turns photo mode off.
     */
    public File getQuestionSetDir() {
        File result = null;
        if (StringUtil.isEmpty(mQuestionSetDir)) {
            return null;
        } else {
            result = new File(this.mQuestionSetDir);
            if (result.isDirectory()) {
                return result;
            }
        }

        return null;
    }
}
