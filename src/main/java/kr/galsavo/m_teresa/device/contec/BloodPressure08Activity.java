/*
 * Builds a title-less screen from activity_blood_pressure08 and hands its layout_blood_pressure
 * container, with the data type "blood_pressure", to ContecActivity.setConditions, which does the
 * rest.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class BloodPressure08Activity extends ContecActivity {
    private static final String DATA_TYPE = "blood_pressure";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content; Android
        // throws if it comes after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blood_pressure08);

        mLinearLayout = findViewById(R.id.layout_blood_pressure);

        setConditions(mLinearLayout, DATA_TYPE);
    }
}
