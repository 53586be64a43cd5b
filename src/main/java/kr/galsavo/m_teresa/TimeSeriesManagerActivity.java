/*
 * Lets the user build, edit and store time-series definitions: one key column plus ordered data
 * columns, each pointing at a value from stored documents or at a calculation formula. On start it
 * loads the column choices in the background from statistic data-set XML files. It also looks up a
 * per-group special patient record that owns all saved series and lists that patient's series
 * documents. Picking a list row imports its XML into the single shared mCurrentTS; every dialog,
 * delete or move then changes mCurrentTS and calls drawTableLayout to repaint the column table.
 * Saving writes mCurrentTS to a new XML file under a fresh docset and document record, then
 * requeries the list. The outreach extra switches the toolbar look and the document-type codes
 * used in every query and insert.
 */
package kr.galsavo.m_teresa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.timeseries.TSColumn;
import kr.galsavo.m_teresa.model.timeseries.TimeSeries;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods taking a single View have the shape of view click handlers; none of them is
 * called from the Java code shown here.
 */
public class TimeSeriesManagerActivity extends MyAppActivity {

    private static final String TAG = TimeSeriesManagerActivity.class.getName();
    /**
     * Holds this activity itself, since getActivityContext returns this, so the casts of mContext
     * to Activity and MyAppActivity elsewhere hold.
     */
    Context mContext;

