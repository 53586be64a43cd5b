/*
 * Watches an EditText holding a date and keeps its text in yyyy-MM-dd form. Dots and slashes
 * become dashes, and eight plain digits get dashes inserted. Any other non-empty text, including a
 * date still being typed, gets an error message on the field.
 */
package kr.galsavo.m_teresa.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kr.galsavo.m_teresa.R;

public class DateWatcher implements TextWatcher {
    Context mContext;
    EditText mEditText;

    public DateWatcher(Context context, EditText editText) {
        mContext = context;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String originDate = s.toString();
        String regex = DateUtil.determineDateFormat(originDate);
        if (originDate.length() > 0) {
            if (!StringUtil.isEmpty(regex)) {
                if (regex.equals("yyyy-MM-dd")) {
                    if (originDate.contains(".") || originDate.contains("/")) {
                        originDate = originDate.replaceAll("(\\.|\\/)", "-");
                        // Editing s here runs this watcher again on the new text, which now
                        // matches yyyy-MM-dd with dashes only, so the next pass changes nothing.
                        s.replace(0, s.length(), originDate);
                    }
                    mEditText.setError(null);
                } else if (regex.equals("yyyyMMdd")) {
                    // Each insert also runs this watcher again; after the second one, "20180101"
                    // reads "2018-01-01", and that pass clears the error.
                    s.insert(4, "-");
                    s.insert(7, "-");
                }
            } else {
                mEditText.setError("'" + originDate + "' " + mContext.getString(R.string.msg_date_invalid));
            }
        }
    }
}
