/*
 * Lists document sets with their patient fields, read from the local database of the hosting
 * MyAppActivity and shown in TableView's layout. Column keys are checked against a fixed
 * whitelist, and the set of sortable columns is fixed in the constructors. The adapter is created
 * on first use with the current page's cursor; after that the base class swaps cursors into it.
 * Each bind rebuilds a row's cells: a row number colored by sync status, a computed age, formatted
 * dates, temporary titles in their own color, and comments that open in a dialog.
 */
package kr.galsavo.m_teresa.model.table;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

public class WorklistTableView extends TableView {
    /**
     * Whitelist for isColumnValid; ROWID and PATIENT_AGE are computed in bindView rather than read
     * straight from a cursor column.
     */
    private String[] mWorklistColumns = {ROWID, "action_new_document", PATIENT_AGE,
            "docset_key", "vgroup_key", "patient_key",
            "docset_uid", "docset_class_uid", "docset_class_type", "docset_class_name", "docset_status", "docset_title", "docset_comments", "submit_dttm", "author_key", "sync_status", "sync_dttm", "created_dttm",
            "patient_id_value", "patient_name", "patient_sex", "patient_birth_dttm", "patient_address", "patient_phone", "patient_guardian", "patient_photo", "is_temporary", "remote_patient_key"
    };
    /**
     * Both constructors pass this list to setSortableColumns, which makes these headers clickable.
     */
    private String[] sortableColumns = {"docset_title", "docset_key", "docset_status", "patient_name", "patient_id_value", "patient_address", "patient_phone", "patient_sex", "patient_birth_dttm", "created_dttm"};
    private CursorAdapter mBodyAdapter = null;
    private boolean mIsOutreach = false;
    /**
     * The context must be a MyAppActivity; the constructors cast it, and any other context throws
     * ClassCastException.
     */
    private MyAppActivity mMyAppActivity;

    public WorklistTableView(Context context) {
        super(context);
        setSortableColumns(sortableColumns);
        mMyAppActivity = (MyAppActivity) context;
    }

    public WorklistTableView(Context context, AttributeSet attr) {
        super(context, attr);
        setSortableColumns(sortableColumns);
        mMyAppActivity = (MyAppActivity) context;
    }

    @Override
    public CursorAdapter getBodyAdapter() {
        // Created once, on the first call, from the page current at that time; later data changes
        // go through changeCursor in the base class.
        if (mBodyAdapter == null) {
            mBodyAdapter = new WorklistAdapter(mContext, getData(mPage));
        }
        return mBodyAdapter;
    }

    @Override
    public Cursor getData(int page) {
        // Asks for mLimit * page rows, so with mLimit 100, page 3 loads up to 300 rows from the
        // start; this is what the base class's load-more check expects.
        return mMyAppActivity.getDb().getDocsetListLocal(getSearch(), getSort(), mLimit * page, isOutreach());
    }

    @Override
    public Boolean isColumnValid(String[] mColumnKey) {
        // Stops and logs at the first key that isn't whitelisted; an empty array returns false
        // because the loop never runs.
        Boolean valid = false;
        for (String testColumn : mColumnKey) {
            //testColumn : 1. worklist table colunm name,  2. worklist_view table's colunm name
            valid = Arrays.asList(mWorklistColumns).contains(testColumn);
            if (valid == false) {
                Log.e(TAG, String.format("invalid table column : %s", testColumn));
                break;
            }
        }
        return valid;
    }

    /**
     * Reads mBodyAdapter directly, so getBodyAdapter must have been called first; the
     * CursorAdapter returns its cursor moved to that position.
     */
    public Object getItem(int index) {
        return mBodyAdapter.getItem(index);
    }

    public boolean isOutreach() {
        return mIsOutreach;
    }

    public void setIsOutreach(boolean isOutreach) {
        mIsOutreach = isOutreach;
    }

    private class WorklistAdapter extends CursorAdapter {
        Context mContext;

        public WorklistAdapter(Context context, Cursor cursor) {
            // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, which registers an observer
            // for changes to the cursor's content.
            super(context, cursor, 2);
            mContext = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.view_tablerow, null);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout tableRow = ((LinearLayout) view);
            // The row container is filled with the border color, and each cell paints the row
            // color over it.
            tableRow.setBackgroundColor(mBorderColor);
            int rowColor = mRowColor;
            // Read once per row and compared with mSelectedItemKey for every cell.
            long docset_key = cursor.getLong(cursor.getColumnIndex("docset_key"));

