/*
 * Inflates activity_ecg__pm10 without a title bar and passes its layout_ecg container, with the
 * data type "ecg", to ContecActivity.setConditions.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class ECG_PM10Activity extends ContecActivity {
    private static final String DATA_TYPE = "ecg";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay ahead of setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecg__pm10);

        mLinearLayout = findViewById(R.id.layout_ecg);

        setConditions(mLinearLayout, DATA_TYPE);
    }
}
