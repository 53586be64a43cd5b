/*
 * Shows a table: a row of header TextViews above a ListView whose rows come from a CursorAdapter
 * that a subclass supplies. Set the column keys first, because the subclass checks them and
 * setColumnTitle needs them; then set titles and weights, then call setHeader and setBody. The
 * sort pair in mSort and the filter in mSearch are read by the subclass's getData. Clicking a
 * sortable header changes the sort, goes back to page 1 and reloads through changeData. Paging is
 * cumulative: a footer "load more" button raises mPage and reloads, and its state is set by
 * comparing the row count with mPage * mLimit.
 */
package kr.galsavo.m_teresa.model.table;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import kr.galsavo.m_teresa.HomeActivity;
import kr.galsavo.m_teresa.PatientsFragment;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.WorklistFragment;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TableView extends LinearLayout {
    /**
     * Subclasses log with this tag too, so their messages also carry the TableView class name.
     */
    String TAG = TableView.class.getName();
    /**
     * Column keys that subclass adapters treat specially; in WorklistTableView, ROWID shows a
     * running row number and PATIENT_AGE shows an age computed from two date columns.
     */
    public final static String ROWID = "rowid";
    public static final String PATIENT_AGE = "patient_age";
    public static final String ACTION_NEW_DOCUMENT = "action_new_document";
    protected Context mContext;
    protected String[] mColumnTitle;
    protected String[] mColumnKey;
    protected String[] mSortableColumns;
    /**
     * Adapters compare this key with each bound row, so the matching row is drawn in the selected
     * style.
     */
    protected long mSelectedItemKey;
    protected LinearLayout mHeader;
    protected ListView mBody;
    protected LayoutInflater mLayoutInflater;
    protected float[] mColumnWeight;
    protected int mColumnCount;
    /**
     * These colors are read from resources when the view is built; setTableStyle or the setters
     * replace them, but only header views created and rows bound after the change use the new
     * values.
     */
    protected int mBorderColor = getResources().getColor(R.color.colorPrimary);
    protected int mHeaderRowColor = getResources().getColor(R.color.colorTableHeader);
    protected int mHeaderFontColor = getResources().getColor(R.color.colorTextDark);
    protected int mRowColor = Color.WHITE;
    protected int mRowFontColor = getResources().getColor(R.color.colorTextDark);
    protected int mRowSelectedFontColor = getResources().getColor(R.color.colorTextSelected);
    protected int mTempDocumentFontColor = Color.RED;
    protected int mSelectedItemColor;

    /**
     * mPage starts at 1; with mLimit 100, page 3 means the first 300 rows are loaded, not rows 201
     * to 300.
     */
    protected int mPage = 1;
    protected int mLimit = 100;

    /**
     * Index 0 holds the sorted column key and index 1 holds "asc" or "desc"; a null key means no
     * sort arrow is shown.
     */
    protected String[] mSort = new String[2];
    protected JSONObject mSearch = new JSONObject();
    /**
     * When false, no header gets a click listener, even for columns listed in mSortableColumns.
     */
    protected boolean mColumnSort = true;

    /**
     * Used for all four padding sides of header and cell text.
     */
    protected int mTextViewHorizontalPadding = (int) getResources().getDimension(R.dimen.dp8);
    protected int mTextViewHeight = (int) getResources().getDimension(R.dimen.dp36);

    public TableView(Context context) {
        this(context, null);
    }

    /**
     * Inflates view_table into this view and looks up the header container and the list body that
     * the rest of the class uses.
     */
    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.view_table, this, true);
        mHeader = (LinearLayout) findViewById(R.id.layout_table_header);
        mBody = (ListView) findViewById(R.id.layout_table_body);
    }

    /**
     * Only calls the superclass: the layout is not inflated here, and mContext, mHeader and mBody
     * are not assigned.
     */
    public TableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Subclasses return whether every key in the array is allowed; setColumnKey keeps its old keys
     * when this returns false.
     */
    public abstract Boolean isColumnValid(String[] mColumnKey);

    /**
     * Falls back to equal weights, so with 3 columns and a null list the weights are [1, 1, 1]; a
     * non-null list needs mColumnKey to be set already.
     */
    public void setColumnWeight(float[] colWeightList) {

        // A length mismatch, such as 4 weights for 3 keys, is handled like null: it is logged and
        // equal weights are used.
        if (colWeightList == null || mColumnKey.length != colWeightList.length) {
            Log.d(TAG, "colWeightList is null or mColumnKey.length is not the same as colWeightList.length");
            mColumnWeight = new float[mColumnCount];
            for (int i = 0; i < mColumnCount; i++) {
                mColumnWeight[i] = 1;
            }
        } else {
            mColumnWeight = colWeightList;
        }

    }

    /**
     * Needs mColumnKey, otherwise it logs and changes nothing; a null title array makes the column
     * keys serve as the header labels.
     */
    public void setColumnTitle(String[] colTitle) {
        if (mColumnKey == null) {
            Log.e(TAG, "Please set the 'mColumnKey' first.");
            return;
        }
        if (colTitle == null) {
            mColumnTitle = getColumnKey();
            return;
        }
        mColumnTitle = colTitle;
    }

    public String[] getColumnTitle() {
        return mColumnTitle;
    }

    public String[] getColumnKey() {
        return mColumnKey;
    }

    /**
     * An array the subclass rejects leaves both mColumnKey and mColumnCount as they were.
     */
    public void setColumnKey(String[] colKey) {
        if (isColumnValid(colKey)) {
            mColumnKey = colKey;
            mColumnCount = colKey.length;
        }
    }

    public String[] getSortableColumns() {
        return mSortableColumns;
    }

    public void setSortableColumns(String[] sortableColumns) {
        mSortableColumns = sortableColumns;
    }

    public long getSelectedItemKey() {
        return mSelectedItemKey;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows, so the highlight moves right away without a
     * new query.
     */
    public void setSelectedItemKey(long selectedItemKey) {
        mSelectedItemKey = selectedItemKey;
        getBodyAdapter().notifyDataSetChanged();
    }

    public abstract CursorAdapter getBodyAdapter();

    public int getSelectedItemColor() {
        return mSelectedItemColor;
    }

    public void setSelectedItemColor(int selectedItemColor) {
        mSelectedItemColor = selectedItemColor;
    }

    /**
     * Adds one TextView per column to mHeader; needs mColumnKey and mColumnTitle of at least
     * mColumnCount entries, and weights default to equal if none were set.
     */
    public void setHeader() {
        if (mColumnWeight == null) setColumnWeight(null);
        for (int i = 0; i < mColumnCount; i++) {
            // Zero width plus a weight splits the row in proportion to mColumnWeight, the same way
            // body cells are sized, so headers line up with their columns.
            TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(0, mTextViewHeight, mColumnWeight[i]);
            TextView header = new TextView(mContext);
            header.setSingleLine(true);
            // Only the current sort column gets an arrow: an up arrow when the direction is empty
            // or "asc", and a down arrow otherwise.
            if (mSort[0] != null && mSort[0].equals(mColumnKey[i])) {
                if (StringUtil.isEmpty(mSort[1]) || mSort[1].equals("asc")) {
                    header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_up, 0, 0, 0);

                } else {
                    header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_down, 0, 0, 0);
                }
            }
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setLayoutParams(textViewParams);
            header.setText(mColumnTitle[i]);
            // The tag holds the column key; the click handler reads it as the sort key, and
            // findViewWithTag uses it to find the old sort column.
            header.setTag(mColumnKey[i]);
            header.setPadding(mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding, mTextViewHorizontalPadding);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setBackgroundColor(mHeaderRowColor);
            // When sorting is enabled, mSortableColumns must be non-null, because Arrays.asList on
            // a null array throws.
            if (mColumnSort && Arrays.asList(mSortableColumns).contains(mColumnKey[i])) {
                header.setTextColor(mHeaderFontColor);
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = v.getTag().toString();
                        if (mSort[0] != null) {
                            // Removes the arrow from the previously sorted header before the
                            // clicked header gets its new arrow.
                            TextView selColumn = mHeader.findViewWithTag(mSort[0]);
                            selColumn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            if(mSort[0].equals(tag)) {
                                // Clicking the sorted column again flips its direction, so "asc"
                                // becomes "desc" and "desc" becomes "asc".
                                mSort[1] = mSort[1].equals("desc") ? "asc" : "desc";
                                if(mSort[1].equals("desc")) {
                                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_down, 0, 0, 0);
                                }else{
                                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_up, 0, 0, 0);
                                }
                            }else{
                                // A newly chosen column always starts in ascending order.
                                Log.d(TAG, "Sort column : " + tag);
                                mSort[0] = tag;
                                mSort[1] = "asc";
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_up, 0, 0, 0);
                            }
                        } else {
                            Log.d(TAG, "Sort column : " + tag);
                            mSort[0] = tag;
                            mSort[1] = "asc";
                            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_up, 0, 0, 0);
                        }
                        // Going back to page 1 before reloading makes the query fetch only the
                        // first page and makes changeData scroll to the top.
                        setPage(1);
                        changeData();
                        // The sort is saved as a string such as "patient_name,asc", under a
                        // preference key that depends on which fragment is in content_frame; in
                        // any other fragment it is not saved.
                        if(mContext instanceof HomeActivity) {
                            Fragment currentFragment = ((HomeActivity) mContext).getFragmentManager().findFragmentById(R.id.content_frame);
                            SharedPreferences pref = ((HomeActivity)mContext).getPref();

                            if(currentFragment instanceof WorklistFragment) {
                                pref.edit().putString("MEDICAL_RECORDS_SORT", TextUtils.join(",", mSort)).commit();
                            }else if(currentFragment instanceof PatientsFragment) {
                                pref.edit().putString("PATIENTS_SORT", TextUtils.join(",", mSort)).commit();
                            }
                        }
                    }
                });
            } else {
                // Headers that can't be sorted get gray text, or a darker gray when the header
                // font is already gray, so they still look different from sortable ones.
                if (mHeaderFontColor == getResources().getColor(R.color.gray)) {
                    header.setTextColor(getResources().getColor(R.color.gray800));
                } else {
                    header.setTextColor(getResources().getColor(R.color.gray));
                }

            }
            mHeader.addView(header);
            mHeader.setBackgroundColor(mBorderColor);
        }
    }

    /**
     * Attaches the adapter and adds a footer "load more" button; call it once after the columns
     * are configured, because each call adds another footer.
     */
    public void setBody(int page) {
        mPage = page;
        CursorAdapter adapter = getBodyAdapter();
        mBody.setAdapter(adapter);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        Button btnLoadMore = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
        // setMoreButton finds the button again through this tag.
        btnLoadMore.setTag("btn_load_more");
        btnLoadMore.setLayoutParams(params);
        mBody.addFooterView(btnLoadMore);
        // At first only one page is loaded, so fewer than mLimit rows means there is nothing more
        // to load; with mLimit 100 and 42 rows the button is disabled.
        if (adapter.getCursor().getCount() < mLimit) {
            btnLoadMore.setEnabled(false);
            btnLoadMore.setText(getResources().getString(R.string.msg_no_more));
        } else {
            btnLoadMore.setEnabled(true);
            btnLoadMore.setText(getResources().getString(R.string.btn_more));
        }
        btnLoadMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to the next page reloads a larger cumulative cursor, not just the new
                // rows.
                mPage++;
                changeData();
            }
        });

    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        mBody.setOnItemClickListener(itemClickListener);
    }

    public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
        mBody.setOnItemLongClickListener(itemLongClickListener);
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int mPage) {
        this.mPage = mPage;
    }

    /**
     * changeCursor swaps in the new query result and closes the old cursor; the footer button is
     * then updated for the new count.
     */
    public void changeData() {
        CursorAdapter adapter = getBodyAdapter();
        adapter.changeCursor(getData(mPage));
        setMoreButton(adapter);
        // Scroll listview to see records which loaded by loadmore button
        if(mPage == 1) mBody.setSelectionAfterHeaderView();
        else mBody.smoothScrollToPosition((mPage - 1) * mLimit);

    }

    /**
     * Reloads from page 1 but keeps the current sort and search, then scrolls back to the first
     * row.
     */
    public void refreshData() {
        CursorAdapter adapter = getBodyAdapter();
        mPage = 1;
        adapter.changeCursor(getData(mPage));
        setMoreButton(adapter);
        mBody.setSelectionAfterHeaderView();
    }

    /**
     * Needs setBody to have added the footer button. A full page means more rows may exist: on
     * page 2 with mLimit 100, 150 rows disable the button, while exactly 200 rows keep it enabled.
     */
    private void setMoreButton(CursorAdapter adapter) {
        Button btn = (Button) findViewWithTag("btn_load_more");
        if (adapter.getCursor().getCount() < mPage * mLimit) {
            btn.setText(getResources().getString(R.string.msg_no_more));
            btn.setEnabled(false);
        } else {
            btn.setText(getResources().getString(R.string.btn_more));
            btn.setEnabled(true);
        }
    }

    /**
     * Returns the rows for pages 1 through page under the current sort and search;
     * WorklistTableView caps the result at page * mLimit rows.
     */
    public abstract Cursor getData(int page);

    public JSONObject getSearch() {
        return mSearch;
    }

    public void setSearch(JSONObject search) {
        mSearch = search;
    }

    /**
     * Recreates the filter if setSearch left it null; a JSONException from put is only printed,
     * and the filter stays as it was.
     */
    public void addSearch(String key, String value) {
        try {
            if(mSearch == null) mSearch = new JSONObject();
            mSearch.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the filter is null or does not contain the key.
     */
    public void removeSearch(String keyName) {
        if(mSearch != null && mSearch.has(keyName)) mSearch.remove(keyName);
    }

    public void removeAllSearch() {
        mSearch = new JSONObject();
    }

    public boolean isColumnSortEnabled() {
        return mColumnSort;
    }

    public void setColumnSortEnabled(boolean columnSort) {
        mColumnSort = columnSort;
    }

    public String[] getSort() {
        return mSort;
    }

    /**
     * The header code reads indexes 0 and 1, so the array passed in needs at least two slots.
     */
    public void setSort(String[] sort) {
        mSort = sort;
    }

    /**
     * In WorklistTableView the first call creates the adapter, which runs the query.
     */
    public Cursor getBodyAdapterCursor() {
        CursorAdapter adapter = getBodyAdapter();
        return adapter.getCursor();
    }

    /**
     * Only stores the colors; a header already built keeps its old colors, and rows use the new
     * ones the next time they are bound.
     */
    public void setTableStyle(int borderColor, int headerRowColor, int headerFontColor, int rowColor, int rowFontColor, int tempDocumentFontColor) {
        mBorderColor = borderColor;
        mHeaderRowColor = headerRowColor;
        mHeaderFontColor = headerFontColor;
        mRowColor = rowColor;
        mRowFontColor = rowFontColor;
        mTempDocumentFontColor = tempDocumentFontColor;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    public void setHeaderRowColor(int headerRowColor) {
        mHeaderRowColor = headerRowColor;
    }

    public void setHeaderFontColor(int headerFontColor) {
        mHeaderFontColor = headerFontColor;
    }

    public void setRowColor(int rowColor) {
        mRowColor = rowColor;
    }

    public void setRowFontColor(int rowFontColor) {
        mRowFontColor = rowFontColor;
    }

    public void setTempDocumentFontColor(int tempDocumentFontColor) {
        mTempDocumentFontColor = tempDocumentFontColor;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public int getHeaderRowColor() {
        return mHeaderRowColor;
    }

    public int getHeaderFontColor() {
        return mHeaderFontColor;
    }

    public int getRowColor() {
        return mRowColor;
    }

    public int getRowFontColor() {
        return mRowFontColor;
    }

    public int getTempDocumentFontColor() {
        return mTempDocumentFontColor;
    }
}
