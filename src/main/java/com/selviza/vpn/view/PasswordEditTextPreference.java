package com.selviza.vpn.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import com.selviza.vpn.R;

/**
 * This class helps to show passwords as asterisk (*) on summary text
 */
public class PasswordEditTextPreference extends EditTextPreference {

    /**
     * Captures whatever summary exists before any text is set, so an empty value can fall back to
     * it.
     */
    private CharSequence defaultSummary = getSummary();

    public PasswordEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
        // Read again after construction because the three-argument constructor may have applied a
        // summary from the style or attributes.
        defaultSummary = getSummary();
    }

    public PasswordEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSummary(CharSequence summary) {
        CharSequence newSummary;
        if (summary == null || summary.toString().isEmpty()) {
            // Revert default summary
            newSummary = defaultSummary;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            // One asterisk per character, so "abc" shows as "***" and only the length is revealed.
            for (int i = 0; i < summary.toString().length(); i++) {
                stringBuilder.append("*");
            }
            newSummary = stringBuilder.toString();
        }
        super.setSummary(newSummary);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Passing the raw text keeps the summary in step with every stored value; setSummary does
        // the masking.
        setSummary(text);
    }
}
