/*
 * Weight scale screen that drops the title bar, shows its layout, puts the weight scale string in
 * the device name label, and passes the root layout and the "weight_scale" data type to the shared
 * ContecActivity setup.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.galsavo.m_teresa.R;

public class WeightScaleActivity extends ContecActivity {
    private static final String TAG = WeightScaleActivity.class.getName();

    private static final String DATA_TYPE = "weight_scale";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weight_scale);

        mLinearLayout = findViewById(R.id.layout_weight_scale);

        // This screen is the only one here that sets its label in code, and it does so before
        // handing off to setConditions.
        TextView deviceName = (TextView) findViewById(R.id.device_name);
        deviceName.setText(R.string.weight_scale);

        // Runs after the views exist, since it takes the found layout.
        setConditions(mLinearLayout, DATA_TYPE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
