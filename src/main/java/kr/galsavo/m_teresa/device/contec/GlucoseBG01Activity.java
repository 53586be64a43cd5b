/*
 * Inflates activity_glucose_bg01 with no title bar and passes its layout_glucose container, with
 * the data type "glucose", to ContecActivity.setConditions.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class GlucoseBG01Activity extends ContecActivity {
    private static final String DATA_TYPE = "glucose";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_glucose_bg01);

        mLinearLayout = findViewById(R.id.layout_glucose);

        setConditions(mLinearLayout, DATA_TYPE);
    }
}
