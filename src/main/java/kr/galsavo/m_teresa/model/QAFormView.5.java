package kr.galsavo.m_teresa.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.audio.AudioEditActivity;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.NumAnswer;
import kr.galsavo.m_teresa.model.answer.TextAnswer;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.ImageUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

public class QAFormView extends LinearLayout {

    private String TAG = QAFormView.class.getName();

    Context mContext;
    LayoutInflater mLayoutInflater;

    public interface OnCaptureImageListener{
        void onCaptureImage(View buttonView, ImageAnswerContext ctx);
        void onCallImageActivity(View buttonView, ImageAnswerContext ctx,String question);

    }

    public class ImageAnswerContext {
        File mImageFile;
        LinearLayout mImageListLayout;
        String mImageUID;
        ImageAnswer mImageAnswer;
        List<String> mImageUIDList;
        List<File> mImageFileList;

        /**
         * This is the list form, used by updateList(). The single-file fields stay null, so
         * update() on this context shows the broken-image placeholder.
         */
        ImageAnswerContext(LinearLayout imageListLayout, ImageAnswer answer) {
            mImageListLayout = imageListLayout;
            mImageAnswer = answer;
            mImageFileList = new ArrayList<File>();
            mImageUIDList = new ArrayList<String>();
            mImageFile = null;
            mImageUID = null;
        }

        /**
         * This is the single-file form, used by update(). The lists are left null, so updateList()
         * on this context returns false.
         */
        ImageAnswerContext(File imageFile, LinearLayout imageListLayout, String imageUID, ImageAnswer answer) {
            mImageFile = imageFile;
            mImageListLayout = imageListLayout;
            mImageUID = imageUID;
            mImageAnswer = answer;
        }

        public File getImageFile() {
            return mImageFile;
        }

        public String getImageUID() {
            return mImageUID;
        }

        public boolean setImageFileList(List<File> imageFileList){
            mImageFileList = imageFileList;
            return true;
        }

        public boolean setImageUIDList(List<String> imageUIDList){
            mImageUIDList = imageUIDList;
            return true;
        }

        public ImageAnswer getImageAnswer() {
            return mImageAnswer;
        }

        public boolean update() {
            if (mImageListLayout == null) {
                return false;
            }

            // A missing file still gets a placeholder button so the user sees that something was
            // expected. It returns false and leaves the answer unchanged.
            if (mImageFile == null || !mImageFile.exists()) {
                Button btnImage = new Button(mContext);
                btnImage.setText(R.string.broken_image);
                btnImage.setHeight(200);
                btnImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_image, 0, 0, 0);
                ((LinearLayout) mImageListLayout.findViewById(R.id.layout_images)).addView(btnImage);
                return false;
            }

            Question question = mImageAnswer.getQuestion();
            // With a maximum of one answer, the other answers of this question are cleared first,
            // so the new image becomes the only answer.
            if(question.getMax() == 1) {
                mQuestionListAdapter.clearOtherAnswers(question,mImageAnswer);
            }

