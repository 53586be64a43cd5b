package kr.galsavo.m_teresa.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.device.HealForceActivity;
import kr.galsavo.m_teresa.device.contec.ECG_PM10Activity;
import kr.galsavo.m_teresa.model.answer.CalAnswer;
import kr.galsavo.m_teresa.model.answer.CodeAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.Unit;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;
import kr.galsavo.m_teresa.utils.StringUtil;

public class QAFormView extends LinearLayout {
    boolean mEditMode = false;
    QuestionListAdapter mQuestionListAdapter = null;
    Context mContext;
    /**
     * Click handler for editing a question and its answers. The helpers below move code, unit and
     * min/max values between the edit fields and the model.
     */
    class DesignHandler implements OnClickListener {
        Question mQuestion;
        /**
         * Writes the three code fields into common and returns true only when they were stored. A
         * unit needs all three fields filled or all three empty, and all empty stores an empty
         * unit. A question or code answer needs all three filled. Any other type of common returns
         * false.
         */
        private boolean onEditCode(LinearLayout layout, Common common, boolean isUnit) {
            AutoCompleteTextView editMeaning = (AutoCompleteTextView)layout.findViewById(R.id.auto_edit_meaning);
            EditText editScheme= (EditText)layout.findViewById(R.id.edit_scheme);
            EditText editCode= (EditText)layout.findViewById(R.id.edit_code);

            String code = editCode.getText().toString().trim();
            String codingScheme = editScheme.getText().toString().trim();
            String meaning = editMeaning.getText().toString().trim();

            if (isUnit) {
                if ((!code.isEmpty() && !codingScheme.isEmpty() && !meaning.isEmpty()) ||
                        (code.isEmpty() && codingScheme.isEmpty() && meaning.isEmpty())) {
                    if (common instanceof NumAnswer) {
                        ((NumAnswer)common).setDefaultUnit(code, codingScheme, meaning);
                        return true;
                    } else if (common instanceof CalAnswer) {
                        ((CalAnswer)common).setDefaultUnit(code, codingScheme, meaning);
                        return true;
                    } else if (common instanceof Unit) {
                        ((Unit)common).setUnit(code, codingScheme, meaning);
                        return true;
                    }
                }
            } else {
                if (!code.isEmpty() && !codingScheme.isEmpty() && !meaning.isEmpty()) {
                    if (common instanceof Question) {
                        ((Question)common).setMeaning(meaning);
                        ((Question)common).setCode(code);
                        ((Question)common).setCodingScheme(codingScheme);
                        return true;
                    } else if (common instanceof CodeAnswer) {
                        ((CodeAnswer)common).setMeaning(meaning);
                        ((CodeAnswer)common).setCode(code);
                        ((CodeAnswer)common).setCodingScheme(codingScheme);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Fills the code, scheme and meaning fields from common and sets up meaning suggestions.
         * Units use the ucum_code array. Questions and code answers use their own meaning arrays.
         * Any other type returns before an adapter is attached.
         */
        private void onDisplayCode(LinearLayout layout, Common common, boolean isUnit) {
            final AutoCompleteTextView editMeaning = (AutoCompleteTextView)layout.findViewById(R.id.auto_edit_meaning);
            final EditText editScheme= (EditText)layout.findViewById(R.id.edit_scheme);
            final EditText editCode= (EditText)layout.findViewById(R.id.edit_code);
            int displayArrayID;

            if (isUnit) {
                editCode.setHint(R.string.unit_code);
                editScheme.setHint(R.string.unit_coding_scheme);
                editMeaning.setHint(R.string.unit_meaning);
                if (common instanceof NumAnswer) {
                    editCode.setText(((NumAnswer) common).getDefaultUnitCode());
                    editScheme.setText(((NumAnswer) common).getDefaultUnitCodingScheme());
                    editMeaning.setText(((NumAnswer) common).getDefaultUnitMeaning());
                } else if (common instanceof CalAnswer) {
                    editCode.setText(((CalAnswer) common).getDefaultUnitCode());
                    editScheme.setText(((CalAnswer) common).getDefaultUnitCodingScheme());
                    editMeaning.setText(((CalAnswer) common).getDefaultUnitMeaning());
                } else if (common instanceof Unit) {
                    editCode.setText(((Unit) common).getCode());
                    editMeaning.setText(((Unit) common).getMeaning());
                    editScheme.setText(((Unit) common).getCodingScheme());
                } else {
                    return ;
                }
                displayArrayID = R.array.ucum_code;
            } else {
                if (common instanceof Question) {
                    // The values shown here are taken from mQuestion, not from common.
                    editCode.setText(mQuestion.getCode());
                    editScheme.setText(mQuestion.getCodingScheme());
                    editMeaning.setText(mQuestion.getMeaning());
                    displayArrayID = R.array.question_meaning;
                } else if (common instanceof CodeAnswer) {
                    editCode.setText(((CodeAnswer) common).getCode());
                    editScheme.setText(((CodeAnswer) common).getCodingScheme());
                    editMeaning.setText(((CodeAnswer) common).getMeaning());
                    displayArrayID = R.array.answer_code_meaning;
                } else {
                    return ;
                }
            }

            // The dropdown lists the chosen string array. The item listener below relies on this:
            // the selected text is found by its position in that same array.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(displayArrayID));
            editMeaning.setAdapter(adapter);

            // Copied to a final local so the anonymous listener can read it.
            final int finalDisplayArrayID = displayArrayID;
            editMeaning.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String select = (String) parent.getAdapter().getItem(position);
                    // The meaning, scheme and code arrays are parallel. The position found in the
                    // meaning array picks the matching scheme and code, so those arrays must keep
                    // the same order and length.
                    int index = Arrays.asList(getResources().getStringArray(finalDisplayArrayID)).indexOf(select);

                    editMeaning.setText(select);
                    if (index >= 0) {
                        switch (finalDisplayArrayID) {
                            case R.array.question_meaning:
                                editScheme.setText(getResources().getStringArray(R.array.question_scheme)[index]);
                                editCode.setText(getResources().getStringArray(R.array.question_code)[index]);
                                break;
                            case R.array.answer_code_meaning:
                                editScheme.setText(getResources().getStringArray(R.array.answer_code_coding_scheme)[index]);
                                editCode.setText(getResources().getStringArray(R.array.answer_code_code)[index]);
                                break;
                            case R.array.ucum_code:
                                // For units the selected entry is itself the code, and the scheme
                                // is fixed to "UCUM".
                                editScheme.setText("UCUM");
                                editCode.setText(select);
                                break;
                        }
                    }else{
                        editCode.setText(((MyAppActivity)mContext).getDb().generatePatientIdValue());
                        editScheme.setText("99IRM");
                    }
                }
            });
        }

        /**
         * Reads the min/max fields and stores them only when they fit the bounds: 0 to count,
         * where count is an Answer's value count or a Question's answer count. Any other type
         * returns false without reading the fields.
         */
        private boolean onEditMinMax(LinearLayout layoutMinMax, Common common) {
            EditText editMax = (EditText)layoutMinMax.findViewById(R.id.edit_max);
            EditText editMin = (EditText)layoutMinMax.findViewById(R.id.edit_min);
            int count;

            if (common instanceof Answer) {
                count = ((Answer)common).getValueCount();
            } else if (common instanceof Question) {
                count = ((Question)common).getAnswerCount();
            } else {
                return false;
            }
            // Blank or unparsable text becomes -1, so it fails the range check below instead of
            // being stored as 0.
            int min = StringUtil.parseInt(editMin.getText().toString(), -1);
            int max = StringUtil.parseInt(editMax.getText().toString(), -1);

            if (min < 0 || max < 0 || min > count || max > count) {
                Toast.makeText(mContext, getResources().getString(R.string.min_max_range_n_m, 0, count),
                    Toast.LENGTH_SHORT).show();
                return false;
            } else if (min != 0 && max != 0 && min > max) {
                Toast.makeText(mContext, getResources().getString(R.string.min_max_range_n_m, 0, count),
                        Toast.LENGTH_SHORT).show();
                return false;
            }else{
                common.setMax(max);
                common.setMin(min);
            }
            return true;
        }

        /**
         * Shows the stored max and min as plain numbers.
         */
        private void onDisplayMinMax(LinearLayout layout, Common common) {
            EditText editMax = (EditText)layout.findViewById(R.id.edit_max);
            EditText editMin = (EditText)layout.findViewById(R.id.edit_min);

            editMax.setText(String.valueOf(common.getMax()));
            editMin.setText(String.valueOf(common.getMin()));
        }
        /**
         * Maps an "add new answer" button id to its localized type label. Unknown ids give an
         * empty string.
         */
        private String getAnswerTypeName(int viewID) {
            String answerType;

            switch (viewID) {
                case R.id.button_addnew_textanswer:
                    answerType = mContext.getString(R.string.text);
                    break;
                case R.id.button_addnew_numanswer:
                    answerType = mContext.getString(R.string.num);
                    break;
                case R.id.button_addnew_pnameanswer:
                    answerType = mContext.getString(R.string.pname);
                    break;
                case R.id.button_addnew_uidrefanswer:
                    answerType = mContext.getString(R.string.uid);
                    break;
                case R.id.button_addnew_codeanswer:
                    answerType = mContext.getString(R.string.code);
                    break;
                case R.id.button_addnew_datetimeanswer:
                    answerType = mContext.getString(R.string.datetime);
                    break;
                case R.id.button_addnew_dateanswer:
                    answerType = mContext.getString(R.string.date);
                    break;
                case R.id.button_addnew_timeanswer:
                    answerType = mContext.getString(R.string.time);
                    break;
                case R.id.button_addnew_audioanswer:
                    answerType = mContext.getString(R.string.audio);
                    break;
                case R.id.button_addnew_imageanswer:
                    answerType = mContext.getString(R.string.image);
                    break;
                case R.id.button_addnew_calanswer:
                    answerType = mContext.getString(R.string.calculation);
                    break;
                case R.id.button_addnew_waveformanswer:
                    answerType = mContext.getString(R.string.waveform);
                    break;
                default:
                    answerType = "";
                    break;
            }

            return answerType;
        }

        /**
         * Maps a stored type key to the same labels. The key "uidref" uses R.string.uid. Unknown
         * keys give an empty string.
         */
        private String getAnswerTypeName(String type){
            String answerType;
            switch (type){
                case "text":
                    answerType = mContext.getString(R.string.text);
                    break;
                case "num":
                    answerType = mContext.getString(R.string.num);
                    break;
                case "pname":
                    answerType = mContext.getString(R.string.pname);
                    break;
                case "uidref":
                    answerType = mContext.getString(R.string.uid);
                    break;
                case "code":
                    answerType = mContext.getString(R.string.code);
                    break;
                case "datetime":
                    answerType = mContext.getString(R.string.datetime);
                    break;
                case "date":
                    answerType = mContext.getString(R.string.date);
                    break;
                case "time":
                    answerType = mContext.getString(R.string.time);
                    break;
                case "audio":
                    answerType = mContext.getString(R.string.audio);
                    break;
                case "waveform":
                    answerType = mContext.getString(R.string.waveform);
                    break;
                case "image":
                    answerType = mContext.getString(R.string.image);
                    break;
                case "cal":
                    answerType = mContext.getString(R.string.calculation);
                    break;
                default:
                    answerType = "";
                    break;
            }
            return answerType;
        }
    }
    public interface OnEditAudioListener {
        void onEditAudio(View v, AudioAnswerContext audioAnswerContext);
    }
    public interface OnWaveformListener {
        void onWaveform(View v, WaveformContext waveformContext);
    }