            // receives values of the each row.
            tableRow.setTag(cursor);
            // A recycled row still holds the cells from its last bind; removing them keeps exactly
            // mColumnCount cells per row.
            if (tableRow.getChildCount() > 0) tableRow.removeAllViewsInLayout();
            for (int i = 0; i < mColumnCount; i++) {
                TableRow.LayoutParams tdParams = new TableRow.LayoutParams(0, mTextViewHeight, mColumnWeight[i]);

                TextView tv = new TextView(mContext);
                tv.setFocusable(false);
                tv.setBackgroundColor(rowColor);
                tv.setTextColor(mRowFontColor);

                // 텍스트뷰 여백 설정
                tv.setPadding(mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding);
                // The selected row is bold in the selected font color; the sync-status red and the
                // temporary-document color set later take precedence.
                if (docset_key == mSelectedItemKey) {
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextColor(mRowSelectedFontColor);
                }
                if (mColumnKey[i].equals(ROWID)) { // rowid column shows the row number.
                    int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
                    // Rows whose sync status is neither 1 nor 2 are shown in red
                    switch (Integer.valueOf(sync_status)) {
                        case 1:
                        case 2:
                            break;
                        default:
                            // Row numbers are red for any sync_status other than 1 or 2, even in
                            // the selected row.
                            tv.setTextColor(Color.RED);
                    }

                    // Cursor positions start at 0, so the first row shows 1, and numbering
                    // continues across loaded pages because the cursor always starts at the first
                    // row.
                    tv.setText(String.valueOf(cursor.getPosition() + 1));
                } else if (mColumnKey[i].equals(PATIENT_AGE)) {
                    String birth = cursor.getString(cursor.getColumnIndex("patient_birth_dttm"));
                    String created = cursor.getString(cursor.getColumnIndex("created_dttm"));
                    // Both dates must be non-empty; otherwise the age cell is left blank.
                    if (!StringUtil.isEmpty(birth) && !StringUtil.isEmpty(created)) {
                        // Age in whole years at the document's creation time.
                        tv.setText(String.valueOf(DateUtil.getAgeInYears(birth, DateUtil.getDaysDiff(birth, created))));
                    } else {
                        tv.setText("");
                    }
                } else if (cursor.getColumnIndex(mColumnKey[i]) > 0) {
                    // Every column is read as a string, whatever its stored type.
                    String value = cursor.getString(cursor.getColumnIndex(mColumnKey[i]));
                    if (mColumnKey[i].equals("docset_title")) {
                        String docset_status = cursor.getString(cursor.getColumnIndex("docset_status"));
                        // A docset_status of "T" draws the title in the temporary-document color.
                        if (docset_status != null && docset_status.equals("T")) {
                            tv.setTextColor(mTempDocumentFontColor);
                        }

                        tv.setText(value);
                    } else if (mColumnKey[i].equals("patient_birth_dttm")) {
                        // Birth dates are formatted in the device's date format, while
                        // created_dttm is read as UTC and shown in the user's chosen format.
                        tv.setText(DateUtil.convertStringToDeviceDateFormat(value, mMyAppActivity));
                    } else if (mColumnKey[i].equals("created_dttm")) {
                        tv.setText(DateUtil.convertUTCStringToUserSettingFormat(value, mMyAppActivity));
                    } else if (mColumnKey[i].equals("docset_comments")) {
                        // Empty comments are shown as they are and are not clickable; non-empty
                        // ones open the full text in a dialog titled with the comments string.
                        if (StringUtil.isEmpty(value) || value.length() <= 0) {
                            tv.setText(value);
                        } else {
                            tv.setText(StringUtil.nullConvert(value));
                            tv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView commentsView = new TextView(mContext);
                                    commentsView.setPadding(mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding);
                                    commentsView.setText(value);
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(getResources().getString(R.string.comments))
                                            .setView(commentsView)
                                            .show();
                                }
                            });
                        }
                    } else {
                        tv.setText(value);
                    }
                } else {
                    // The cell is still added with no text, so the columns that follow stay lined
                    // up under their headers.
                    Log.e(TAG, String.format("mColumnKey ( %s )dose not exist in DB", mColumnKey[i]));
                }
                // Cells use the same zero-width weighted layout as the headers, so each cell
                // matches its header's width.
                tv.setLayoutParams(tdParams);
                tableRow.addView(tv);
            }
        }

    }
}