            String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mImageFile.getPath()));
            // An unknown or missing extension is treated as JPEG, so an extensionless capture
            // still takes the bitmap path below.
            if (StringUtil.isEmpty(mimeType)) {
                // set mimeType to "image/jpeg" if null
                mimeType = "image/jpeg";
            }

            // Images get a thumbnail in layout_images, and DICOM files get a plain button in
            // layout_dicom. Any other type shows nothing but is still recorded in the answer
            // below.
            if (mimeType.contains("image/")) {
                Bitmap bitmap = ImageUtil.createBitmap(mImageFile.getAbsolutePath(), 8);
                bitmap = ImageUtil.rotateBitmap(mImageFile.getAbsolutePath(), bitmap);
                // The thumbnail is scaled to a fixed height of 200, against 100 in updateList.
                bitmap = ImageUtil.resizeBitmapFixedHeight(bitmap, 200);
                LinearLayout imageListLayout = (LinearLayout) mImageListLayout.findViewById(R.id.layout_images);
                imageListLayout.addView(createImageView(bitmap, mImageFile, mImageUID));
            } else if (mimeType.equals("application/dicom")) {
                Button btnImage = new Button(mContext);
                btnImage.setText(R.string.dicom);
                btnImage.setHeight(200);
                ((LinearLayout) mImageListLayout.findViewById(R.id.layout_dicom)).addView(btnImage);
            }

            // The UID check keeps a second update() for the same image from adding a duplicate
            // entry and mime type.
            if (mImageAnswer != null && mImageUID != null) {
                if (mImageAnswer.contains(mImageUID)) {
                    // do not add same image twice
                } else {
                    mImageAnswer.addImageFile(mImageUID);
                    mImageAnswer.addMimeType(mimeType);
                }
            }

            return true;
        }

        /**
         * This adds one thumbnail per file and registers the UIDs not yet in the answer. It
         * returns false when there is no layout or the lists are missing or unequal in size.
         */
        public boolean updateList() {
            if (mImageListLayout == null) {
                return false;
            }
            else{
                Question question = mImageAnswer.getQuestion();
                if(question.getMax() == 1) {
                    mQuestionListAdapter.clearOtherAnswers(question,mImageAnswer);
                }
            }
            // The file and UID lists are paired by index, so entry i of one must belong to entry i
            // of the other.
            if (mImageFileList == null || mImageUIDList == null || mImageFileList.size() != mImageUIDList.size()) {
                return false;
            }

            for(int i = 0; i < mImageFileList.size(); i++){
                String mImageUID = mImageUIDList.get(i);
                String path = mImageFileList.get(i).getAbsolutePath();

                Bitmap bitmap = ImageUtil.createBitmap(path, 8);
                bitmap = ImageUtil.rotateBitmap(path, bitmap);
                bitmap = ImageUtil.resizeBitmapFixedHeight(bitmap, 100);
                // A file that fails to decode gets no thumbnail but is still registered in the
                // answer below.
                if (bitmap != null) {
                    ImageView imageView = createImageView(bitmap, mImageFileList.get(i), mImageUID);
                    mImageListLayout.addView(imageView);
                }

                if (mImageAnswer.contains(mImageUID)) {
                    // do not add same image twice
                }
                else{
                    String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(path));
                    if (StringUtil.isEmpty(mimeType)) {
                        mimeType = "image/jpeg";
                    }
                    mImageAnswer.addImageFile(mImageUID);
                    mImageAnswer.addMimeType(mimeType);
                }
            }

            return true;
        }


        /**
         * This builds a thumbnail that opens the file in an external viewer on click and offers
         * deletion on long click. The view is also handed to the answer via addExtraObject.
         */
        private ImageView createImageView(Bitmap bitmap, final File imageFile, final String imageUID) {
            final ImageView imageView = new ImageView(mContext);
            imageView.setPadding(10, 0, 10, 0);

            imageView.setImageBitmap(bitmap);
            // The answer stores file names without ".jpg". A file already among its values gets no
            // tag, and only images not yet in the answer are tagged with the mode they were added
            // in.
            if(mImageAnswer.getValueList(null).contains(imageFile.getName().replace(".jpg",""))){
                // already part of the answer
            }
            else{
                final HashMap<String, File> imageEditMode = new HashMap<String, File>();
                if(mEditMode) {
                    imageEditMode.put("editModeNewImage", imageFile);
                }
                else{
                    imageEditMode.put("defaultModeNewImage", imageFile);
                }
                imageView.setTag(imageEditMode);
            }


            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri imageFileUri = Uri.fromFile(imageFile);
                    intent.setDataAndType(imageFileUri, "image/*");
                    mContext.startActivity(intent);
                }
            });

            imageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final HashMap<String, File> imageEdit = v.getTag()!=null?(HashMap<String, File>) v.getTag():null;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The file is removed from disk only for an image added during
                                    // edit mode, or whenever edit mode is off. In edit mode an
                                    // image that was already saved is only dropped from the view
                                    // and the answer.
                                    if((imageEdit!=null && imageEdit.containsKey("editModeNewImage"))  || !mEditMode){
                                        imageFile.delete();
                                        Log.d(TAG,"delete image file: "+imageUID);
                                    }
                                    LinearLayout lin = ((LinearLayout) mImageListLayout.findViewById(R.id.layout_images));
                                    lin.removeView(v);
                                    mImageAnswer.removeImageFile(imageUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });
            mImageAnswer.addExtraObject(imageView);
            return imageView;
        }

    }

    public interface ITextAnswerReader {
        void onReadTextAnswer(TextAnswer answer, int index);
    }

    public interface INumAnswerReader {
        void onReadNumAnswer(NumAnswer answer, int index);
    }

    //AUDIO
    public interface OnEditAudioListener{
        void onEditAudio(View editAudioView, AudioAnswerContext ctx);

    }

    public class AudioAnswerContext{
        File mAudioFile;
        LinearLayout mAudioListLayout;
        String mAudioUID;
        AudioAnswer mAudioAnswer;

        AudioAnswerContext(File audioFile, LinearLayout audioListLayout, String audioUID, AudioAnswer audioAnswer) {
            mAudioFile = audioFile;
            mAudioListLayout = audioListLayout;
            mAudioUID = audioUID;
            mAudioAnswer = audioAnswer;
        }

        AudioAnswerContext(File audioFile, LinearLayout audioListLayout) {
            mAudioFile = audioFile;
            mAudioListLayout = audioListLayout;
            mAudioUID = null;
            mAudioAnswer = null;
        }

        public File getAudioFile() {
            return mAudioFile;
        }
        public void setAudioFile(File mediaFile) {
             mAudioFile =mediaFile;
        }
        public AudioAnswer getAudioAnswer() {
            return mAudioAnswer;
        }
        public void setAudioUID(String uid){ mAudioUID = uid; }

        public boolean update() {
            if (mAudioListLayout == null) return false;
            if (mAudioFile == null || !mAudioFile.exists()) {
                Log.d(TAG,"update: file path: "+mAudioFile.getAbsolutePath()+", file name: "+mAudioFile.getName());
                Button btnAudio = new Button(mContext);
                btnAudio.setText(String.format("Broken Audio"));
                btnAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broken_audio, 0, 0, 0);
                mAudioListLayout.addView(btnAudio);
                return false;
            }

            final Question question = mAudioAnswer.getQuestion();
            if(question.getMax() == 1) {
                mQuestionListAdapter.clearOtherAnswers(question,mAudioAnswer);
            }

            MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.fromFile(mAudioFile));
            // getDuration() reports milliseconds, so this value is milliseconds despite its name.
            // createAudioView turns it into seconds.
            int playTimeSeconds = mediaPlayer.getDuration();
            mAudioListLayout.addView(createAudioView(playTimeSeconds));

            // The duplicate check keeps repeated updates from recording the same UID twice. An
            // unknown extension falls back to "audio/3gp".
            if (mAudioAnswer != null && mAudioUID != null) {
                if (mAudioAnswer.contains(mAudioUID)) {
                    // do not add same audio twice
                } else {
                    String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mAudioFile.getPath()));
                    if (StringUtil.isEmpty(mimeType)) {
                        mimeType = "audio/3gp";
                    }
                    mAudioAnswer.addAudioFile(mAudioUID);
                    mAudioAnswer.addMimeType(mimeType);
                }
            }
            return true;
        }

        /**
         * This registers a UID and mime type directly, with no view and no duplicate check.
         */
        public void addAudio(String uid){
            String mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(mAudioFile.getPath()));
            if (StringUtil.isEmpty(mimeType)) {
                mimeType = "audio/3gp";
            }
            mAudioAnswer.addAudioFile(uid);
            mAudioAnswer.addMimeType(mimeType);
        }

        private Button createAudioView(int playTimeMiliseconds){
            final Button audioView = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            audioView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
            // Milliseconds are shown as seconds with one decimal, for example 12345 becomes "12.3
            // sec".
            audioView.setText(String.format("%.1f sec", playTimeMiliseconds / 1000.0));
            final HashMap<String, File> audioEditMode= new HashMap<String, File>();
            String newAudioFileName;
            // Recordings from FetalDopplerActivity are ".wav" and all others ".3gp". The extension
            // is stripped so the name can be matched against the answer's stored values.
            if(mAudioAnswer.getActivityClass().contains("FetalDopplerActivity")){
                newAudioFileName = mAudioFile.getName().replace(".wav","");
            }
            else{
                newAudioFileName = mAudioFile.getName().replace(".3gp","");
            }
            // The tag map always holds exactly one entry, the mode mapped to the file. The click
            // handler reads its only key, and removeAudioView finds the view by an equal one-entry
            // map.
            if(mAudioAnswer.getValueList(null).contains(newAudioFileName)){
                if(mEditMode) {
                    audioEditMode.put("EDIT_MODE", mAudioFile);
                }
                else if(mViewMode){
                    audioEditMode.put("VIEW_MODE", mAudioFile);
                }
                else{
                    audioEditMode.put("defaultModeNewAudio", mAudioFile);
                }
            }
            else{
                if(mEditMode){
                    audioEditMode.put("editModeNewAudio", mAudioFile);
                }
                else{
                    audioEditMode.put("defaultModeNewAudio", mAudioFile);
                }
            }
            audioView.setTag(audioEditMode);
            audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A host context that implements OnEditAudioListener handles the click itself.
                    // Otherwise AudioEditActivity opens the file read-only in VIEW_MODE.
                    if (mContext instanceof OnEditAudioListener) {
                        OnEditAudioListener listener = (OnEditAudioListener) mContext;
                        listener.onEditAudio(v, AudioAnswerContext.this);
                    } else {
                        Intent intent;
                        intent = new Intent(mContext.getApplicationContext(), AudioEditActivity.class);
                        final HashMap<String, File> audioEditMode = audioView.getTag()!=null?(HashMap<String, File>) audioView.getTag():null;
                        String keyFirst= audioEditMode.keySet().iterator().next();
                        if(mAudioAnswer.getActivityClass().contains("FetalDopplerActivity")){
                            intent.putExtra("file_ext", ".wav");
                        }
                        else{
                            intent.putExtra("file_ext", ".3gp");
                        }
                        // The directory is passed with a trailing "/", and the name without its
                        // extension, which is passed separately as file_ext.
                        intent.putExtra("RESULT_DIR", audioEditMode.get(keyFirst).getParent() +"/");
                        intent.putExtra("NEW_FILE_NAME", audioEditMode.get(keyFirst).getName().replaceAll(".3gp", ""));
                        intent.putExtra("MODE", "VIEW_MODE");
                        mContext.startActivity(intent);
                    }
                }
            });

            audioView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final HashMap<String, File> audioEdit = v.getTag()!=null?(HashMap<String, File>) v.getTag():null;
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_title_delete)
                            .setMessage(R.string.msg_delete)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // As with images, only audio recorded in edit mode, or any
                                    // audio when edit mode is off, is deleted from disk. Otherwise
                                    // only the view and the answer entry go.
                                    if(audioEdit.containsKey("editModeNewAudio") || !mEditMode){
                                        Log.d(TAG,"createAudioView: EditMode delete Audio (real) "+mAudioFile.getName());
                                        mAudioFile.delete();
                                       }
                                    mAudioListLayout.removeView(audioView);
                                    mAudioAnswer.removeAudioFile(mAudioUID);
                                    Toast.makeText(mContext, R.string.msg_complete_delete, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, null)
                            .show();
                    return true;
                }
            });

            mAudioAnswer.addExtraObject(audioView);
            return audioView;
        }

        /**
         * This looks up the view by tag equality. editMode and file must equal the single entry
         * put into the tag in createAudioView, or no view is removed. The answer entry is removed
         * either way.
         */
        public  void removeAudioView(String editMode, File file){
            HashMap<String, File> editModeUpDelAudio  = new HashMap<String, File>();
            editModeUpDelAudio.put(editMode, file);
            if(QAFormView.this.findViewWithTag(editModeUpDelAudio)!=null){
                mAudioListLayout.removeView( QAFormView.this.findViewWithTag(editModeUpDelAudio));
            }
            mAudioAnswer.removeAudioFile(file.getName().replaceAll(".3gp", ""));
        }
    }

    boolean mDesignMode = false;
    boolean mViewMode = false;
    boolean mEditMode = false;
    String mLanguageCode = null;

    QuestionListAdapter mQuestionListAdapter = null;
    class QuestionListAdapter extends ArrayAdapter<Question> {
        Context mContext;
        boolean mWarning = false;
        private boolean mClearingInProgress = false;


        QuestionListAdapter(Context context) {
            super(context, R.layout.question, R.id.text_question_title);
            mContext = context;
        }

        public void showWarning(boolean show) {
            mWarning = show;
        }

        /**
         * Each position has its own view type, so a recycled convertView was always built for this
         * same position. The design panel added at inflation therefore stays with the question it
         * was made for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Every value from getItemViewType must be below this count, so the list must hold fewer
         * than 1000 entries.
         */
        @Override
        public int getViewTypeCount() {
            return 1000;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = (Question)getItem(position);

            // Set titles are inflated fresh every time and ignore convertView.
            if (question instanceof QuestionSetTitle) {
                QuestionSetTitle documentSetTitle = (QuestionSetTitle) question;
                LinearLayout questionLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.view_question_set_title, parent, false);
                TextView titleView = (TextView) questionLayout.findViewById(R.id.text_docset_title);
                TextView createdDttmView = (TextView) questionLayout.findViewById(R.id.text_docset_created_dttm);
                // A status of "T" draws the set title in red.
                if (documentSetTitle.getmStatus().equals("T")) {
                    titleView.setTextColor(0xffff0000);
                }
                titleView.setText(((QuestionSetTitle) question).getmTitle());
                createdDttmView.setText(((QuestionSetTitle) question).getmCreatedDttm());
                return questionLayout;
            }

            else {
                LinearLayout questionLayout = null;
                if (convertView == null) {
                    questionLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.question, parent, false);
                    if (mDesignMode) {
                        // The design panel is inserted at index 1, between the title and the rest
                        // of the question layout, and only when the view is first inflated.
                        LinearLayout questionDesignLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.design_question, null);
                        questionLayout.addView(questionDesignLayout, 1);
                    }
                    convertView = questionLayout;
                } else {
                    questionLayout =(LinearLayout) convertView;
                }

                TextView questionTitle = (TextView)questionLayout.findViewById(R.id.text_question_title);



                QuestionSet questionSet = question.getQuestionSet();
                // Questions are numbered by their place within their own set, starting at 1. For
                // example, the third question of a set with a minimum above 0 reads "*Q3. text".
                int tmpPosBuf = questionSet.getQuestionList().indexOf(question);
                questionTitle.setText(((question.getMin() > 0) ? "*" : "") + String.format("Q%d. %s", tmpPosBuf + 1, question.getDisplay(mLanguageCode)));

                LinearLayout answerLayout = (LinearLayout) questionLayout.findViewById(R.id.layout_answer_list);
                if(question.isEnabled()) {
                    answerLayout.setVisibility(View.VISIBLE);
                    updateAnswerList(question, answerLayout);
                }
                else {
                    // INVISIBLE rather than GONE keeps the space of a disabled question's answers,
                    // so rows do not change height.
                    answerLayout.setVisibility(View.INVISIBLE);
                }

                if (mWarning) {
                    // Only a result of 1 counts as complete. Every other value shows the
                    // question's error message on a warning background.
                    switch (question.isCompleted()) {
                        case 1: // valid answer
                            questionLayout.findViewById(R.id.text_validation).setVisibility(View.GONE);
                            questionLayout.setBackgroundColor(0);
                            break;
                        default:{
                            questionLayout.findViewById(R.id.text_validation).setVisibility(View.VISIBLE);
                            ((TextView) questionLayout.findViewById(R.id.text_validation)).setText(question.getQuestionErrorMsg());
                            questionLayout.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                        }

                    }
                }
                else {
                    // Views are reused, so the warning state must be cleared explicitly when
                    // warnings are off.
                    questionLayout.findViewById(R.id.text_validation).setVisibility(View.GONE);
                    questionLayout.setBackgroundColor(0);
                }

                if (mDesignMode) {
                    LinearLayout questionDesignLayout = (LinearLayout) questionLayout.findViewById(R.id.layout_design_question);
                    updateQuestionInfo(question, questionDesignLayout);

                    // One handler serves every design button of this question and is rebound on
                    // each getView, so it always refers to the question shown.
                    DesignHandler designHandler = new DesignHandler(question);
                    questionDesignLayout.findViewById(R.id.button_edit_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_remove_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_change_order_question).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_textanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_uidrefanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_codeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_datetimeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_dateanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_timeanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_audioanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_waveformanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_imageanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_numanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_pnameanswer).setOnClickListener(designHandler);
                    questionDesignLayout.findViewById(R.id.button_addnew_calanswer).setOnClickListener(designHandler);
                }

                questionLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a question redraws the whole list so validation and enabled
                        // state reflect the latest answers.
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        }

        private void updateQuestionInfo(Question question, LinearLayout questionDesignLayout) {
            TextView textView = (TextView)questionDesignLayout.findViewById(R.id.text_design_question_info);
            String properties = question.toString();

            StringBuffer buf = new StringBuffer();
            buf.append(properties);
            // Each display entry is appended to the properties, for example "props /
            // display[en]=Hello / display[ko]=...".
            for ( Map.Entry<String, String> entry : question.getDisplayMap().entrySet() ) {
                String extra = " / display["+entry.getKey()+"]="+entry.getValue();
                buf.append(extra);
                properties = String.valueOf(buf);
            }
            textView.setText(properties);
        }

    }
}