    /**
     * Ties one waveform file to the layout that lists it and to the answer that records its UID.
     */
    public class WaveformContext {
        File mWaveformFile;
        LinearLayout mWaveformLayout;
        String mWaveformUID;
        WaveformAnswer mWaveformAnswer;

        /**
         * The full form carries the UID and answer that update registers. The two-argument form
         * leaves both null.
         */
        WaveformContext(File waveformFile, LinearLayout waveformListLayout, String waveformUID, WaveformAnswer waveformAnswer){
            this.mWaveformFile = waveformFile;
            this.mWaveformLayout = waveformListLayout;
            this.mWaveformUID = waveformUID;
            this.mWaveformAnswer = waveformAnswer;
        }
        WaveformContext(File waveformFile, LinearLayout waveformListLayout){
            this.mWaveformFile = waveformFile;
            this.mWaveformLayout = waveformListLayout;
            this.mWaveformUID=null;
            this.mWaveformAnswer=null;
        }
        public WaveformAnswer getmWaveformAnswer(){
            return mWaveformAnswer;
        }
        public File getWaveformFile(){
            return mWaveformFile;
        }
        /**
         * Adds one view for this waveform to mWaveformLayout. A missing or absent file gets a
         * "Broken Waveform" placeholder and returns false. Otherwise it returns true after adding
         * a playable button. With no layout nothing is added.
         */
        public boolean update(){
            boolean ret=false;
            if(mWaveformLayout != null){
                if(mWaveformFile == null || mWaveformFile.exists()== false){
                    Button tv = new Button(mContext);
                    tv.setText(String.format("Broken Waveform"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_image, 0, 0, 0);
                    mWaveformLayout.addView(tv);
                }else{
                    Question question = mWaveformAnswer.getQuestion();
                    // A question allowing at most one answer has its other answers cleared before
                    // this one is added.
                    if (question.getMax() == 1) {
                        mQuestionListAdapter.clearOtherAnswers(question, mWaveformAnswer);
                    }
                    mWaveformLayout.addView(createWaveformView());
                    ret=true;
                    if(mWaveformAnswer!=null) {
                        if (mWaveformUID != null) {
                            // The UID is registered only once, so calling update again does not
                            // duplicate it. A file entry is always added together with one MIME
                            // type entry.
                            if (!mWaveformAnswer.contains(mWaveformUID)) {
                                mWaveformAnswer.addWaveformFile(mWaveformUID);
                                mWaveformAnswer.addMimeType(mWaveformAnswer.getDefaultMimeType());
                            }
                        }
                    }

                }
            }
            return ret;
        }
        /**
         * Registers the UID with no duplicate check, adding one MIME type entry alongside it as
         * update does.
         */
        public void addWaveform(String waveformUID){
            mWaveformAnswer.addWaveformFile(waveformUID);
            mWaveformAnswer.addMimeType(mWaveformAnswer.getDefaultMimeType());
        }

        private Button createWaveformView(){
            final Button waveformView = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            waveformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_waveform, 0, 0, 0);
            waveformView.setText(R.string.waveform);
            HashMap<String, File> waveformInfoMap = new HashMap<String, File>();

            // 값 목록에 없는 파형은 편집모드일 때만 editModeNewWaveform으로 태그
            if(!this.mWaveformAnswer.getValueList(null).contains
                    (this.mWaveformFile.getName().replace(".xml",""))){
                if(mEditMode) {
                    waveformInfoMap.put("editModeNewWaveform", this.mWaveformFile);
                }
            }else{
               waveformInfoMap.put("defaultModeNewWaveform", this.mWaveformFile);
            }
            waveformView.setTag(waveformInfoMap);

            waveformView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // The device activity is chosen by a substring of the answer's activity class
                    // name. Any other class makes the click do nothing.
                    if(mWaveformAnswer.getActivityClass().contains("HealForceActivity")){
                        intent = new Intent(mContext.getApplicationContext(), HealForceActivity.class);
                    }else if(mWaveformAnswer.getActivityClass().contains("ECG_PM10Activity")){
                        intent = new Intent(mContext.getApplicationContext(), ECG_PM10Activity.class);
                    }else{
                        return;
                    }
                    HashMap<String,File> waveformInfoMap=(HashMap<String, File>)waveformView.getTag();

                    String key=waveformInfoMap.keySet().iterator().next();
                    intent.putExtra("xml_path",waveformInfoMap.get(key).getAbsolutePath());
                    intent.putExtra("xml_name",waveformInfoMap.get(key).getName().replaceAll(".xml",""));
                    // 보기 모드로 Activity를 연다
                    intent.putExtra("data_type", "ECG_VIEW_MODE");
                    mContext.startActivity(intent);
                }
            });

            waveformView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    HashMap<String,File> waveformInfoMap=null;
                    if(v.getTag()!=null) {
                        waveformInfoMap = (HashMap<String,File>)v.getTag();
                    }
                    final HashMap<String,File> map=waveformInfoMap;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 편집모드에서 새로 추가된 파형이거나 편집모드가 아니면 파일도 삭제
                                    if(map.containsKey("editModeNewWaveform") || !mEditMode) {
                                        mWaveformFile.delete();
                                    }
                                    mWaveformLayout.removeView(waveformView);
                                    mWaveformAnswer.removeWaveformFile(mWaveformUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });

            // The button is also registered with the answer as an extra object.
            mWaveformAnswer.addExtraObject(waveformView);
            return waveformView;
        };
    }
}
