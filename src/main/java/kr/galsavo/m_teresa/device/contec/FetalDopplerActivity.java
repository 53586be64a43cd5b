/*
 * Sets up a title-less screen from activity_fetal_doppler and gives its layout_fetal_doppler
 * container, with the data type "fetal_doppler", to ContecActivity.setConditions.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class FetalDopplerActivity extends ContecActivity {
    private static final String DATA_TYPE = "fetal_doppler";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept before setContentView, since Android rejects feature requests once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fetal_doppler);

        mLinearLayout = findViewById(R.id.layout_fetal_doppler);

        setConditions(mLinearLayout, DATA_TYPE);
    }
}
