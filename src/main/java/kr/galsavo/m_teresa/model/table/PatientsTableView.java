/*
 * Shows the local patients table as rows of cells built from a database cursor, with a column of
 * action buttons for each patient. The base view supplies the column keys, weights, colours,
 * paging values and search and sort settings. This subclass supplies the cursor through getData,
 * checks requested column keys against the known patient columns, and creates an adapter whose
 * bindView rebuilds a row's cells for each record. The row buttons start a new question form from
 * the default or a chosen docset, or open the time-series screen, each for that row's patient key.
 */
package kr.galsavo.m_teresa.model.table;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import kr.galsavo.m_teresa.QAFormActivity;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.TimeSeriesDisplayActivity;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.DocsetUtil;

public class PatientsTableView extends TableView {

    /**
     * Created on the first getBodyAdapter call and reused afterwards.
     */
    private CursorAdapter mBodyAdapter;
    /**
     * The hosting context cast to MyAppActivity. It provides the database, the session's docsets,
     * and the context used for dialogs and activity launches.
     */
    private MyAppActivity mMyAppActivity;

    // possible patients columns
    private String[] mPatientsColumns =
    {
        "rowid", "action_new_document", "vgroup_key", "patient_key", "patient_id_value", "patient_name",
        "patient_sex", "patient_birth_dttm", "patient_address", "patient_phone", "patient_guardian", "patient_photo",
        "is_temporary", "sync_status", "sync_dttm", "remote_patient_key", "created_dttm"
    };

    // sortable patients columns
    private String[] sortableColumns =
    {
            "patient_id_value",
            "patient_name",
            "patient_sex",
            "patient_birth_dttm",
            "patient_phone",
            "patient_address",
            "patient_guardian",
            "created_dttm",
    };

    public PatientsTableView(Context context) {
        super(context);

        // set view specific
        setSortableColumns(sortableColumns);

        // A context that is not a MyAppActivity causes a ClassCastException here, so the view can
        // only be hosted by that activity type.
        mMyAppActivity = (MyAppActivity)context;
    }

    /**
     * Same setup as the single-argument constructor; this is the form used when the view is
     * inflated from XML with attributes.
     */
    public PatientsTableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // set view specific
        setSortableColumns(sortableColumns);

