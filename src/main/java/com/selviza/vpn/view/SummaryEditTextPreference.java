/*
 * An EditTextPreference whose summary shows the stored text itself. When the text is empty or
 * null, it falls back to the summary it had at construction. setText stores the value and then
 * passes it to setSummary, so the summary follows each newly stored text.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import com.selviza.vpn.R;

public class SummaryEditTextPreference extends EditTextPreference
{

    private CharSequence defaultSummary
    = getSummary();

    public SummaryEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
        defaultSummary = getSummary();
    }

    public SummaryEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // For example, setText("abc") shows "abc", while setText("") brings back the original
        // summary.
        CharSequence newSummary = summary;
        if (summary == null || summary.toString().isEmpty())
        {
            // Revert default summary
            newSummary = defaultSummary;
        }
        super.setSummary(newSummary);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