    ListView mTimeSeriesListView;
    /**
     * The one series being edited; it is cleared and refilled on each selection instead of being
     * replaced.
     */
    TimeSeries mCurrentTS;
    /**
     * Choices for data columns, entry key to display label, filled only by
     * LoadHeaderList.onPostExecute. It stays empty until that background load finishes, so a
     * dialog opened earlier shows an empty spinner and its OK does nothing.
     */
    TreeMap<String, String> mHeader = new TreeMap<>();
    /**
     * Choices for the key column; after a load it always holds the created-time entry that
     * doInBackground adds.
     */
    TreeMap<String, String> mKeyHeader = new TreeMap<>();
    /**
     * Cursor position of the highlighted list row, or -1 when the series on screen has not been
     * picked from the list.
     */
    private int mSelectedTSPosition = -1;
    /**
     * 1-based index of the highlighted child in the column table: child 0 is the key column, so 1
     * is the first data column, which maps to mCurrentTS.getColumn(0).
     */
    private int mSelectedColumnPosition = 1;
    /**
     * Stays -1 until the special patient is found, and while it is -1, validateTimeSeries refuses
     * every save.
     */
    private long mSpecialPatientKey = -1;
    /**
     * Chooses between the two document-type codes used in each query and insert, and between the
     * two toolbar colours.
     */
    private boolean mIsOutreach = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("isOutreach")) {
            mIsOutreach = true;

            ColorDrawable colorDrawable= new ColorDrawable(getResources().getColor(R.color.colorOutreach));
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(R.string.outreach);
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).append(" "+ getString(R.string.time_series_manager));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        } else {
            mIsOutreach = false;
            ColorDrawable colorDrawable= new ColorDrawable(getResources().getColor(R.color.colorTimeSeriesManager));
            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(R.string.time_series_manager);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        mContext = getActivityContext();
        mCurrentTS = new TimeSeries();

        // Runs off the UI thread; mHeader and mKeyHeader stay empty until it posts its result.
        new LoadHeaderList().execute();

        // get special patient's key : for saving time series.
        JSONObject patient = getDb().getPatientLocal("@@timeseries", getSession().getvGroupKey());
        // With no such patient, or no patient_key in the JSON, the key stays -1; the list is then
        // queried with -1 and saving is blocked.
        if (patient != null) {
            try {
                mSpecialPatientKey = patient.getLong("patient_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mTimeSeriesListView = findViewById(R.id.list_timeseries);
        // The adapter owns the cursor from this query until onDestroy releases it or
        // saveTimeSeries swaps in a new one.
        mTimeSeriesListView.setAdapter(new TimeSeriesAdapter(mContext,
                getDb().getSpecialDocumentList(mSpecialPatientKey, mIsOutreach ? "1.2.410.200055.140.3.22^^ISO" : "1.2.410.200055.140.3.12^^ISO" ), true));
        mTimeSeriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before notifyDataSetChanged so that bindView repaints the highlight on the
                // newly picked row.
                mSelectedTSPosition = position;

                ((CursorAdapter) mTimeSeriesListView.getAdapter()).notifyDataSetChanged();

                Cursor cursor = (Cursor) mTimeSeriesListView.getAdapter().getItem(position);
                String locationPath = cursor.getString(cursor.getColumnIndex("location_path"));
                File xmlFile = new File(MyKey.ROOT_PATH + locationPath);

                // Clearing first and resetting the selection to the first data slot means a failed
                // import leaves an empty series rather than old columns mixed with new ones.
                mCurrentTS.clear();
                mSelectedColumnPosition = 1;
                // On failure only a toast is shown; the title field and the table are still
                // redrawn from the cleared series.
                if (!mCurrentTS.importFromXML(xmlFile)) {
                    Toast.makeText(mContext, R.string.msg_no_xml, Toast.LENGTH_SHORT).show();
                }
                ((EditText) findViewById(R.id.edit_ts_title)).setText(mCurrentTS.getTitle());

                drawTableLayout();
            }
        });
        // Draws the blank series once so the placeholders show before any row is picked.
        drawTableLayout();
    }

    @Override
    protected void onDestroy() {
        ((CursorAdapter) mTimeSeriesListView.getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected int getActivityViewID() {
        return R.layout.activity_time_series_manager;
    }

    @Override
    protected Context getActivityContext() {
        return this;
    }

    /**
     * Repaints the table from mCurrentTS. Child 0 is the key column; each child i from 1 shows
     * mCurrentTS.getColumn(i-1) with the prefix "i. ", so child 3 shows "3. " plus the name of
     * getColumn(2), or the empty placeholder when that is null. Inside each column layout, child 0
     * holds the name and child 2 the info string.
     */
    private void drawTableLayout() {
        final LinearLayout layoutTable =  findViewById(R.id.layout_columns);

        LinearLayout keyColumn = (LinearLayout) layoutTable.getChildAt(0);
        if (mCurrentTS.getKeyColumn() != null) {
            ((TextView) keyColumn.getChildAt(0)).setText(mCurrentTS.getKeyColumn().getName());
            ((TextView) keyColumn.getChildAt(2)).setText(mCurrentTS.getKeyColumn().getInfoString());
        }
        else {
            ((TextView) keyColumn.getChildAt(0)).setText(R.string.empty_column);
            ((TextView) keyColumn.getChildAt(2)).setText(null);
        }

        // The click listener is replaced on every redraw; finalI keeps the slot index, since i
        // itself changes.
        for (int i=1; i<layoutTable.getChildCount(); i++) {
            TSColumn column = mCurrentTS.getColumn(i-1);
            final LinearLayout layoutColumn = (LinearLayout)layoutTable.getChildAt(i);

            final int finalI = i;
            layoutColumn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old highlight is cleared by index before the index moves, so one slot
                    // stays highlighted; clicking alone triggers no redraw.
                    layoutTable.getChildAt(mSelectedColumnPosition).setBackgroundColor(Color.WHITE);
                    mSelectedColumnPosition = finalI;
                    v.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                }
            });

            // The highlight is reapplied from mSelectedColumnPosition on each redraw, so it
            // survives edits, deletes and moves.
            if (i == mSelectedColumnPosition) {
                layoutColumn.setBackgroundColor(getResources().getColor(R.color.colorWarning));
            } else {
                layoutColumn.setBackgroundColor(Color.WHITE);
            }

            if (column != null) {
                ((TextView) layoutColumn.getChildAt(0)).setText(i + ". " + column.getName());
                ((TextView) layoutColumn.getChildAt(2)).setText(column.getInfoString());
            } else {
                ((TextView) layoutColumn.getChildAt(0)).setText(i + ". " + getString(R.string.empty_column));
                ((TextView) layoutColumn.getChildAt(2)).setText(null);
            }
        }
    }

    /**
     * Dialog for the key column: only the spinner over mKeyHeader and the label field stay
     * visible, with the data-type, graph and calculation controls hidden. OK builds a new TSColumn
     * flagged as key and graph, sets it as the key column and redraws.
     */
    public void editKeyColumn(View view) {
        final TSColumn selectedColumn = mCurrentTS.getKeyColumn();
        final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate( R.layout.dialog_edit_ts_column, null);
        layout.findViewById(R.id.radiogroup_data_type).setVisibility(View.GONE);
        layout.findViewById(R.id.check_graph).setVisibility(View.GONE);             // invisible.
        layout.findViewById(R.id.title_check_graph).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_edit_cal_value).setVisibility(View.GONE);   // invisible. it can't be cal.
        layout.findViewById(R.id.spinner_document_value_list).setVisibility(View.VISIBLE);
        ((TextView) layout.findViewById(R.id.text_title)).setText(R.string.title_edit_column);
        ((TextView) layout.findViewById(R.id.text_selected_info)).setText(selectedColumn == null ? getString(R.string.empty_column) : selectedColumn.getInfoString());
        ((TextView) layout.findViewById(R.id.edit_label)).setText(selectedColumn==null?null:selectedColumn.getName());

        final ArrayList<Map.Entry<String, String>> arrayList = new ArrayList<>(mKeyHeader.entrySet());
        ((Spinner)layout.findViewById(R.id.spinner_document_value_list)).setAdapter(new SpinnerAdapter(mContext, R.id.text_title, arrayList));
        if (selectedColumn != null) {
            // indexOf finds the TreeMap entry because Map.Entry equality compares key and value,
            // so a SimpleEntry with the same pair is equal; the containsKey check keeps the index
            // from being -1.
            if (mKeyHeader.containsKey(selectedColumn.getValue())) {
                int selectedIndex = arrayList.indexOf(new AbstractMap.SimpleEntry<>(selectedColumn.getValue(), mKeyHeader.get(selectedColumn.getValue())));
                ((Spinner)layout.findViewById(R.id.spinner_document_value_list)).setSelection(selectedIndex);
            }
        } else {
            // With no key column yet, the created-time entry added by LoadHeaderList is
            // preselected.
            int selectedIndex = arrayList.indexOf(new AbstractMap.SimpleEntry<>("TDocset.created_dttm", "Document Created Time"));
            ((Spinner)layout.findViewById(R.id.spinner_document_value_list)).setSelection(selectedIndex);
        }
        ((Spinner)layout.findViewById(R.id.spinner_document_value_list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each selection overwrites the label field with the entry's display text, so a custom
            // name has to be typed after choosing.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) layout.findViewById(R.id.edit_label)).setText(arrayList.get(position).getValue());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The OK button gets a null listener here and its real one in onShow: a builder listener
        // would dismiss the dialog on every click, while this handler can return and leave it
        // open, as when nothing is selected.
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog)
                .setView(layout)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title =  ((TextView) layout.findViewById(R.id.edit_label)).getText().toString();
                        // Spinner items are the Map.Entry objects of arrayList, so the cast holds;
                        // the item is null when the list is empty, and the dialog then stays open.
                        Map.Entry<String, String> selectedItem = (Map.Entry<String, String>) ((Spinner) layout.findViewById(R.id.spinner_document_value_list)).getSelectedItem();
                        if (selectedItem == null) {
                            return;
                        }

                        TSColumn newColumn = new TSColumn();
                        newColumn.setValue(selectedItem.getKey());
                        // The type comes from the key text through getTypeFromKey, so the
                        // created-time key becomes "datetime".
                        newColumn.setType(getTypeFromKey(selectedItem.getKey()));
                        // A blank label leaves the new column without a name set here.
                        if (!StringUtil.isEmpty(title)) {
                            newColumn.setName(title);
                        }
                        newColumn.setKey(true);
                        newColumn.setGraph(true);
                        // Replaces the whole key column; the previous column object is dropped.
                        mCurrentTS.setKeyColumns(newColumn);
                        alertDialog.dismiss();

                        drawTableLayout();
                    }
                });
            }
        });
        alertDialog.show();

        // Widens the dialog to 80% of the visible window width, so a 1080 px frame gives 864 px.
        Rect displayRectangle = new Rect();
        Window window = ((Activity)mContext).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = (int) (displayRectangle.width() * 0.8f);
        alertDialog.getWindow().setAttributes(params);
    }

    /**
     * Edits the data column at the index held in the parent view's tag. The dialog offers copying
     * a document value, through the spinner over mHeader, or a calculation, as formula text built
     * from operator buttons and numeric column ids. OK writes into the existing column, or a new
     * one when the slot is empty, stores it at the same index and redraws.
     */
    public void editColumn(View v) {
        // The tag has to be a decimal string; the index is 0-based into the columns, unlike the
        // 1-based mSelectedColumnPosition.
        final int position = Integer.parseInt((String) ((View) v.getParent()).getTag());
        final TSColumn column = mCurrentTS.getColumn(position);
        final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate( R.layout.dialog_edit_ts_column, null);
        ((TextView) layout.findViewById(R.id.text_title)).setText(R.string.title_edit_column);
        ((TextView) layout.findViewById(R.id.text_selected_info)).setText(column == null ? getString(R.string.empty_column) : column.getInfoString());
        ((EditText) layout.findViewById(R.id.edit_label)).setText(column!=null?column.getName():null);
        layout.findViewById(R.id.text_title_value_edit).setVisibility(View.GONE);

        final Spinner spinner = (Spinner)layout.findViewById(R.id.spinner_document_value_list);
        final ArrayList<Map.Entry<String, String>> arrayList = new ArrayList<>(mHeader.entrySet());
        spinner.setAdapter(new SpinnerAdapter(mContext, R.id.text_title, arrayList));

        final LinearLayout layoutCal =  (LinearLayout) layout.findViewById(R.id.layout_edit_cal_value);
        ((ListView) layoutCal.findViewById(R.id.list_id)).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, mCurrentTS.getColumns()));
        ((ListView) layoutCal.findViewById(R.id.list_id)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TSColumn selectedColumn = mCurrentTS.getColumns().get(position);
                // Only "num" columns are accepted into a formula; the OK handler below gives ids
                // to num columns alone, and other types get a toast.
                if (selectedColumn != null && "num".equals(selectedColumn.getType())) {
                    ((EditText) layoutCal.findViewById(R.id.edit_result)).append(selectedColumn.getId());
                } else {
                    Toast.makeText(mContext, R.string.msg_selected_column_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each operator button appends its tag text followed by "(1,1)", so a tag "X" adds
        // "X(1,1)" to the formula.
        final View.OnClickListener optButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String opt = v.getTag().toString();
                ((TextView) layoutCal.findViewById(R.id.edit_result)).append(opt + "(1,1)");
            }
        };
        layoutCal.findViewById(R.id.button_sum).setOnClickListener(optButton);
        layoutCal.findViewById(R.id.button_sub).setOnClickListener(optButton);
        layoutCal.findViewById(R.id.button_mul).setOnClickListener(optButton);
        layoutCal.findViewById(R.id.button_div).setOnClickListener(optButton);
        layoutCal.findViewById(R.id.button_avg).setOnClickListener(optButton);


        final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroup_data_type);
        // Switches between the spinner and the calculation panel. Calculation mode always enables
        // the graph checkbox and resets it from the original column's flag.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // In copy mode the graph checkbox is left to the spinner listener.
                if (checkedId == R.id.radio_copy_from_document) {
                    spinner.setVisibility(View.VISIBLE);
                    layoutCal.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio_calculation) {
                    layoutCal.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    layout.findViewById(R.id.check_graph).setEnabled(true);
                    if (column!=null && column.isGraph()) {
                        ((CheckBox) layout.findViewById(R.id.check_graph)).setChecked(true);
                    } else {
                        ((CheckBox) layout.findViewById(R.id.check_graph)).setChecked(false);
                    }
                }
            }
        });

        // Graphing is allowed only for the types "", "num" and "cal"; for any other type the box
        // is unchecked and disabled. The label is also overwritten with the chosen entry's text.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Map.Entry<String, String> selectedItem = arrayList.get(position);

                String type = getTypeFromKey(selectedItem.getKey());
                if (StringUtil.isEmpty(type) || type.equals("num") || type.equals("cal") ) {
                    layout.findViewById(R.id.check_graph).setEnabled(true);
                } else {
                    ((CheckBox) layout.findViewById(R.id.check_graph)).setChecked(false);
                    layout.findViewById(R.id.check_graph).setEnabled(false);
                }
                ((TextView) layout.findViewById(R.id.edit_label)).setText(selectedItem.getValue());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The listeners are attached above, before these initial check and setSelection calls, so
        // the starting state also goes through them.
        if (column != null) {
            // "tscal" marks columns saved in calculation mode, whose value holds the formula text.
            if ("tscal".equals(column.getType())) {
                radioGroup.check(R.id.radio_calculation);
                ((EditText) layoutCal.findViewById(R.id.edit_result)).setText(column.getValue());
            } else {
                radioGroup.check(R.id.radio_copy_from_document);
                // The spinner is preselected only when the stored value is still among the loaded
                // headers.
                if (mHeader.containsKey(column.getValue())) {
                    int index = arrayList.indexOf(new AbstractMap.SimpleEntry<>(column.getValue(), mHeader.get(column.getValue())));
                    spinner.setSelection(index);
                    // The graph flag is restored only for "cal" and "num" columns.
                    if (("cal".equals(column.getType()) || "num".equals(column.getType()))
                            && column.isGraph()) {
                        ((CheckBox) layout.findViewById(R.id.check_graph)).setChecked(true);
                    }
                }
            }
        } else {
            radioGroup.check(R.id.radio_copy_from_document);
        }

        // As in editKeyColumn, the OK handler is attached in onShow so that it decides when to
        // dismiss.
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.AppTheme_Dialog)
                .setView(layout)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fetched again at click time; an empty slot gets a fresh column.
                        TSColumn column = mCurrentTS.getColumn(position);
                        if (column == null) {
                            column = new TSColumn();
                        }
                        String title =  ((TextView) layout.findViewById(R.id.edit_label)).getText().toString();


                        if (radioGroup.getCheckedRadioButtonId() == R.id.radio_copy_from_document) {
                            Map.Entry<String, String> selectedItem = (Map.Entry<String, String>) spinner.getSelectedItem();
                            if (selectedItem == null) {
                                return;
                            }
                            String type = getTypeFromKey(selectedItem.getKey());
                            column.setValue(selectedItem.getKey());
                            column.setType(type);
                            column.setName(StringUtil.isEmpty(title)? selectedItem.getValue():title);
                            column.setGraph(((CheckBox) layout.findViewById(R.id.check_graph)).isChecked());
                            // An id is given once, only to "num" columns that lack one, and is
                            // registered with addIDEntry; these ids are what the calculation list
                            // appends to formulas.
                            if (StringUtil.isEmpty(column.getId()) && !StringUtil.isEmpty(type)) {
                                if ("num".equals(type)) {
                                    String id = mCurrentTS.getRandomID("TS");
                                    column.setId(id);
                                    mCurrentTS.addIDEntry(id, column);
                                }
                            }
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_calculation) {
                            // The formula text is stored as typed, with no check here; with a
                            // blank title the formula also becomes the name.
                            String value = ((TextView) layout.findViewById(R.id.edit_result)).getText().toString();
                            column.setValue(value);
                            column.setType("tscal");
                            column.setName(StringUtil.isEmpty(title)? value:title);
                            column.setGraph(((CheckBox) layout.findViewById(R.id.check_graph)).isChecked());
                        }

                        // Data columns always lose the key flag, whichever mode built them.
                        column.setKey(false);
                        mCurrentTS.setColumn(position, column);
                        alertDialog.dismiss();

                        drawTableLayout();
                    }
                });
            }
        });
        alertDialog.show();

        Rect displayRectangle = new Rect();
        Window window = ((Activity)mContext).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = (int) (displayRectangle.width() * 0.8f);
        alertDialog.getWindow().setAttributes(params);
    }

    @Override
    protected void patientSearch(String search) {
        // Opens HomeActivity with call=2; the search key and its toast are added only for
        // non-empty input.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("call", 2);
        if(!StringUtil.isEmpty(search)) {
            intent.putExtra("patientsSearchKey", search);
            Toast.makeText(this, getString(R.string.search_Patient) + ": " + search, Toast.LENGTH_SHORT).show();
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Starts a blank series: -1 deselects the list row, and notifyDataSetChanged repaints the rows
     * without a highlight.
     */
    public void addNewTimeSeriesLayout(View view) {
        mCurrentTS.clear();
        mSelectedTSPosition = -1;
        mSelectedColumnPosition = 1;
        ((EditText) findViewById(R.id.edit_ts_title)).setText(mCurrentTS.getTitle());
        ((TimeSeriesAdapter) mTimeSeriesListView.getAdapter()).notifyDataSetChanged();
        drawTableLayout();
    }

    public void deleteColumn(View view) {
        // The tag "key" means the key column; any other tag is parsed as a 0-based index. The size
        // check ignores indexes past the end, so tag "3" with two columns changes nothing.
        String tag = (String)((View)view.getParent()).getTag();
        if (tag != null && tag.equals("key")) {
            mCurrentTS.setKeyColumns(null);
        } else {
            int position = Integer.parseInt(tag);
            if (mCurrentTS.getColumns().size() > position) {
                mCurrentTS.getColumns().remove(position);
            }
        }
        drawTableLayout();
    }

    /**
     * Moves the selected column one slot right by removing it at index sel-1 and inserting it at
     * sel. With three columns and sel 2, index 1 is removed and inserted at 2, and the selection
     * becomes 3 so the highlight follows the column.
     */
    public void moveRight(View view) {
        // Refuses at slot 5 or at the last filled slot.
        if (mSelectedColumnPosition == 5 || mSelectedColumnPosition == mCurrentTS.getColumns().size() ) {
            Toast.makeText(mContext, "The last column cannot be moved to the right.", Toast.LENGTH_SHORT).show();
            return;
        }
        int newColumnPosition = mSelectedColumnPosition;
        // An empty slot cannot move; the user is told to edit it first.
        TSColumn selectedColumn = mCurrentTS.getColumn(newColumnPosition-1);
        if (selectedColumn == null) {
            Toast.makeText(mContext, "The selected column is empty.please edit column first.", Toast.LENGTH_SHORT).show();
        } else {
            mCurrentTS.getColumns().remove(newColumnPosition-1);
            mCurrentTS.addColumn(newColumnPosition, selectedColumn);
            mSelectedColumnPosition++;
            drawTableLayout();
        }
    }

    /**
     * Mirror of moveRight: with sel 3 it reads index 2, removes it, inserts it at index 1, and the
     * selection becomes 2.
     */
    public void moveLeft(View view) {
        if (mSelectedColumnPosition == 1) {
            Toast.makeText(mContext, "The first column cannot be moved to the left.", Toast.LENGTH_SHORT).show();
            return;
        }
        int newColumnPosition = mSelectedColumnPosition - 2;
        TSColumn selectedColumn = mCurrentTS.getColumn(newColumnPosition+1);
        if (selectedColumn == null) {
            Toast.makeText(mContext, "The selected column is empty.please edit column first.", Toast.LENGTH_SHORT).show();
        } else {
            mCurrentTS.getColumns().remove(newColumnPosition+1);
            mCurrentTS.addColumn(newColumnPosition, selectedColumn);
            mSelectedColumnPosition--;
            drawTableLayout();
        }
    }

    /**
     *
     * @return true  - data changed or an empty document.
     *          false - no change in data or special patient not found,
     */
    private boolean validateTimeSeries() {
        // Without the special patient there is no owner to save the series under.
        if (mSpecialPatientKey < 0 ) {
            Log.e(TAG, "saveTimeSeries: the special patient is not exist.");
            return false;
        }

        // set title and UID
        String title = ((EditText) findViewById(R.id.edit_ts_title)).getText().toString();
        // A blank title falls back to the default series name.
        if (StringUtil.isEmpty(title)) {
            mCurrentTS.setTitle(getString(R.string.new_ts));
        } else {
            mCurrentTS.setTitle(title);
        }
        // A series without a UID gets a random one. A loaded series is compared with its stored
        // file: if they are identical, the user is told there is no change and false is returned.
        // Otherwise a fresh UID is set, so each changed save creates a new document instead of
        // overwriting the old one.
        if (StringUtil.isEmpty(mCurrentTS.getUid())) {
            mCurrentTS.setUid(Common.randomUID());
        } else {
            TimeSeries prevTS = new TimeSeries();
            // If the stored file cannot be imported, the series counts as changed.
            if (prevTS.importFromXML(new File(mCurrentTS.getPath())) && prevTS.equals(mCurrentTS)) {
                Log.d(TAG, "validateTimeSeries: same - current "+ mCurrentTS + "prev "+ prevTS);
                Toast.makeText(mContext, R.string.no_change, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                mCurrentTS.setUid(Common.randomUID());
            }
        }

        return true;
    }

    /**
     * Validates, creates a docset, makes its directory, exports the XML as <uid>.xml and then
     * creates a document row with the file's path, MIME type, size and the signed-in user. The
     * success toast and list refresh come only when the document key is positive and the export
     * succeeded.
     */
    public void saveTimeSeries(View view) {
        if (validateTimeSeries()) {
            // add new DB data(docset, document, file)
            long formDocsetKey = getDb().createDocsetLocal(getSession().getvGroupKey(), mSpecialPatientKey, mCurrentTS.getTitle(),
                    "A", mCurrentTS.getUid(), null, mIsOutreach ? "1.2.410.200055.140.3.22^^ISO" : "1.2.410.200055.140.3.12^^ISO" );
            // Ends without a message when the docset cannot be created.
            if (formDocsetKey < 0 )
                return;
            File targetDir = FileUtil.getDirectoryFromRemoteDocument(formDocsetKey);
            targetDir.mkdirs();
            File newXmlFile = new File(targetDir, mCurrentTS.getUid() + ".xml");
            boolean result = mCurrentTS.exportXML(newXmlFile);
            String newXmlLocationPath = FileUtil.getLocationPath(newXmlFile);
            // newXmlFile.length() is read after the export, so the record stores the size of the
            // file as written.
            long documentKey = getDb().createDocumentLocal(getSession().getvGroupKey(), mSpecialPatientKey, formDocsetKey,
                    mCurrentTS.getUid(), mIsOutreach ? "1.2.410.200055.140.3.22^^ISO" : "1.2.410.200055.140.3.12^^ISO", "A",
                    newXmlFile.getName(), null, null, LanguageSelector.getCurrentLanguage(), mCurrentTS.getUid(),
                    FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(newXmlLocationPath)),
                    newXmlLocationPath, newXmlFile.length(), null, null, getSession().getSignInUserEmail(), getSession().getSignInUserName());
            // A document key of 0 or less gives no message.
            if (documentKey > 0) {
                if (result) {
                    // A fresh query's cursor is swapped in, and changeCursor closes the old one,
                    // so the new save appears in the list.
                    Toast.makeText(mContext, R.string.msg_complete_edit, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "saveTimeSeries: DocsetKey=" + formDocsetKey + " / documentKey=" + documentKey +" / file export result="+result);
                    ((CursorAdapter) mTimeSeriesListView.getAdapter()).changeCursor(getDb().getSpecialDocumentList(mSpecialPatientKey, mIsOutreach ? "1.2.410.200055.140.3.22^^ISO" : "1.2.410.200055.140.3.12^^ISO"));
                    ((CursorAdapter) mTimeSeriesListView.getAdapter()).notifyDataSetChanged();
                } else {
                    Log.e(TAG, "saveTimeSeries: DocsetKey=" + formDocsetKey + " / documentKey=" + documentKey +" / file export result="+result);
                    Toast.makeText(mContext, R.string.msg_error_edit, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Throws away unsaved edits by reloading the stored file; a series with no path becomes blank.
     * The column selection goes back to the first slot.
     */
    public void resetTimeSeries(View view) {
        // The path is read before clear() so the reload does not depend on what clear() leaves
        // behind.
        String path = mCurrentTS.getPath();
        mSelectedColumnPosition = 1;
        mCurrentTS.clear();
        if (!StringUtil.isEmpty(path)) {
            mCurrentTS.importFromXML(new File(path));
        }
        drawTableLayout();
    }

    /**
     * Spinner adapter over header entries: each row shows the display label as its title and "key
     * / type" beneath it.
     */
    public class SpinnerAdapter extends ArrayAdapter<Map.Entry<String, String>> {

        public SpinnerAdapter(Context context, int textViewResourceId, List<Map.Entry<String, String>> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        /**
         * Kept so getCustomView can read the entry at a position.
         */
        List<Map.Entry<String, String>> items;

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.view_column, parent, false);

            TextView label =  row.findViewById(R.id.text_title);
            Map.Entry<String, String> temp = items.get(position);
            label.setText(temp.getValue());

            TextView sub = row.findViewById(R.id.text_info);
            sub.setText(temp.getKey() +" / "+ getTypeFromKey(temp.getKey()));

            return row;
        }
    }

    /**
     * List adapter for the saved series documents; each row shows the docset title with its sync
     * status text and is highlighted when its position equals mSelectedTSPosition.
     */
    private class TimeSeriesAdapter extends CursorAdapter {

        Cursor mCursor;

        public TimeSeriesAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mCursor = c;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView v = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, null);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Compares this row's cursor position with the stored list position.
            if (mSelectedTSPosition == cursor.getPosition()) {
                view.setBackgroundColor(getResources().getColor(R.color.colorWarning));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            String title = cursor.getString(cursor.getColumnIndex("docset_title"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

            ((TextView)view).setText(title + "(" + DocsetUtil.getSyncStatusString(mContext, syncStatus) + ")");
        }
    }

    /**
     * Maps a header key to a column type by the marker it contains, with the first match in this
     * order winning; empty input gives "". For example "q1:num:weight" gives "num",
     * "TDocset.created_dttm" gives "datetime", and a key with no marker gives "".
     */
    private String getTypeFromKey(String value) {
        String type = "";
        if (StringUtil.isEmpty(value)) {
            type = "";
        } else if (value.contains(":audio:")) {
            type = "audio";
        } else if (value.contains(":cal:")) {
            type = "cal";
        }else if (value.contains(":code:")) {
            type = "code";
        }else if (value.contains(":datetime:")||value.contains("TDocset.created_dttm")) {
            type = "datetime";
        }else if (value.contains(":date:")) {
            type = "date";
        }else if (value.contains(":image:")) {
            type = "image";
        }else if (value.contains(":num:")) {
            type = "num";
        }else if (value.contains(":pname:")) {
            type = "pname";
        }else if (value.contains(":text:")) {
            type = "text";
        }else if (value.contains(":time:")) {
            type = "time";
        }else if (value.contains(":uidref:")) {
            type = "uidref";
        }
        return type;
    }

    /**
     * Background loader: for each data-set row of the current group it imports the question-set
     * XML and lets getAllValueHeaderList add entries to two private maps; onPostExecute then
     * copies them into the activity's maps.
     */
    private class LoadHeaderList extends AsyncTask {

        private final TreeMap<String, String> mLoadedHeader = new TreeMap<>();
        private final TreeMap<String, String> mLoadedKeyHeader = new TreeMap<>();

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(Object[] params) {
            JSONObject search = new JSONObject();
            try {
                // If the put fails, the search lacks the group key, but the query still runs.
                search.put("vgroup_key", ((MyAppActivity) mContext).getSession().getvGroupKey());
            } catch (JSONException e) {e.printStackTrace();}

            // Both maps are cleared and refilled on the UI thread after each run. TreeMap keeps
            // them sorted by key, which sets the order shown in the spinners.
            mLoadedKeyHeader.put("TDocset.created_dttm", "Document Created Time");
            // The data-set code depends on the outreach flag, like the other queries.
            Cursor cursor = getDb().getStatisticDataSetList(search, true, mIsOutreach ? "1.2.410.200055.140.3.3^^ISO" : "1.2.410.200055.140.3.1^^ISO");
            while(cursor.moveToNext()) {
                int index = cursor.getColumnIndex("location_path");
                // Rows without a location_path column or with an empty path are skipped.
                if (index >= 0) {
                    String location = cursor.getString(index);
                    if (!StringUtil.isEmpty(location)) {
                        File xml = new File(MyKey.ROOT_PATH + location);
                        QuestionSet questionSet = new QuestionSet();
                        // The import result is not checked; getAllValueHeaderList runs either way.
                        questionSet.importFromFile(xml);
                        questionSet.getAllValueHeaderList(LanguageSelector.getCurrentLanguage(), mLoadedHeader, mLoadedKeyHeader);
                    }
                }
            }
            // The cursor is closed here after the loop, since it is not handed to any adapter.
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Replaces rather than merges, so entries from an earlier load do not linger.
            mHeader.clear();
            mHeader.putAll(mLoadedHeader);
            mKeyHeader.clear();
            mKeyHeader.putAll(mLoadedKeyHeader);
        }
    }


    /**
     * Empty body: this screen adds no back-press behaviour of its own.
     */
    @Override
    protected void backPressed() {}
}
