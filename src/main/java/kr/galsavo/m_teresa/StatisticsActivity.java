/*
 * Runs a four-tab statistics screen (user-defined, X axis, Y axis, graph) in a ViewPager and holds
 * the state that the pages share, behind public getters and setters: an X-condition JSON object, a
 * data-set JSON object keyed by index, and several change flags. The form-type, group and sex
 * condition lists are kept in fields and, as the same instances, inside the X object, so editing
 * one edits the other. onCreate restores X and Y from the saved Bundle, fills in missing
 * conditions through setConditionJSON, then builds the pager and tabs and blocks swiping.
 * getConditionDBSearch turns the X conditions into query keys, displayConditions writes them into
 * a TextView, and small helpers check date and age ranges.
 */
package kr.galsavo.m_teresa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsActivity extends MyAppActivity {

    private final String TAG = StatisticsActivity.class.getName();
    /**
     * Statistics result
     */
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String VALUE_FOR_TABLE = "VALUE_FOR_TABLE";
    /**
     * Selected conditions keyed by the constants of this class; created empty when nothing is
     * restored.
     */
    private JSONObject xJsonObject;
    /**
     * Entries are stored under the decimal string of an index by setDataSet(int, JSONObject).
     */
    private JSONObject dataSet;
    private boolean calledGraphOnCreateViewTwice;
    public static final String KEY = "KEY";
    public static final String X_VALS = "X_VALS";
    public static final String PATIENT = "PATIENT";
    public static final String CNT_SUM_AVG = "CNT_SUM_AVG";
    public static final String DATA_COUNT = "DATA_COUNT";
    public static final String NO_DATA_COUNT = "NO_DATA_COUNT";
    public static final String DATA_SET_SIZE = "DATA_SET_SIZE";
    public static final String CREATE_OPTION = "CREATE_OPTION";
    public static final String AGE_OPTION = "AGE_OPTION";
    /**
     * Create datatime
     */
    public static final String CREATE_TO = "CREATE_TO";
    public static final String CREATE_FROM = "CREATE_FROM";
    public static final String X_SELECTED = "X_SELECTED";
    /**
     * Patient Age
     */
    public static final String AGE = "AGE";
    /**
     * Used both as the X-object key for the sex list and as the Bundle key for that list.
     */
    public static final String SEX = "SEX";
    public static final String AGE_TO = "AGE_TO";
    public static final String AGE_FROM = "AGE_FROM";
    public static final String AGE_YEAR_OF_BIRTH = "AGE_YEAR_OF_BIRTH";
    /**
     * Age type:<br>
     * - Define for graph: 5 Years/ 10 Years <br>
     * - Define for graph: "NOTHING"
     */
    public static final String AGE_5YEARS = "5";
    public static final String AGE_10YEARS = "10";
    public static final String NOTHING = "NOTHING";
    public static final String SUM = "SUM";
    public static final String AVERAGE = "AVERAGE";
    public static final String VALUE = "VALUE";
    public static final String COUNT = "COUNT";
    public static final String USER_DEFINED = "USER_DEFINED";
    public static final String GRAPH = "GRAPH";
    public static final String TABLE = "TABLE";
    public static final String AGE_TYPE = "AGE_TYPE";
    /**
     * For form type
     */
    public static final String FORM_TYPE = "FORM_TYPE";
    public static final String FORM_TYPE_DISPLAY = "FORM_TYPE_DISPLAY";
    public static final String GROUPS = "GROUPS";
    public static final String GROUPS_DISPLAY = "GROUPS_DISPLAY";
    public static final String CREATE_MONTH = "month";
    public static final String CREATE_YEAR = "year";
    /**
     * Each of these four arrays is the same instance stored in xJsonObject, either placed there by
     * setConditionJSON or read from it after a restore.
     */
    private JSONArray conditionJsonArrayFormType;
    private JSONArray conditionJsonArrayFormTypeDisplay;
    private JSONArray conditionJsonArrayGroup;
    private JSONArray conditionJsonArrayGroupDisplay;
    /**
     * A Java ArrayList, not a JSONArray, stored directly in xJsonObject under SEX; other methods
     * read it back with a cast to ArrayList.
     */
    private ArrayList<String> conditionArrayListSex;
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";
    public static final String OTHER = "Other";
    public static final String FROM_TO = "FROM_TO";
    /**
     * preDefinedSelected makes setConditionJSON replace every condition list with an empty one.
     */
    private boolean userDefinedSelected;
    private boolean preDefinedSelected;


    private boolean conditionChangedForY = false;
    private boolean conditionChangedForGraph = false;
    private boolean dataSetChanged = false;
    /**
     * Stays -1 until setPredefinedData is called.
     */
    private int predefinedData = -1;
    private String preferenceName = "";

    public String getPreferenceName() {
        return preferenceName;
    }

    public void setPreferenceName(String preferenceNameInput) {
        this.preferenceName = preferenceNameInput;
    }

    public JSONArray getConditionJsonArrayFormType() {
        return conditionJsonArrayFormType;
    }

    public void setConditionJsonArrayFormType(JSONArray conditionJsonArrayFormType) {
        this.conditionJsonArrayFormType = conditionJsonArrayFormType;
    }

    public JSONArray getConditionJsonArrayFormTypeDisplay() {
        return conditionJsonArrayFormTypeDisplay;
    }

    public void setConditionJsonArrayFormTypeDisplay(JSONArray conditionJsonArrayFormTypeDisplay) {
        this.conditionJsonArrayFormTypeDisplay = conditionJsonArrayFormTypeDisplay;
    }

    public JSONArray getConditionJsonArrayGroup() {
        return conditionJsonArrayGroup;
    }

    public void setConditionJsonArrayGroup(JSONArray conditionJsonArrayGroup) {
        this.conditionJsonArrayGroup = conditionJsonArrayGroup;
    }

    public JSONArray getConditionJsonArrayGroupDisplay() {
        return conditionJsonArrayGroupDisplay;
    }

    public void setConditionJsonArrayGroupDisplay(JSONArray conditionJsonArrayGroupDisplay) {
        this.conditionJsonArrayGroupDisplay = conditionJsonArrayGroupDisplay;
    }

    public ArrayList<String> getConditionArrayListSex() {
        return conditionArrayListSex;
    }

    public void setConditionArrayListSex(ArrayList<String> conditionArrayListSex) {
        this.conditionArrayListSex = conditionArrayListSex;
    }

    public boolean isUserDefinedSelected() {
        return userDefinedSelected;
    }

    public void setUserDefinedSelected(boolean userDefined) {
        this.userDefinedSelected = userDefined;
    }

    public boolean isPreDefinedSelected() {
        return preDefinedSelected;
    }

    public void setPreDefinedSelected(boolean preDefined) {
        this.preDefinedSelected = preDefined;
    }

    public boolean isCalledGraphOnCreateViewTwice() {
        return calledGraphOnCreateViewTwice;
    }

    public void setCalledGraphOnCreateViewTwice(boolean calledGraphOnCreateViewTwice) {
        this.calledGraphOnCreateViewTwice = calledGraphOnCreateViewTwice;
    }

    public void setDataSet(JSONObject dataSetIn) {
        this.dataSet = dataSetIn;
    }

    public void setXJsonObject(JSONObject xJsonObject) {
        this.xJsonObject = xJsonObject;
    }

    public boolean isDataSetChanged() {
        return dataSetChanged;
    }

    public void setDataSetChanged(boolean dataSetChanged) {
        this.dataSetChanged = dataSetChanged;
    }

    public boolean isConditionChangedForY() {
        return conditionChangedForY;
    }

    /**
     * One chained assignment gives both flags the same value; the separate setters below change
     * only one.
     */
    public void setConditionChangedBoth(boolean conditionChanged) {
        this.conditionChangedForY = this.conditionChangedForGraph = conditionChanged;
    }

    public boolean isConditionChangedForGraph() {
        return conditionChangedForGraph;
    }

    public void setConditionChangedForGraph(boolean conditionChangedForGraph) {
        this.conditionChangedForGraph = conditionChangedForGraph;
    }

    public void setConditionChangedForY(boolean conditionChangedForY) {
        this.conditionChangedForY = conditionChangedForY;
    }

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    public ViewPager getmViewPager() {
        return mViewPager;
    }

    public JSONObject getDataSet() {
        return dataSet;
    }

    /**
     * Needs dataSet to be non-null, which onCreate and setConditionJSON ensure; index 3 is stored
     * under key "3" and replaces any earlier entry there. A JSONException is only printed.
     */
    public void setDataSet(int index, JSONObject jsonObject) {
        try {
            this.dataSet.put(String.valueOf(index), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean swipingEnabled;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // swipingEnabled is written only by freeze, which sets it to false, so within this class
        // the method returns false without calling super.
        try {
            if (this.swipingEnabled)
                return super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public void freeze() {
        swipingEnabled = false;
    }

    /**
     * Calling freeze here makes swiping start disabled before any touch event arrives.
     */
    public StatisticsActivity() {
        freeze();
    }

    public JSONObject getxJsonObject() {
        return xJsonObject;
    }

    /**
     * Each put replaces whatever value the key held; xJsonObject must already exist.
     */
    public void setXJsonObjectString(String key, String value) {
        try {
            xJsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setXJsonObject(String key, JSONArray values) {
        try {
            xJsonObject.put(key, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list object itself is stored, so later changes to it show up in xJsonObject too.
     */
    public void setXListObject(String key, ArrayList values) {
        try {
            xJsonObject.put(key, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved X and Y are restored before setConditionJSON runs, so restored condition lists are
     * kept and only missing keys get empty ones. preDefinedSelected is still false on a new
     * instance at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: onCreate");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // restoreJson gives null for missing or unparsable text, and the null checks below
            // then create empty objects.
            xJsonObject = restoreJson(savedInstanceState.getString(X));
            dataSet = restoreJson(savedInstanceState.getString(Y));
            ArrayList<String> savedSex = savedInstanceState.getStringArrayList(SEX);
            if (xJsonObject != null) {
                if (savedSex != null) {
                    // The sex list comes back from its own Bundle entry and overwrites whatever
                    // the JSON text held under SEX.
                    setXListObject(SEX, savedSex);
                }
                conditionArrayListSex = savedSex;
                // optJSONArray returns null for a missing key or a non-array value, and
                // setConditionJSON then creates an empty array only if the key is missing.
                conditionJsonArrayFormType = xJsonObject.optJSONArray(FORM_TYPE);
                conditionJsonArrayFormTypeDisplay = xJsonObject.optJSONArray(FORM_TYPE_DISPLAY);
                conditionJsonArrayGroup = xJsonObject.optJSONArray(GROUPS);
                conditionJsonArrayGroupDisplay = xJsonObject.optJSONArray(GROUPS_DISPLAY);
            }
        }

        setConditionJSON();
        initLayout();

        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.statistics);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorStatistics));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        if (xJsonObject == null) {
            xJsonObject = new JSONObject();
        }
        if (dataSet == null) {
            dataSet = new JSONObject();
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(0);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.layout_tab_statistics);
        // setupWithViewPager's own tab listener switches the pager page on a tab tap.
        tabLayout.setupWithViewPager(mViewPager);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        break;
                    default:
                        // Every tab except the first triggers notifyDataSetChanged; since
                        // getItemPosition always answers POSITION_NONE, the pager re-creates its
                        // pages so they show the current conditions.
                        mSectionsPagerAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        // Swiping between pages is blocked; only the tabs change the page
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the pager's own drag handling never gets
                // it and the page stays where it is.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem());
                return true;
            }

        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SEX holds a Java ArrayList rather than a JSONArray, so it is also saved as a separate
        // string list and put back in onCreate.
        if (xJsonObject != null) {
            outState.putString(X, xJsonObject.toString());
            Object sex = xJsonObject.opt(SEX);
            if (sex instanceof ArrayList) {
                outState.putStringArrayList(SEX, (ArrayList<String>) sex);
            }
        }
        if (dataSet != null) {
            outState.putString(Y, dataSet.toString());
        }
    }

    /**
     * Returns null when the text is null or cannot be parsed, printing the JSONException in the
     * second case.
     */
    private JSONObject restoreJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setPredefinedData(int position) {
        this.predefinedData = position;
    }

    public int getPredefinedData() {
        return this.predefinedData;
    }

    /**
     * Four fixed pages whose position constants are shared by getItem and getPageTitle; a position
     * outside 0 to 3 gets a user-defined fragment but a null title.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final int USER_DEFINED_TAB = 0;
        private final int XAXIS_TAB = 1;
        private final int YAXIS_TAB = 2;
        private final int GRAPH_TAB = 3;
        private final int TAB_COUNT = 4;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }

        /**
         * A new fragment instance is built for each position the adapter asks for.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case USER_DEFINED_TAB:
                    fragment = new StatisticsUserDefinedFragment();
                    break;
                case XAXIS_TAB:
                    fragment = new StatisticsXAxisFragment();
                    break;
                case YAXIS_TAB:
                    fragment = new StatisticsYAxisFragment();
                    break;
                case GRAPH_TAB:
                    fragment = new StatisticsGraphFragment();
                    break;
                default:
                    fragment = new StatisticsUserDefinedFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case USER_DEFINED_TAB:
                    return getString(R.string.pre_user_defined_statistics);
                case XAXIS_TAB:
                    return getString(R.string.x_axis);
                case YAXIS_TAB:
                    return getString(R.string.y_axes);
                case GRAPH_TAB:
                    return getString(R.string.graph);
                default:
                    return null;
            }
        }

    }


    protected int getActivityViewID() {
        return R.layout.activity_container_statistics;
    }

    protected Context getActivityContext() {
        return this;
    }

    /**
     * HomeActivity is always started with extra call = 2; the search key extra and the toast are
     * added only when the key is not empty.
     */
    protected void patientSearch(String patientSearchKey) {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.putExtra("call", 2);

        if (!StringUtil.isEmpty(patientSearchKey)) {
            homeIntent.putExtra("patientsSearchKey", patientSearchKey);
            Toast.makeText(this, getString(R.string.search_Patient) + ": " + patientSearchKey
                    , Toast.LENGTH_SHORT).show();
            startActivity(homeIntent);
        } else {
            startActivity(homeIntent);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and clears the
     * activities above it, then this screen finishes.
     */
    protected void backPressed() {
        Intent goHome = new Intent(this, MainActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
        finish();
    }

    /**
     * Builds the search conditions for the DB query from the selected X conditions.
     */
    public JSONObject getConditionDBSearch() {
        // Group keys always get a value: the selected groups, or, when none are selected, the
        // session's own group keys. Other keys are added only when their condition is set.
        JSONObject search = new JSONObject();
        try {
            if (xJsonObject.has(GROUPS) && xJsonObject.getJSONArray(GROUPS).length() > 0) {
                search.put("vgroup_key", xJsonObject.getJSONArray(GROUPS));
            } else {
                search.put("vgroup_key", new JSONArray(getSession().getMyVgroupKeys()));
            }

            if (xJsonObject.has(FORM_TYPE) && xJsonObject.getJSONArray(FORM_TYPE).length() > 0) {
                search.put("type_code", xJsonObject.getJSONArray(FORM_TYPE));
            }

            if (xJsonObject.has(CREATE_FROM)) {
                String create_from = xJsonObject.getString(CREATE_FROM);
                if (!StringUtil.isEmpty(create_from) && create_from.length() > 6) {
                    // A value longer than six characters is split after its fourth and sixth
                    // characters, so "12345678" becomes "1234-56-78"; values of six or fewer
                    // characters add no "from" key.
                    create_from = create_from.substring(0, 4) + "-" + create_from.substring(4, 6) + "-" + create_from.substring(6);
                    search.put("from", create_from);
                }
            }
            // Same split as CREATE_FROM, written to "to".
            if (xJsonObject.has(CREATE_TO) && !StringUtil.isEmpty(xJsonObject.getString(CREATE_TO))) {
                String create_to = xJsonObject.getString(CREATE_TO);
                if (!StringUtil.isEmpty(create_to) && create_to.length() > 6) {
                    create_to = create_to.substring(0, 4) + "-" + create_to.substring(4, 6) + "-" + create_to.substring(6);
                    search.put("to", create_to);
                }
            }

            // Age bounds use the same split as the created dates and go to patient_from and
            // patient_to.
            if (xJsonObject.has(AGE_FROM) && xJsonObject.has(AGE_FROM)) {
                String age_from = xJsonObject.getString(AGE_FROM);
                if (!StringUtil.isEmpty(age_from) && age_from.length() > 6) {
                    age_from = age_from.substring(0, 4) + "-" + age_from.substring(4, 6) + "-" + age_from.substring(6);
                    search.put("patient_from", age_from);
                }
            }
            if (xJsonObject.has(AGE_TO) && xJsonObject.has(AGE_TO)) {
                String age_to = xJsonObject.getString(AGE_TO);
                if (!StringUtil.isEmpty(age_to) && age_to.length() > 6) {
                    age_to = age_to.substring(0, 4) + "-" + age_to.substring(4, 6) + "-" + age_to.substring(6);
                    search.put("patient_to", age_to);
                }
            }

            // Male, Female and Other map to M, F and O; any other entry is skipped, and an empty
            // result adds no patient_sex key. The SEX value must be an ArrayList for this cast.
            ArrayList<String> sex = (ArrayList<String>) xJsonObject.get(SEX);
            JSONArray sexJson = new JSONArray();
            for (int index = 0; index < sex.size(); index++) {
                switch (sex.get(index)) {
                    case MALE:
                        sexJson.put("M");
                        break;
                    case FEMALE:
                        sexJson.put("F");
                        break;
                    case OTHER:
                        sexJson.put("O");
                        break;
                }
            }
            if (sexJson.length() > 0) {
                search.put("patient_sex", sexJson);
            }

            if (xJsonObject.has(PATIENT)) {
                String patientIdValue = xJsonObject.getString(PATIENT);
                if (!StringUtil.isEmpty(patientIdValue)) {
                    // The query binds the patient id as a parameter, so it is sent as typed.
                    search.put("patient_id_value", patientIdValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the keys added before the failure are still returned.
        return search;
    }

    /*
     * Display the conditions
     */
    public void displayConditions(TextView tvShowCondition) {
        // Any condition that is absent stays an empty string, so its line shows only the label.
        JSONObject xJson = getxJsonObject();
        String groups = "", formType = "";
        String patient = "";
        JSONArray sexJson = new JSONArray();
        String sex = "", ageTo = "", ageFrom = "";
        String createTo = "", createFrom = "";

        try {
            if (xJson.has(FORM_TYPE_DISPLAY)) {
                formType = xJson.getJSONArray(FORM_TYPE_DISPLAY).join("\n\t\t\t\t\t\t\t\t");
            }

            if (xJson.has(GROUPS_DISPLAY)) {
                // replace below removes every occurrence of the text null from the joined group
                // and form lists, and "null," from the sex list.
                groups = xJson.getJSONArray(GROUPS_DISPLAY).join(", ");
            }

            if (xJson.has(StatisticsActivity.PATIENT)) {
                patient = xJson.getString(StatisticsActivity.PATIENT);
            }

            // SEX is read only when it is not a String; otherwise the sex line stays empty.
            if (xJson.has(StatisticsActivity.SEX) && !(xJson.get(StatisticsActivity.SEX) instanceof String)) {
                sexJson = new JSONArray((ArrayList) xJson.get(StatisticsActivity.SEX));
                sex = sexJson.join(", ");
            }

            if (xJson.has(StatisticsActivity.AGE_TO)) {
                ageTo = xJson.getString(StatisticsActivity.AGE_TO);
            }
            if (xJson.has(StatisticsActivity.AGE_FROM)) {
                ageFrom = xJson.getString(StatisticsActivity.AGE_FROM);
            }

            if (xJson.has(StatisticsActivity.CREATE_TO)) {
                createTo = xJson.getString(StatisticsActivity.CREATE_TO);
            }
            if (xJson.has(StatisticsActivity.CREATE_FROM)) {
                createFrom = xJson.getString(StatisticsActivity.CREATE_FROM);
            }

            tvShowCondition.setText(getString(R.string.group) + ":   \t\t\t" + groups.replace("null", "") + "\n" +
                    getString(R.string.patient) + ":    \t\t" + patient + "\n" +
                    getString(R.string.form_type) + ":  " + formType.replace("null", "") + "\n" +
                    getString(R.string.sex) + ":  \t\t\t\t\t" + sex.replace("null,", "") + "\n" +
                    getString(R.string.age) + ":      \t\t\t\t" + (StringUtil.isEmpty(ageFrom) ? "" : "From - " + ageFrom) + (StringUtil.isEmpty(ageTo) ? "" : "  To - " + ageTo) + "\n" +
                    getString(R.string.created_dttm) + ": " + (StringUtil.isEmpty(createFrom) ? "" : "From - " + createFrom) + (StringUtil.isEmpty(createTo) ? "" : "  To - " + createTo)
            );
            // ScrollingMovementMethod lets the TextView scroll when the conditions run past its
            // height.
            tvShowCondition.setMovementMethod(new ScrollingMovementMethod());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both values are parsed as yyyyMMdd. The result is true only when from is strictly earlier
     * than to, so equal dates, an empty value or an unparsable value all give false.
     */
    public boolean validateFromTo(String from, String to) {
        boolean valid = false;
        if (!StringUtil.isEmpty(from) && !StringUtil.isEmpty(to)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                valid = simpleDateFormat.parse(from).before(simpleDateFormat.parse(to));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return valid;
    }

    public boolean validateAge(String ageFrom, String ageTo) {
        // Both strings must be decimal integers, because parseInt throws NumberFormatException
        // otherwise and nothing here catches it.
        int agef = Integer.parseInt(ageFrom);
        int aget = Integer.parseInt(ageTo);
        return validateAge(agef, aget);
    }

    public boolean validateAge(int ageFrom, int ageTo) {
        // Strict comparison: 20 and 30 give true, 30 and 30 give false.
        return ageFrom < ageTo;
    }

    /*
     * Method to printTextViewButton
     */
    public String printTextView(JSONArray valOption, int resId) throws JSONException {
        // For the form-type check view each entry is followed by a newline, including the last
        // one. For any other view entries are separated by a comma and two spaces, so ["a", "b"]
        // gives "a,  b". A null array gives "".
        String textResult = "";
        if (valOption != null) {
            if (resId == R.id.check_statistics_condtion_form) {
                for (int index = 0; index < valOption.length(); index++) {
                    textResult += valOption.getString(index) + "\n";
                }
            } else {
                for (int index = 0; index < valOption.length(); index++) {
                    textResult += valOption.getString(index);
                    if (index != valOption.length() - 1) {
                        textResult += ",  ";
                    }
                }
            }
        }
        return textResult;
    }

    /**
     * Existing condition data is kept; only missing entries (or all, when predefined is selected) are reset
     */
    public void setConditionJSON() {
        // Objects that are still null are created first, so the has checks below always see a real
        // xJsonObject.
        if (xJsonObject == null) {
            xJsonObject = new JSONObject();
        }
        if (dataSet == null) {
            dataSet = new JSONObject();
        }
        // Each list is recreated when its key is missing or when preDefinedSelected is true, and
        // the new empty array is put into both the field and xJsonObject so the two stay the same
        // instance.
        if (!getxJsonObject().has(StatisticsActivity.FORM_TYPE) || isPreDefinedSelected()) {
            conditionJsonArrayFormType = new JSONArray();
            setXJsonObject(StatisticsActivity.FORM_TYPE, conditionJsonArrayFormType);
        }

        if (!getxJsonObject().has(StatisticsActivity.FORM_TYPE_DISPLAY) || isPreDefinedSelected()) {
            conditionJsonArrayFormTypeDisplay = new JSONArray();
            setXJsonObject(StatisticsActivity.FORM_TYPE_DISPLAY, conditionJsonArrayFormTypeDisplay);
        }

        if (!getxJsonObject().has(StatisticsActivity.GROUPS) || isPreDefinedSelected()) {
            conditionJsonArrayGroup = new JSONArray();
            setXJsonObject(StatisticsActivity.GROUPS, conditionJsonArrayGroup);
        }

        if (!getxJsonObject().has(StatisticsActivity.GROUPS_DISPLAY) || isPreDefinedSelected()) {
            conditionJsonArrayGroupDisplay = new JSONArray();
            setXJsonObject(StatisticsActivity.GROUPS_DISPLAY, conditionJsonArrayGroupDisplay);
        }

        // A new ArrayList replaces the sex condition under the same rule; an existing SEX entry is
        // otherwise left alone.
        if (!getxJsonObject().has(StatisticsActivity.SEX) || isPreDefinedSelected()) {
            conditionArrayListSex = new ArrayList<>();
            setXListObject(StatisticsActivity.SEX, conditionArrayListSex);
        }

    }
}
