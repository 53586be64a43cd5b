/*
 * Shows a form for creating or editing a patient and saves it to the local database through
 * getDb(). onCreateView picks the data to show: a temp patient kept by HomeActivity when there are
 * no arguments, the stored patient whose key is in the arguments, or an empty object.
 * drawPatientView then fills the widgets and wires the buttons. createTempPatientFromInput reads
 * the form back into a TPatient, and the save, camera and camera-result paths all use it. Before
 * the camera starts, the session and the form are saved as a temp patient. On return the photo is
 * stored as Base64 in imgString, the temp patient is saved again, and HomeActivity is restarted so
 * this form is rebuilt from that temp patient.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.galsavo.m_teresa.common.MyFragment;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.db.TPatient;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DateWatcher;
import kr.galsavo.m_teresa.utils.ImageUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPatientFragment extends MyFragment {
    private String TAG = NewPatientFragment.class.getName();
    /**
     * Key of the patient being edited, or -1 when there is none. A value above zero selects the
     * edit title. It is also copied into each TPatient, where the save path may replace it after
     * looking the id up.
     */
    private long mPatientKey = -1;

    /**
     * JSON object the form was last drawn from: the temp patient, the stored patient, or an empty
     * object.
     */
    private JSONObject mTempPatientObject;

    // for camera and image
    private final int REQUESTCODE_CAMERA = 1;
    /**
     * File name appended to MyKey.TEMP_DIR_PATH. The camera writes the full photo there, and
     * onActivityResult reads it and deletes it.
     */
    private final String TEMP_PHOTO = "/temp_new_patient_photo.png";
    /**
     * Base64 text of the patient photo. drawPatientView sets it from the shown patient, a
     * successful capture replaces it, and createTempPatientFromInput copies it into each TPatient.
     */
    private String imgString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mHomeActivity = (HomeActivity) getActivity();
        // The session is handed to the database before any of the lookups below run.
        getDb().setSignedInSession(getSession());

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreateView: savedInstanceState is not null");
        } else {
            Log.d(TAG, "onCreateView: savedInstanceState is null");

        }

        mHomeActivity.changeToolbar(R.string.patient_new, R.color.colorNewPatient);
        View view = inflater.inflate(R.layout.fragment_new_patient, container, false);

        // With no group key the fragment is popped. The method still builds and fills the view
        // afterwards.
        if (getSession().getvGroupKey() < 0) {
            getFragmentManager().popBackStack();
        }

        TPatient tempPatient;
        tempPatient = mHomeActivity.loadTempPatient();

        Bundle bundle = this.getArguments();
        // A temp patient is resumed only when no arguments were given. That is the case after the
        // camera result restarts HomeActivity. Its key is kept, so a stored patient left for a
        // photo comes back with the edit title.
        if (tempPatient != null && bundle == null) {
            mTempPatientObject = tempPatient.toJsonObject();
            mPatientKey = tempPatient.getmPatientKey();
            drawPatientView(view, mTempPatientObject);
        }
        // Editing the patient given by key in the arguments
        else if (bundle != null) {
            // A missing key argument becomes -1. If no local patient is found for the key, the
            // fragment pops itself and returns the unfilled view.
            mPatientKey = bundle.getLong("patient_key", -1);

            mTempPatientObject = getDb().getPatientLocal(mPatientKey);
            if (mTempPatientObject == null) {
                Log.w(TAG, "Patient not exist (" + mPatientKey + ")");
                getFragmentManager().popBackStack();
                return view;
            }

            drawPatientView(view, mTempPatientObject);

        } else {
            // An empty object leaves every field at its default, and the sex radio falls through
            // to the "other" button.
            mTempPatientObject = new JSONObject();
            drawPatientView(view, mTempPatientObject);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The temp patient file is left in place here, so a restarted activity can rebuild the
        // form. Only the save and cancel buttons delete it.
        Log.d(TAG, "onDestroyView: Destroying view does not always delete temp patient file.");
        garbage = null;
        System.gc();
        super.onDestroyView();
    }

    /**
     * Save handler. An empty id shows an error and nothing is stored. Otherwise the id is looked
     * up in the current group, and a match gives TPatient its key, so saving an existing id
     * updates that row instead of creating a second one.
     */
    private View.OnClickListener savePatientInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText et_id_value = (EditText) getView().findViewById(R.id.edit_patient_id_value);

            TPatient p = createTempPatientFromInput();

            // getText().toString() never returns null, so the empty check is all that guards the
            // id.
            if (p.getmPatientIdValue().equals("")) {
                et_id_value.setError(getString(R.string.msg_patient_id_empty));
            } else {
                try {
                    JSONObject jsonPatient = getDb().getPatientLocal(p.getmPatientIdValue(), getSession().getvGroupKey());
                    if (jsonPatient != null) {
                        // If the found row has no patient_key, the JSONException is only logged
                        // and the key from the form stays.
                        long patient_key = jsonPatient.getLong("patient_key");
                        p.setmPatientKey(patient_key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int res_patient_id_check = getDb().checkPatientId(p.getmPatientIdValue());

                // A key above zero, from the form or from the lookup, updates the row. A key of -1
                // creates one, but only when checkPatientId reports the id as unused.
                if (p.getmPatientKey() > 0) {
                    getDb().updatePatientLocal(p.getmPatientKey(),
                            p.getmPatientIdValue(), p.getmPatientName(),
                            p.getmPatientSex(), p.getmPatientPhoto(),
                            p.getmPatientBirthDttm(), p.getmPatientAddress(),
                            p.getmPatientPhone(), p.getmPatientGuardian());
                } else {
                    if (res_patient_id_check > 0) {
                        et_id_value.setError(getString(R.string.msg_same_patient_id_vaule));
                        return;
                    }

                    getDb().createPatientLocal(p.getmPatientIdValue(), p.getmPatientName(),
                            p.getmPatientSex(), p.getmPatientPhoto(), p.getmPatientBirthDttm(),
                            p.getmPatientAddress(), p.getmPatientPhone(), p.getmPatientGuardian());
                }

                // The temp file is removed only after a write, so a later visit does not resume a
                // form that was already saved.
                mHomeActivity.deleteTempPatientFile();

                Toast.makeText(mHomeActivity, getString(R.string.msg_complete_edit) +
                        "\n" + getString(R.string.name) + " : " + p.getmPatientName(), Toast.LENGTH_SHORT).show();

                //close keyboard
                View focusView = mHomeActivity.getCurrentFocus();
                // Hides the soft keyboard before the fragment is replaced, so it does not stay
                // open over the patient list.
                if (focusView != null) {
                    InputMethodManager inputManager = (InputMethodManager) mHomeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }

                // Opens the patient list filtered by the saved id value. The replace is not added
                // to the back stack.
                Fragment fr = new PatientsFragment();
                Bundle bd = new Bundle();
                bd.putString("patientsSearchKey", p.getmPatientIdValue());
                fr.setArguments(bd);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fr).commit();
            }
        }
    };


    /**
     * Fills the form from patient_obj and attaches every listener. Keys missing from the object
     * leave the field at its default.
     */
    private void drawPatientView(View view, JSONObject patient_obj) {

        final TextView fragmentTitle = (TextView) view.findViewById(R.id.text_new_patient_title);
        final EditText et_name = (EditText) view.findViewById(R.id.edit_patient_name);
        final EditText et_phone = (EditText) view.findViewById(R.id.edit_patient_phone);
        final EditText et_address = (EditText) view.findViewById(R.id.edit_patient_address);
        final EditText et_guardian = (EditText) view.findViewById(R.id.edit_patient_guardian);
        final EditText et_birth = (EditText) view.findViewById(R.id.edit_patient_birth_dttm);
        final ImageButton btn_birth = (ImageButton) view.findViewById(R.id.button_patient_birth_dttm);
        final EditText et_id_value = (EditText) view.findViewById(R.id.edit_patient_id_value);
        final Button btn_id_value = (Button) view.findViewById(R.id.button_patient_id_value);

        final ImageButton imgBtn = (ImageButton) view.findViewById(R.id.btn_add_picture);

        // The photo button is capped at 1000 pixels high.
        final int IMG_MAX_SIZE = 1000;
        imgBtn.setMaxHeight(IMG_MAX_SIZE);

        Button saveBtn = (Button) view.findViewById(R.id.button_patient_save);

        // add DateWatcher to EditText
        et_birth.addTextChangedListener(new DateWatcher(mHomeActivity, et_birth));

        //update title
        fragmentTitle.setText(view.getResources().getString(mPatientKey > 0 ? R.string.patient_edit : R.string.patient_new));

        try {
            // Birth date starts as null rather than "", so the field stays untouched when the key
            // is absent.
            String patient_id_value = "", patient_name = "", patient_sex = "", patient_birth_dttm = null,
                    patient_phone = "", patient_address = "", patient_guardian = "", patient_photo = "";

            if (patient_obj.has("patient_id_value")) patient_id_value = patient_obj.getString("patient_id_value");
            et_id_value.setText(patient_id_value);

            // When the database already knows this id, the id field and the generate button are
            // disabled, so a stored patient keeps its id. An unknown id leaves both enabled.
            if (getDb().checkPatientId(patient_id_value) > 0) {
                et_id_value.setEnabled(false);
                btn_id_value.setEnabled(false);
                btn_id_value.setTextColor(Color.GRAY);
            } else {
                et_id_value.setEnabled(true);
                btn_id_value.setEnabled(true);
                btn_id_value.setTextColor(Color.BLACK);
            }

            // A stored date such as "1980-05-03T00:00:00.000Z" has its Z replaced by +0000 before
            // parsing. If DateUtil parses it, it is shown as "1980-05-03"; otherwise the raw
            // string is shown.
            if (patient_obj.has("patient_birth_dttm")) patient_birth_dttm = patient_obj.getString("patient_birth_dttm");
            if (!StringUtil.isEmpty(patient_birth_dttm)) {
                Date d = DateUtil.convertStringToDate(patient_birth_dttm.replace("Z", "+0000"));
                if (d != null) patient_birth_dttm = new SimpleDateFormat("yyyy-MM-dd").format(d);
                et_birth.setText(patient_birth_dttm);
            }

            // get().toString() is used, so values that are not strings are still shown as text.
            et_name.setText(patient_obj.has("patient_name") ? patient_obj.get("patient_name").toString() : "");
            et_address.setText(patient_obj.has("patient_address") ? patient_obj.get("patient_address").toString() : "");
            et_phone.setText(patient_obj.has("patient_phone") ? patient_obj.get("patient_phone").toString() : "");
            et_guardian.setText(patient_obj.has("patient_guardian") ? patient_obj.get("patient_guardian").toString() : "");

            if (patient_obj.has("patient_sex")) patient_sex = patient_obj.getString("patient_sex");
            if (patient_obj.has("patient_photo")) patient_photo = patient_obj.getString("patient_photo");
            // imgString is set even when the photo is empty, so a save without a new capture keeps
            // the stored photo.
            imgString = patient_photo;
            if (!StringUtil.isEmpty(patient_photo)) {
                // A photo that fails to decode is only logged, and the button keeps its layout
                // image.
                try {
                    byte[] stream = Base64.decode(patient_photo.getBytes(), Base64.DEFAULT);
                    Bitmap bitmap_img = BitmapFactory.decodeByteArray(stream, 0, stream.length);
                    imgBtn.setImageBitmap(bitmap_img);
                } catch (Exception e) {e.printStackTrace();}
            }

            // "M" and "F" check their own buttons, and any other value, including "", checks the
            // third one. The value saved later is the checked button's hint.
            switch (patient_sex) {
                case "M":
                    RadioButton rb_m = (RadioButton) view.findViewById(R.id.radio_patient_sex_m);
                    rb_m.setChecked(true);
                    break;

                case "F":
                    RadioButton rb_f = (RadioButton) view.findViewById(R.id.radio_patient_sex_f);
                    rb_f.setChecked(true);
                    break;

                default:
                    RadioButton rb_o = (RadioButton) view.findViewById(R.id.radio_patient_sex_o);
                    rb_o.setChecked(true);
                    break;
            }

        } catch (JSONException e) {
            // A JSONException stops the filling part way through, but the listeners below are
            // still attached.
            e.printStackTrace();
        }

        saveBtn.setOnClickListener(savePatientInfo);

        btn_id_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Only fills the field with a new id from the database. Nothing is stored until
                // save.
                et_id_value.setText(getDb().generatePatientIdValue());
            }
        });

        btn_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a date picker. An empty field starts it at today; otherwise the date is
                // read from the digits already typed.
                String tempDate = et_birth.getText().toString();

                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                if (tempDate == null || tempDate.length() == 0) {
                    new DatePickerDialog(mHomeActivity,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // monthOfYear is zero-based, so 1 is added. The result is
                                    // written as zero-padded yyyy-MM-dd, for example 1980-05-03,
                                    // and any error on the field is cleared.
                                    String msg = String.format("%04d-%02d-%02d",
                                            year, monthOfYear + 1, dayOfMonth);
                                    ((EditText) getView().findViewById(R.id.edit_patient_birth_dttm)).setText(msg);
                                    ((EditText) getView().findViewById(R.id.edit_patient_birth_dttm)).setError(null);

                                }
                            }, year, month, day).show();
                } else {
                    // Dots, slashes and dashes are removed and the rest is read as digits. For
                    // example "1980-5-3" becomes "198053".
                    tempDate = tempDate.replaceAll("(\\.|\\/|\\-)", "");
                    // Moves Calendar's zero-based month to one-based, to match the typed months.
                    // The dialog call subtracts 1 again.
                    month += 1;
                    // The first four digits are the year and the rest picks month and day. With
                    // nothing after the year, the current month and day stay.
                    if (tempDate.length() >= 4) {
                        year = Integer.valueOf(tempDate.substring(0, 4));
                        tempDate = tempDate.substring(4, tempDate.length());
                        switch (tempDate.length()) {
                            // A single digit is the month only.
                            case 1: month = Integer.valueOf(tempDate.substring(0, 1));
                                break;
                            // Two digits form the month, unless they exceed 12. Then they are
                            // one-digit month and day, so "53" gives May 3.
                            case 2:
                                month = Integer.valueOf(tempDate.substring(0, 2));
                                if (month > 12) {
                                    month = Integer.valueOf(tempDate.substring(0, 1));
                                    day = Integer.valueOf(tempDate.substring(1, 2));
                                }
                                break;
                            // Three digits are a two-digit month and one-digit day, for example
                            // "123" gives December 3. If the first two exceed 12, they are a
                            // one-digit month and two-digit day, so "512" gives May 12.
                            case 3:
                                month = Integer.valueOf(tempDate.substring(0, 2));
                                if (month > 12) {
                                    month = Integer.valueOf(tempDate.substring(0, 1));
                                    day = Integer.valueOf(tempDate.substring(1, 3));
                                } else
                                    day = Integer.valueOf(tempDate.substring(2, 3));
                                break;
                            // Four digits are month and day, for example "1203" gives December 3.
                            case 4:
                                month = Integer.valueOf(tempDate.substring(0, 2));
                                day = Integer.valueOf(tempDate.substring(2, 4));
                                break;
                        }
                    } else {
                        // Fewer than four digits are taken whole as the year, for example "98"
                        // gives year 98. Text that is not digits after the separators are removed
                        // makes Integer.valueOf throw NumberFormatException.
                        year = Integer.valueOf(tempDate.substring(0, tempDate.length()));
                    }
                    new DatePickerDialog(mHomeActivity,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // Same handling as the empty-field picker: one-based month,
                                    // zero-padded date, error cleared.
                                    String msg = String.format("%04d-%02d-%02d",
                                            year, monthOfYear + 1, dayOfMonth);
                                    ((EditText) getView().findViewById(R.id.edit_patient_birth_dttm)).setText(msg);
                                    ((EditText) getView().findViewById(R.id.edit_patient_birth_dttm)).setError(null);

                                }
                            }, year, month - 1, day).show();
                }
            }
        });

        //camera
        imgBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 System.gc();

                 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                 // EXTRA_OUTPUT makes the camera write the full image to the temp file.
                 // onActivityResult reads that file, not the returned intent.
                 String path = MyKey.TEMP_DIR_PATH + TEMP_PHOTO;
                 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));

                 try {
                     // The session and the current input are saved before the camera starts,
                     // because the result path restarts HomeActivity and onCreateView rebuilds the
                     // form from the temp patient. An IOException from saveSession skips both the
                     // temp save and the camera launch.
                     mHomeActivity.getSession().saveSession();

                     TPatient p = createTempPatientFromInput();
                     mHomeActivity.saveTempPatient(p);

                     startActivityForResult(intent, REQUESTCODE_CAMERA);
                 } catch (IOException e) {
                     Log.e(TAG, "onClick: could not save session, io exception");
                     e.printStackTrace();
                 }
             }
        });

        view.findViewById(R.id.button_patient_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel deletes the temp file before going back, so the next visit starts from
                // its arguments or from an empty form.
                Log.d(TAG, "onClick: Canceling will delete temp patient file.");
                mHomeActivity.deleteTempPatientFile();
                mHomeActivity.onBackPressed();
            }
        });
    }

    private byte[] garbage;
    /**
     * Only the session is persisted here. outState gets nothing extra, because form contents
     * survive through the temp patient file.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            mHomeActivity.getSession().saveSession();
        } catch (IOException e) {
            Log.e(TAG, "onSaveInstanceState: could not save session, io exception");
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the camera result. The session is saved first for any request code. On success the
     * photo is loaded, rotated, scaled, Base64-encoded into imgString, and the temp file deleted.
     * For any result the form is saved as a temp patient and HomeActivity is restarted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap originalBitmap;
        Bitmap rotatedBitmap;
        Bitmap scaledBitmap;

        Log.d(TAG, "onActivityResult: " + DateUtil.getTodayUTC());
        MyApp.logHeap();
        try {
            getSession().saveSession();
        } catch (IOException e) {
            Log.e(TAG, "onActivityResult: could not save session");
            e.printStackTrace();
        }

        if (requestCode == REQUESTCODE_CAMERA) {
            switch (resultCode) {
                // Picture taken
                case Activity.RESULT_OK:
                    Log.d(TAG, "Camera Result Code : " + resultCode + "(Success -1)");

                    String path = MyKey.TEMP_DIR_PATH + TEMP_PHOTO;
                    Log.d(TAG, "temp_pic path : " + path);

                    // ImageUtil loads the temp photo and rotates it; the rotated bitmap is then
                    // scaled.
                    originalBitmap = ImageUtil.createBitmap(path, 8);
                    rotatedBitmap = ImageUtil.rotateBitmap(path, originalBitmap);
                    // The longer side is scaled to 640 and the other keeps the ratio, using
                    // integer division. A 1500×2000 bitmap becomes 480×640, and a 2000×1500 one
                    // becomes 640×480.
                    if (rotatedBitmap.getHeight() > rotatedBitmap.getWidth()) {
                        scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap
                                , rotatedBitmap.getWidth() * 640 / rotatedBitmap.getHeight(), 640, true);
                    } else if (rotatedBitmap.getHeight() == rotatedBitmap.getWidth()) {
                        scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, 640, 640, true);
                    } else {
                        scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap
                                , 640, rotatedBitmap.getHeight() * 640 / rotatedBitmap.getWidth(), true);
                    }
                    Log.d(TAG, "scaledBitmap size:" + (scaledBitmap.getRowBytes() * scaledBitmap.getHeight()));

                    // returningActivity is only checked and logged. The code below uses
                    // mHomeActivity.
                    HomeActivity returningActivity = (HomeActivity) getActivity();
                    if (returningActivity == null)
                        Log.e(TAG, "onActivityResult: getActivity() does not work");

                    if (mHomeActivity == null)
                        Log.e(TAG, "onActivityResult: mHomeActivity is null");

                    // The full-size and rotated bitmaps are released before compressing, so that
                    // only the scaled copy stays in memory. A photo already at the scaled size is
                    // returned itself and is kept.
                    if (originalBitmap != scaledBitmap) originalBitmap.recycle();
                    originalBitmap = null;
                    if (rotatedBitmap != scaledBitmap) rotatedBitmap.recycle();
                    rotatedBitmap = null;
                    System.gc();

                    ByteArrayOutputStream baos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        // Base64.DEFAULT matches the flag drawPatientView uses to decode.
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        byte[] imageBytes = baos.toByteArray();
                        imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                        Log.d(TAG, "onActivityResult: patient photo size - " + imgString.length());

                        // The full-size photo is deleted once its encoded copy is held in
                        // imgString.
                        File f = new File(path);
                        if (f.exists()) {
                            f.delete();
                            Log.d(TAG, "after delete(), temp_pic exists? : " + f.exists());
                        }

                        baos.close();
                        baos = null;
                        scaledBitmap = null;

                        // Saves the form with the new imgString, so the restarted activity shows
                        // the photo.
                        if (mHomeActivity != null) {
                            TPatient p = createTempPatientFromInput();
                            mHomeActivity.saveTempPatient(p);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream if the try block left it open. Closing a
                        // ByteArrayOutputStream has no effect, so errors here are ignored.
                        try {if (baos != null) baos.close();}
                        catch(IOException ex) {}
                    }

                    break;
                // Cancelled or failed captures are only logged, and imgString keeps its previous
                // value.
                default:
                    Log.d(TAG, "onActivityResult: " + requestCode);
                break;
            }
        }

        originalBitmap = null;
        rotatedBitmap = null;
        System.gc();
        MyApp.logHeap();
        // Runs for every request and result code. The temp patient is saved again, which on a
        // successful capture is a second save.
        if (mHomeActivity == null) {
            Log.e(TAG, "onActivityResult: returning activity(HomeActivity) is null ... start new activity???");
        }
        else {
            TPatient p = createTempPatientFromInput();
            Log.e(TAG, "onActivityResult: saving temp patient");
            mHomeActivity.saveTempPatient(p);
        }
        // HomeActivity is started again with extra call set to 3 and the current one is finished.
        // This form is then recreated from the temp patient.
        if (mHomeActivity != null) {
            Intent i = new Intent(getActivity(), HomeActivity.class);
            i.putExtra("call", 3);
            Log.d(TAG, "onActivityResult: Restarting activity.");
            mHomeActivity.startActivity(i);
            mHomeActivity.finish();
        } else {
            Log.e(TAG, "onActivityResult: HomeActivity is null. Could not start HomeActivity.");
        }
    }

    /**
     * Reads the current form into a TPatient. getView() must be non-null, so it only works while
     * the view exists. The group fields come from the session.
     */
    public TPatient createTempPatientFromInput() {
        TPatient p = new TPatient();

        EditText et_name = (EditText) getView().findViewById(R.id.edit_patient_name);
        EditText et_phone = (EditText) getView().findViewById(R.id.edit_patient_phone);
        EditText et_address = (EditText) getView().findViewById(R.id.edit_patient_address);
        EditText et_guardian = (EditText) getView().findViewById(R.id.edit_patient_guardian);
        EditText et_birth = (EditText) getView().findViewById(R.id.edit_patient_birth_dttm);
        EditText et_id_value = (EditText) getView().findViewById(R.id.edit_patient_id_value);

        int idx_sex;
        RadioButton radioBtn;

        RadioGroup radio_sex = (RadioGroup) getView().findViewById(R.id.radio_patient_sex);
        // getCheckedRadioButtonId gives -1 when nothing is checked. Sex is then null, and with a
        // missing group it is null too.
        if (radio_sex != null) idx_sex = radio_sex.getCheckedRadioButtonId();
        else idx_sex = -1;
        if (idx_sex > 0) {
            radioBtn = (RadioButton) radio_sex.findViewById(idx_sex);
        } else radioBtn = null;

        String
                patient_id_value    = et_id_value.getText().toString(),
                patient_sex         = radioBtn != null ? radioBtn.getHint().toString() : null,
                patient_name        = et_name.getText().toString(),
                patient_birth_dttm  = et_birth.getText().toString(),
                patient_phone       = et_phone.getText().toString(),
                patient_address     = et_address.getText().toString(),
                patient_guardian    = et_guardian.getText().toString(),
                patient_photo       = imgString;

        // An empty name is stored as "unknown".
        if (StringUtil.isEmpty(patient_name)) patient_name = "unknown";
        // An empty date becomes null and a format DateUtil does not recognise becomes "". A
        // recognised date split into three dash parts is zero-padded, so "1980-5-3" becomes
        // "1980-05-03T00:00:00.000Z". Other recognised forms only get the time suffix.
        if (StringUtil.isEmpty(patient_birth_dttm)) patient_birth_dttm = null;
        else {
            String regex = DateUtil.determineDateFormat(patient_birth_dttm);
            if (StringUtil.isEmpty(regex)) patient_birth_dttm = "";
            else {
                String[] arr = patient_birth_dttm.split("-");
                switch (arr.length) {
                    case 3:
                        arr[0] = String.format("%04d", Integer.valueOf(arr[0]));
                        arr[1] = String.format("%02d", Integer.valueOf(arr[1]));
                        arr[2] = String.format("%02d", Integer.valueOf(arr[2]));
                        patient_birth_dttm = TextUtils.join("-", arr);
                        break;
                }
                patient_birth_dttm += "T00:00:00.000Z";
            }
        }

        // The key is mPatientKey, possibly -1. The save handler may replace it with the key found
        // for the same id.
        p.setmPatientKey(mPatientKey);
        p.setmVgroupKey(getSession().getvGroupKey());
        p.setmVgroupId(getSession().getvGroupId());
        p.setmVgroupIdType(getSession().getvGroupIdType());
        p.setmVgroupName(getSession().getvGroupName());
        p.setmPatientIdValue(patient_id_value);
        p.setmPatientName(patient_name);
        p.setmPatientSex(patient_sex);
        p.setmPatientBirthDttm(patient_birth_dttm);
        p.setmPatientPhone(patient_phone);
        p.setmPatientAddress(patient_address);
        p.setmPatientGuardian(patient_guardian);
        p.setmPatientPhoto(patient_photo);

        Log.d(TAG, "createTempPatientFromInput: created tmp patient");
        return p;
    }

}
