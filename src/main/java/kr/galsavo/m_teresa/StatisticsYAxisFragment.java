/*
 * Lets the user choose Y-axis fields for a statistic. A button loads candidate fields in the
 * background from stored documents. The user then checks up to three fields and picks AVERAGE,
 * COUNT or SUM for each, and every choice is written into the activity's data set under the
 * field's list position. When the activity reports a saved or predefined condition, the button is
 * hidden and the selected list is filled from the data set or from fixed rows chosen by the
 * predefined index. dataListDisplay and dataListCode are parallel lists, and data set keys are
 * those list positions as strings, so all three must stay in step.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyFragmentV4;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsYAxisFragment extends MyFragmentV4 {
    private final String TAG = StatisticsYAxisFragment.class.getName();

    private View mView;

    private Context mContext;

    private ListView availableListView;
    private ListView selectedListView;

    private ArrayAdapter<String> availableAdapter;
    private ArrayAdapter<String> selectedAdapter;

    private StatisticsActivity statisticsActivity;

    /**
     * Rows shown in the selected list, each formatted as "display name / aggregate".
     */
    private ArrayList<String> mSelectedListData = new ArrayList<>();

    /* keys and values */
    private ArrayList<String> dataListDisplay = new ArrayList<>();
    /**
     * Parallel to dataListDisplay: the same index gives one field's code and its display text.
     */
    private ArrayList<String> dataListCode = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        statisticsActivity = (StatisticsActivity) mContext;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: onCreate");

        mView = inflater.inflate(R.layout.fragment_statistics_yaxis, container, false);

        TextView textConditions = mView.findViewById(R.id.text_conditions);

        statisticsActivity.displayConditions(textConditions);

        Log.d(TAG, "onCreateView: yJson: "+ statisticsActivity.getDataSet());

        // These lists are fields and so survive view recreation; when the condition has changed,
        // the old candidates and choices no longer apply and are dropped together with the data
        // set.
        if (statisticsActivity.isConditionChangedForY()){
            Log.d(TAG, "onCreateView: conditionChangedForY");

            dataListDisplay.clear();
            dataListCode.clear();
            mSelectedListData.clear();

            statisticsActivity.setDataSet(new JSONObject());
        }

        availableListView = mView.findViewById(R.id.list_view_y_available);
        // The multiple-choice layout makes the ListView keep checked positions, which the click
        // handler reads.
        availableAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_multiple_choice, dataListDisplay);
        availableListView.setAdapter(availableAdapter);

        selectedListView = mView.findViewById(R.id.list_view_y_selected);
        selectedAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mSelectedListData);
        selectedListView.setAdapter(selectedAdapter);
        final Button btnGetY = mView.findViewById(R.id.button_get_y_list);

        // The user-defined case is tested first, so it wins if both selection flags are true.
        if (statisticsActivity.isUserDefinedSelected()){
            btnGetY.setVisibility(View.GONE);
            JSONObject yJson = statisticsActivity.getDataSet();

            mSelectedListData.clear();
            dataListCode.clear();
            dataListDisplay.clear();
            Log.d(TAG, "onCreateView: yJson: "+yJson);
            // Each value is expected to be an object with VALUE and CNT_SUM_AVG, giving rows such
            // as "Age / COUNT"; an entry lacking either field throws JSONException and is skipped.
            Iterator<String> iterator = yJson.keys();
            while (iterator.hasNext()){
                String key = iterator.next();

                try {
                    JSONObject value = (JSONObject) yJson.get(key);

                    mSelectedListData.add(value.getString("VALUE") + " / " + value.getString("CNT_SUM_AVG"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if (statisticsActivity.isPreDefinedSelected()){

            btnGetY.setVisibility(View.GONE);
            dataListCode.clear();
            dataListDisplay.clear();
            mSelectedListData.clear();

            // Cases follow the order of the predefined list in StatisticsUserDefinedFragment; any
            // other index adds no rows.
            switch (statisticsActivity.getPredefinedData()){
                case 0:
                    /* 성별에 따른 환자 수 */
                    /* y 축 필드이름은 남자 여자 기타이다. */
                    mSelectedListData.add(getString(R.string.male) + " / " + getString(R.string.patient) + " " + getString(R.string.count));
                    mSelectedListData.add(getString(R.string.female) + " / " + getString(R.string.patient) + " " + getString(R.string.count));
                    mSelectedListData.add(getString(R.string.other) + " / " + getString(R.string.patient) + " " + getString(R.string.count));
                    break;
                case 1:
                    /* 그룹별 문서수 */

                    mSelectedListData.add(getString(R.string.medical_records) + " / " + getString(R.string.count));
                    break;
                case 2:
                    /* 환자 수 */

                    mSelectedListData.add(getString(R.string.patient) + " / " + "Count");
                    break;
            }
        }

        selectedAdapter.notifyDataSetChanged();

        btnGetY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User-defined is cleared before the task starts, so clearAllListView in
                // onPreExecute also resets the data set.
                statisticsActivity.setConditionChangedForY(false);
                statisticsActivity.setDataSetChanged(true);
                statisticsActivity.setUserDefinedSelected(false);
                new LoadYList().execute();
            }
        });

        availableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long l) {
                /* 최대 3개까지만 선택할 수 있다. */

                final SparseBooleanArray checkedArray = availableListView.getCheckedItemPositions();
                int count = 0;
                // The tap has already toggled the row, so a fourth check pushes count to 4; e.g.
                // with rows 1, 3 and 5 checked, tapping row 7 unchecks 7, shows the warning and
                // returns before the data set is marked changed.
                for (int i = 0; i < checkedArray.size(); i++) {
                    if (checkedArray.valueAt(i)){
                        count ++;
                        if (count > 3){
                            checkedArray.delete(position);
                            ((CheckedTextView) view).setChecked(false);
                            view.setSelected(false);
                            /* 3개 이하로 선택하라고 말해줘라. */

                            new AlertDialog.Builder(mContext)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(getString(R.string.msg_warning_maximum))
                                    .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                            return;
                        }
                    }
                }

                /* 아이템 클릭할 때마다  */
                statisticsActivity.setDataSetChanged(true);
                /* 선택한 List Item */

                int key = checkedArray.indexOfKey(position);

                // True means the row was just checked, so an aggregate is requested; false means
                // it was just unchecked, so its entry is removed.
                if (checkedArray.valueAt(key)){
                    /* true 일 때, 작업을 수행하고 false 시 건너 뛴다. */

                    final String[] selectList = {"AVERAGE", "COUNT", "SUM"};
                    AlertDialog yListDialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.msg_dialog_select_y))
                            .setSingleChoiceItems(selectList, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String option = null;

                                    switch (i){
                                        case 0:
                                            option = "AVERAGE";
                                            break;
                                        case 1:
                                            option = "COUNT";
                                            break;
                                        case 2:
                                            option = "SUM";
                                            break;

                                    }

                                    // With three items, option stays null only for an index
                                    // outside 0 to 2.
                                    if (option == null){
                                        /* 선택된 값이 없다. */
                                        /* 다시한번 선택건을 표시해준다. */

                                        Toast.makeText(mContext, getString(R.string.msg_dialog_select_y_option), Toast.LENGTH_SHORT).show();
                                    }else {
                                        /* 선택 이 된 경우이다. */

                                        /* 그 위치를 알면 setDataSet 해줄 때 key 에 position 값으로 넣어준다. */

                                        String value = dataListDisplay.get(position);
                                        // position indexes both parallel lists; the entry is read
                                        // back below under position's string form.
                                        String code = dataListCode.get(position);

                                        JSONObject options = new JSONObject();
                                        try {
                                            options.put("CNT_SUM_AVG", option);
                                            options.put("KEY", code);
                                            options.put("VALUE", value);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        statisticsActivity.setDataSet(position, options);
                                    }

                                    /* JSON 데이터를 list 에 저장해주기 위한 곳 */
                                    mSelectedListData.clear();

                                    for (int j = 0; j < checkedArray.size(); j++) {
                                        if (checkedArray.valueAt(j)){
                                            try {
                                                JSONObject data = statisticsActivity.getDataSet().getJSONObject(String.valueOf(checkedArray.keyAt(j)));

                                                mSelectedListData.add(dataListDisplay.get(checkedArray.keyAt(j)) + " / " + data.getString("CNT_SUM_AVG"));
                                                selectedAdapter.notifyDataSetChanged();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }else {
                                            selectedAdapter.notifyDataSetChanged();
                                        }

                                    }

                                    dialogInterface.dismiss();
                                }
                            }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    /* 취소 버튼을 누를 시 선택을 해제함 */
                                    statisticsActivity.setDataSetChanged(false);
                                    checkedArray.delete(position);
                                    ((CheckedTextView) view).setChecked(false);
                                    view.setSelected(false);
                                }
                            }).create();

                    // A touch outside the dialog does not close it, so the user has to pick an
                    // aggregate or press Cancel. The back key undoes the selection as Cancel does.
                    yListDialog.setCanceledOnTouchOutside(false);
                    yListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Same reversal as Cancel, for the back key.
                            statisticsActivity.setDataSetChanged(false);
                            checkedArray.delete(position);
                            ((CheckedTextView) view).setChecked(false);
                            view.setSelected(false);
                        }
                    });
                    yListDialog.show();

                }else {
                    /* position에 해당하는 데이터 삭제 */
                    /* remove position data from dataSet */
                    try {
                        JSONObject data = statisticsActivity.getDataSet().getJSONObject(String.valueOf(position));
                        // The row text is rebuilt in the same format it was added with, so
                        // List.remove matches it by equality; a position with no entry throws at
                        // getJSONObject and nothing changes.
                        mSelectedListData.remove(data.get("VALUE") + " / " + data.get("CNT_SUM_AVG"));

                        selectedAdapter.notifyDataSetChanged();
                        // On Android's JSONObject, putting null removes the key, so later loops
                        // over the data set no longer see this field.
                        statisticsActivity.getDataSet().put(String.valueOf(position), null);
                        Log.d(TAG, "onItemClick: yyyyyyJson: "+statisticsActivity.getDataSet());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return mView;
    }

    /**
     * Results go into the task's own lists off the UI thread and are copied into the
     * adapter-backed lists only in onPostExecute, on the UI thread.
     */
    private class LoadYList extends AsyncTask{
        private final ArrayList<String> loadedCode = new ArrayList<>();
        private final ArrayList<String> loadedDisplay = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mView.findViewById(R.id.progressbar_get_y).setVisibility(View.VISIBLE);
            clearAllListView();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.d(TAG, "doInBackground: 들어왔다");

            // Each row's location_path is resolved against MyKey.ROOT_PATH. Each non-empty path is
            // loaded as a QuestionSet, which fills both lists with header codes and display names
            // for the current language.
            Cursor cursor = getDb().getStatisticDataSetList(statisticsActivity.getConditionDBSearch(), true, "1.2.410.200055.140.3.1^^ISO");

            while (cursor.moveToNext()){
                int column_index = cursor.getColumnIndex("location_path");
                // getColumnIndex returns -1 when the column is absent; such rows are skipped.
                if (column_index >= 0){
                    String path = cursor.getString(column_index);
                    if (!StringUtil.isEmpty(path)){
                        File instance_file = new File(MyKey.ROOT_PATH + path);
                        QuestionSet questionSet = new QuestionSet();
                        questionSet.importFromFile(instance_file);

                        questionSet.getStatisticsHeader(loadedCode, loadedDisplay, LanguageSelector.getCurrentLanguage());
                    }
                }
            }

            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            mView.findViewById(R.id.progressbar_get_y).setVisibility(View.GONE);
            dataListCode.clear();
            // Replaced rather than appended, so pressing the button again does not stack earlier
            // results.
            dataListCode.addAll(loadedCode);
            dataListDisplay.clear();
            dataListDisplay.addAll(loadedDisplay);
            availableAdapter.notifyDataSetChanged();
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unchecks all rows and empties the three lists. The data set is reset only when no
     * user-defined condition is selected, which the button handler has just ensured.
     */
    private void clearAllListView(){
        availableListView.clearChoices();
        dataListDisplay.clear();
        dataListCode.clear();
        mSelectedListData.clear();

        if (!statisticsActivity.isUserDefinedSelected()){
            Log.d(TAG, "clearAllListView: userdefined false");
            statisticsActivity.setDataSet(new JSONObject());
        }
        availableAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }
}