        mMyAppActivity = (MyAppActivity)context;
    }

    // implement abstract methods
    @Override
    public CursorAdapter getBodyAdapter() {

        // The first call builds the adapter on the cursor for the current page. Later calls return
        // that same adapter without querying again.
        if( mBodyAdapter == null ){
            mBodyAdapter = new PatientsAdapter(mContext, getData(mPage));
        }

        return mBodyAdapter;
    }

    @Override
    public Cursor getData(int Page) {
        // Passes mLimit * mPage as the row count together with the current search and sort. For
        // example, a limit of 20 on page 3 asks for 60 rows, so pages accumulate rather than
        // replace each other.
        return mMyAppActivity.getDb().getPatientsLocal(getSearch(), getSort(), mLimit * mPage);
    }

    @Override
    public Boolean isColumnValid(String[] mColumnKey) {

        // Starts false, so an empty key array is reported invalid. Otherwise the result is true
        // only when every key appears in mPatientsColumns. The loop stops and logs at the first
        // unknown key: {"patient_name", "foo"} logs "foo" and returns false.
        Boolean valid = false;

        for( String testColumn : mColumnKey )
        {
            valid = Arrays.asList(mPatientsColumns).contains(testColumn);
            if( !valid ) {
                Log.d(TAG, String.format("invalid column key : %s", testColumn));
                break;
            }
        }

        return valid;
    }

    // custom adapter for patients view
    private class PatientsAdapter extends CursorAdapter {

        public PatientsAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0x2); // FLAG_REGISTER_CONTENT_OBSERVER
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Only the row container comes from the layout. Any children it holds are removed in
            // bindView, which builds the cells.
            LinearLayout v = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.view_tablerow, null);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            LinearLayout tableRow = (LinearLayout) view;
            tableRow.setBackgroundColor(mBorderColor);

            // Read now and captured as final, so the click listeners below act on this row's
            // patient even after the cursor has moved to other rows.
            final long patient_key = cursor.getLong(cursor.getColumnIndex("patient_key"));
            // The tag is the adapter's cursor object itself, not a snapshot, so its position
            // follows whichever row was bound last.
            tableRow.setTag(cursor);

            // A recycled row still holds the cells of a previous record, so they are cleared
            // before the cells are rebuilt.
            if (tableRow.getChildCount() > 0) {
                tableRow.removeAllViewsInLayout();
            }

            // loop for column
            for (int i = 0; i < mColumnCount; i++) {
                // Width 0 with weight mColumnWeight[i] splits the row width by the column weights,
                // and each cell gets the fixed height mTextViewHeight.
                TableRow.LayoutParams tdParams = new TableRow.LayoutParams(
                        0,
                        mTextViewHeight,
                        mColumnWeight[i]
                );

                // add action button -> QAForm
                if (mColumnKey[i].equals("action_new_document")) {

                    // The three buttons go into one horizontal layout that fills this column's
                    // weighted cell.
                    ImageButton btn1 = new ImageButton(mContext, null, android.R.attr.borderlessButtonStyle);
                    ImageButton btn2 = new ImageButton(mContext, null, android.R.attr.borderlessButtonStyle);
                    ImageButton btn3 = new ImageButton(mContext, null, android.R.attr.borderlessButtonStyle);

                    btn1.setImageResource(R.drawable.ic_default_form);
                    btn2.setImageResource(R.drawable.ic_select_form);
                    btn3.setImageResource(R.drawable.ic_timeseries);

                    btn1.setPadding(0, 0, 0, 0);
                    btn2.setPadding(0, 0, 0, 0);
                    btn3.setPadding(0, 0, 0, 0);


                    // One params object is shared by all three buttons: width 0 and weight 1 give
                    // each a third of the cell.
                    LinearLayout.LayoutParams btnPrams = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 1 );
                    btn1.setLayoutParams(btnPrams);
                    btn2.setLayoutParams(btnPrams);
                    btn3.setLayoutParams(btnPrams);

                    LinearLayout btnLayout = new LinearLayout( mContext );
                    btnLayout.setGravity(Gravity.CENTER);

                    btnLayout.setBackgroundColor(mRowColor);
                    btnLayout.setLayoutParams(tdParams);
                    btnLayout.addView(btn1);
                    btnLayout.addView(btn2);
                    btnLayout.addView(btn3);

                    tableRow.addView(btnLayout);

                    // Non-focusable buttons do not take focus away from the list row, while their
                    // own click listeners still fire.
                    btn1.setFocusable(false);
                    btn2.setFocusable(false);
                    btn3.setFocusable(false);

                    // add action button
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Activity activity = (Activity)mContext;

                            // if no downloaded docset, show alert
                            if( mMyAppActivity.getSession().getDocsetValues().size() == 0 ) {

                                // No docset is available, so only an alert with a cancel button is
                                // shown and no form is created.
                                AlertDialog.Builder downloadDocsetAlert = new AlertDialog.Builder( mMyAppActivity );
                                downloadDocsetAlert
                                        .setTitle( getResources().getString( R.string.msg_select_docset_type ) )
                                        .setNegativeButton(getResources().getString(R.string.btn_cancel), null)
                                        .show();

                            } else {
                                // Passes -1 in the position where the second button passes the
                                // tapped docset index.
                                DocsetUtil.createQAForm( activity, patient_key, QAFormActivity.CREATE_FROM_FILE, -1, -1L, null, null );
                            }
                        }
                    });

                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // docset options( arraylist => array )
                            String[] docsetList = mMyAppActivity.getSession().getDocsetTitles().toArray(
                                    new String[ mMyAppActivity.getSession().getDocsetTitles().size() ]
                            );

                            // docsetlist
                            AlertDialog.Builder select = new AlertDialog.Builder( mMyAppActivity );
                            // The position tapped in the session's docset title list is passed as
                            // the docset index, so the list order decides which docset is used.
                            select
                                    .setTitle( getResources().getString( R.string.msg_select_docset_type ) )
                                    .setItems(docsetList, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DocsetUtil.createQAForm( mMyAppActivity, patient_key, QAFormActivity.CREATE_FROM_FILE, which, -1L, null, null );
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.btn_cancel), null)
                                    .show();
                        }
                    });

                    btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent tsd = new Intent(
                                    mMyAppActivity,
                                    TimeSeriesDisplayActivity.class
                            );

                            // The patient key is sent as a long under the "patient_info" extra.
                            tsd.putExtra( "patient_info", patient_key );

                            mMyAppActivity.startActivity( tsd );
                        }
                    });

                } else {    // other than "action_new_document"

                    // Every other column becomes a non-focusable TextView in the row colours, with
                    // the same padding value on all four sides.
                    TextView tv = new TextView(mContext);
                    tv.setFocusable(false);

                    // text style
                    tv.setBackgroundColor(mRowColor);
                    tv.setTextColor(mRowFontColor);
                    tv.setPadding(mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding);

                    // set column value
                    if (mColumnKey[i].equals("rowid")) {

                        // get patient sync_status value from cursor
                        int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));

                        // The rowid column shows the cursor position plus one (1 for the first
                        // row), not the database rowid. The number is red when the patient's sync
                        // status differs from synced.
                        if (sync_status != DBManager.PATIENT_SYNC_STATUS_SYNCED) {
                            tv.setTextColor(Color.RED);
                        }
                        tv.setText(String.valueOf(cursor.getPosition() + 1));

                    } else if(cursor.getColumnIndex(mColumnKey[i]) > 0 ) {

                        // Columns that pass the index check are read as strings, whatever their
                        // stored type.
                        String value = cursor.getString(cursor.getColumnIndex(mColumnKey[i]));

                        if (mColumnKey[i].equals("patient_birth_dttm")) {

                            tv.setText(DateUtil.convertStringToDeviceDateFormat(value,mMyAppActivity));

                        } else if (mColumnKey[i].equals("created_dttm")) {

                            // created_dttm is converted from UTC to the user's chosen format,
                            // while the birth date above is only switched to the device date
                            // format.
                            tv.setText(DateUtil.convertUTCStringToUserSettingFormat(value,mMyAppActivity));

                        } else {
                            tv.setText(value);
                        }
                    } else {

                        // A column the check rejects is logged, and its cell stays empty but still
                        // takes its weighted width.
                        Log.e(TAG, String.format("mColumnKey ( %s )dose not exist in DB", mColumnKey[i]));
                    }

                    // set TableRow.LayoutParams
                    tv.setLayoutParams(tdParams);

                    // add to table row
                    tableRow.addView(tv);
                }
            }
        }
    }
}
