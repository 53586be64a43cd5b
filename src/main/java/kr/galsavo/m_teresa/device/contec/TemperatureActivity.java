/*
 * Temperature measurement screen that drops the title bar, shows its layout and passes the root
 * layout and the "temperature" data type to the shared ContecActivity setup.
 */
package kr.galsavo.m_teresa.device.contec;

import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import kr.galsavo.m_teresa.R;

public class TemperatureActivity extends ContecActivity {
    private static final String DATA_TYPE = "temperature";

    private LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after requestWindowFeature, as Android requires.
        setContentView(R.layout.activity_temperature);

        mLinearLayout = findViewById(R.id.layout_temperature);

        // Called once the layout view has been found.
        setConditions(mLinearLayout, DATA_TYPE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
