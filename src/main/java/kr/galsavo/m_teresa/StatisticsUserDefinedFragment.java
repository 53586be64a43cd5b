/*
 * Shows two lists in a fragment hosted by StatisticsActivity. The first is a fixed list of three
 * predefined statistic conditions. The second is a case-insensitively sorted list of saved
 * condition names, read from the values of the "names" SharedPreferences file. Tapping a
 * predefined row sets the activity's selection flags, predefined index, condition and an empty
 * data set. Tapping a saved name first loads that name's own preferences file (xJson and
 * dataSetJson) into the activity, then updates the flags. Either tap then moves the activity's
 * ViewPager to the graph page. onAttach must run before onCreateView, because every step goes
 * through the cast activity.
 */
package kr.galsavo.m_teresa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import kr.galsavo.m_teresa.common.MyFragmentV4;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUserDefinedFragment extends MyFragmentV4{
	private final String TAG = StatisticsUserDefinedFragment.class.getName();
	private Context mContext;

	private View mView;

	/**
	 * Zero-based ViewPager index, so both click handlers jump to the fourth page.
	 */
	private final int GRAPH_FRAGMENT_PAGE = 3;

	private ListView mPredefinedListView;
	private ListView mUsesrDefinedListView;

	private ArrayAdapter<String> mPredefinedAdapter;
	private ArrayAdapter<String> mUsesrDefinedAdapter;

	private ArrayList<String> mPredefinedConditionsList = new ArrayList<>();
	private ArrayList<String> mUsesrDefinedList = new ArrayList<>();

	private StatisticsActivity statisticsActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mContext = context;
		// Throws ClassCastException if the fragment is attached to any activity other than
		// StatisticsActivity.
		statisticsActivity = (StatisticsActivity) mContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: onCreate");

		mView = inflater.inflate(R.layout.fragment_statistics_user_defined, container, false);

		final ViewPager viewPager = statisticsActivity.getmViewPager();

		// Both lists are refilled before the adapters are built, so the adapters wrap these same
		// list objects already filled.
		getPreferenceNames();
		getPredefinedList();

		/* Predefined List View */
		mPredefinedListView = mView.findViewById(R.id.list_view_predefined_conditions);
		mPredefinedAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mPredefinedConditionsList);
		mPredefinedListView.setAdapter(mPredefinedAdapter);

		/* saved preference files list */
		mUsesrDefinedListView = mView.findViewById(R.id.list_view_saved_conditions);
		mUsesrDefinedAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mUsesrDefinedList);
		mUsesrDefinedListView.setAdapter(mUsesrDefinedAdapter);

		mPredefinedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				statisticsActivity.setPreDefinedSelected(true);
				statisticsActivity.setUserDefinedSelected(false);
				statisticsActivity.setConditionChangedForGraph(true);
				// The clicked row position is passed as the predefined index;
				// StatisticsYAxisFragment switches on this value with cases 0, 1 and 2.
				statisticsActivity.setPredefinedData(position);
				statisticsActivity.setCalledGraphOnCreateViewTwice(true);
				statisticsActivity.setConditionJSON();
				statisticsActivity.setDataSet(new JSONObject());
				// For a predefined condition, the preference name is the row's display text rather
				// than a saved file name.
				statisticsActivity.setPreferenceName(mPredefinedConditionsList.get(position));

				viewPager.setCurrentItem(GRAPH_FRAGMENT_PAGE, true);
			}
		});

		mUsesrDefinedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				try {
					// If the saved JSON cannot be read, the name is not set, the flags below
					// are not applied and the pager does not move.
					getPreferences(mUsesrDefinedList.get(position));
					statisticsActivity.setPreferenceName(mUsesrDefinedList.get(position));
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// -1 marks that no predefined condition applies, since the data came from a saved
				// file.
				statisticsActivity.setPredefinedData(-1);
				statisticsActivity.setConditionChangedForGraph(true);
				statisticsActivity.setUserDefinedSelected(true);
				statisticsActivity.setPreDefinedSelected(false);
				statisticsActivity.setCalledGraphOnCreateViewTwice(true);
				viewPager.setCurrentItem(GRAPH_FRAGMENT_PAGE, true);
			}
		});

		mUsesrDefinedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

				// Returning false leaves the long press unconsumed; nothing else happens on it.
				return false;
			}
		});

		return mView;
	}

	/*
	 * Make Predefined Conditions List View
	 */
	private void getPredefinedList() {
		/* 패턴 추가 해주면 리스트뷰에서 선택한 아이템 번호에 맞게 데이타값 넣어주기 */

		mPredefinedConditionsList.clear();

		// Row order is significant: index 0 is the sex breakdown, 1 the document count and 2 the
		// patient count, matching the Y-axis fragment's switch.
		mPredefinedConditionsList.add("그룹별 성별에 따른 환자 수");
		mPredefinedConditionsList.add("그룹별 문서 수");
		mPredefinedConditionsList.add("그룹별 환자 수");
	}

	private void getPreferenceNames() {
		SharedPreferences names_preference = mContext.getSharedPreferences("names", Context.MODE_PRIVATE);
		// The list entries are the values of the names file, not its keys; each value is cast to
		// String, so a non-string value would throw ClassCastException.
		Collection objectCollection = names_preference.getAll().values();
		Iterator iterator = objectCollection.iterator();

		mUsesrDefinedList.clear();

		while (iterator.hasNext()){
			String key = (String) iterator.next();
			mUsesrDefinedList.add(key);
		}

		// Sorts ignoring case, e.g. ["beta", "Alpha", "gamma"] becomes ["Alpha", "beta", "gamma"].
		Collections.sort(mUsesrDefinedList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
	}

	private void getPreferences(String fileName) throws JSONException {
		// Set before any parsing, so it stays true even when the lines below throw JSONException.
		statisticsActivity.setConditionChangedForGraph(true);

		SharedPreferences pref = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String xJsonString = pref.getString("xJson", null);
		String dataSetJsonString = pref.getString("dataSetJson", null);
		JSONObject xJson = new JSONObject();
		JSONObject dataSetJson = new JSONObject();

		// A missing key leaves an empty JSONObject rather than null.
		if (xJsonString != null)
			xJson = new JSONObject(xJsonString);

		if (dataSetJsonString != null)
			dataSetJson = new JSONObject(dataSetJsonString);

		ArrayList<String> sex = new ArrayList<>();
		// getString throws JSONException when SEX is absent, including when xJson was missing and
		// stayed empty; the exception propagates to the click listener, which then returns without
		// moving the pager.
		String sexContains = xJson.getString("SEX");

		// Substring tests, so the order of the result is always Male, Female, Other; e.g.
		// "Other,Male" gives [Male, Other]. contains is case-sensitive, so "Female" alone adds
		// only Female.
		if (sexContains.contains("Male"))
			sex.add("Male");
		if (sexContains.contains("Female"))
			sex.add("Female");
		if (sexContains.contains("Other"))
			sex.add("Other");

		statisticsActivity.setXJsonObject(xJson);
		statisticsActivity.setXListObject("SEX", sex);
		statisticsActivity.setDataSet(dataSetJson);

		Log.d(TAG, "getPreferences: json X: " + statisticsActivity.getxJsonObject());
		Log.d(TAG, "getPreferences: json Y: " + statisticsActivity.getDataSet());
	}
}
