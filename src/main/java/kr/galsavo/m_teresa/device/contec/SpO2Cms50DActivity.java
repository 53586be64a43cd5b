/*
 * SpO2 screen for the CMS50D layout that passes its root layout and the "spo2" data type to the
 * shared ContecActivity setup.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class SpO2Cms50DActivity extends ContecActivity {
    /**
     * Same value as SpO2Cms50EActivity; only the layout resource differs between the two screens.
     */
    private static final String DATA_TYPE = "spo2";
    private static final String TAG = SpO2Cms50DActivity.class.getName();

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must follow requestWindowFeature, or Android throws.
        setContentView(R.layout.activity_spo2_cms50d);

        mLinearLayout = findViewById(R.id.layout_spo2);

        // Needs mLinearLayout, so it runs after findViewById.
        setConditions(mLinearLayout, DATA_TYPE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
