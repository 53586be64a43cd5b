package kr.galsavo.m_teresa.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.utils.StringUtil;

/**
 * Records (MediaRecorder, 3GP), plays and renames the audio file of an audio answer.
 * <p>
 * In: "MODE" ("EDIT_MODE", "VIEW_MODE", "defaultModeNewAudio" or "" for a new recording),
 * "IS_RECORDING" (true: nothing recorded under this name yet), "file_ext" (".3gp" or ".wav"),
 * "NEW_FILE_NAME" (the name without extension) and "RESULT_DIR" (ending in "/").
 * Out with RESULT_OK: "OLD_FILE_NAME", "NEW_FILE_NAME", "OLD_FILE_PATH" (= RESULT_DIR) and "MODE".
 * VIEW_MODE only plays the file.
 */
public class AudioEditActivity extends Activity {
    private static final String TAG = AudioEditActivity.class.getName();

    private String mMode;
    private boolean mIsRecording;
    private String mFileExt;
    private String mFileName;
    private String mResultDir;

    private EditText mNameEditText;
    private TextView mStatusTextView;
    private Button mRecordButton;
    private Button mPlayButton;

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private boolean mRecorded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_edit);

        Intent intent = getIntent();
        mMode = intent.hasExtra("MODE") ? intent.getStringExtra("MODE") : "";
        mIsRecording = intent.getBooleanExtra("IS_RECORDING", false);
        mFileExt = intent.hasExtra("file_ext") ? intent.getStringExtra("file_ext") : ".3gp";
        mFileName = intent.getStringExtra("NEW_FILE_NAME");
        mResultDir = intent.getStringExtra("RESULT_DIR");

        mNameEditText = (EditText) findViewById(R.id.audio_file_name);
        mStatusTextView = (TextView) findViewById(R.id.audio_status);
        mRecordButton = (Button) findViewById(R.id.btn_audio_record);
        mPlayButton = (Button) findViewById(R.id.btn_audio_play);

        mNameEditText.setText(mFileName);

        boolean viewMode = "VIEW_MODE".equals(mMode);
        if (viewMode) {
            mNameEditText.setEnabled(false);
            mRecordButton.setVisibility(View.GONE);
            findViewById(R.id.btn_audio_save).setVisibility(View.GONE);
        }
        mPlayButton.setEnabled(getAudioFile(mFileName).exists());
        mStatusTextView.setText(mIsRecording && !viewMode ? R.string.audio_ready_to_record : R.string.audio_recorded);
    }

    private File getAudioFile(String name) {
        return new File(mResultDir + name + mFileExt);
    }

    public void onRecord(View v) {
        if (mRecorder != null) {
            stopRecording();
            return;
        }
        stopPlaying();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(getAudioFile(mFileName).getAbsolutePath());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "onRecord: recorder failed", e);
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, R.string.audio_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mRecordButton.setText(R.string.audio_stop);
        mPlayButton.setEnabled(false);
        mStatusTextView.setText(R.string.audio_recording);
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
            mRecorded = true;
        } catch (RuntimeException e) {
            // stop() right after start() leaves no valid recording.
            Log.e(TAG, "stopRecording", e);
        }
        mRecorder.release();
        mRecorder = null;
        mRecordButton.setText(R.string.audio_record);
        mPlayButton.setEnabled(getAudioFile(mFileName).exists());
        mStatusTextView.setText(mRecorded ? R.string.audio_recorded : R.string.audio_ready_to_record);
    }

    public void onPlay(View v) {
        if (mPlayer != null) {
            stopPlaying();
            return;
        }
        mPlayer = MediaPlayer.create(this, Uri.fromFile(getAudioFile(mFileName)));
        if (mPlayer == null) {
            Toast.makeText(this, R.string.audio_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        mPlayer.start();
        mPlayButton.setText(R.string.audio_stop);
        mStatusTextView.setText(R.string.audio_playing);
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPlayButton.setText(R.string.audio_play);
            mStatusTextView.setText(R.string.audio_recorded);
        }
    }

    /**
     * Keeps the recording, renamed when the name was changed, and returns it to the form.
     */
    public void onSave(View v) {
        if (mRecorder != null) {
            stopRecording();
        }
        stopPlaying();

        File oldFile = getAudioFile(mFileName);
        if (!oldFile.exists()) {
            Toast.makeText(this, R.string.audio_nothing_recorded, Toast.LENGTH_SHORT).show();
            return;
        }
        String newName = mNameEditText.getText().toString().trim();
        if (StringUtil.isEmpty(newName)) {
            newName = mFileName;
        }
        if (!newName.equals(mFileName)) {
            File newFile = getAudioFile(newName);
            if (newFile.exists() || !oldFile.renameTo(newFile)) {
                Toast.makeText(this, R.string.audio_rename_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent data = new Intent();
        data.putExtra("OLD_FILE_NAME", mFileName);
        data.putExtra("NEW_FILE_NAME", newName);
        data.putExtra("OLD_FILE_PATH", mResultDir);
        data.putExtra("MODE", mMode);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Leaves without a result; a recording made here for a new answer is not kept.
     */
    public void onCancel(View v) {
        if (mRecorder != null) {
            stopRecording();
        }
        stopPlaying();
        if (mIsRecording && mRecorded) {
            getAudioFile(mFileName).delete();
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRecorder != null) {
            stopRecording();
        }
        stopPlaying();
    }
}
