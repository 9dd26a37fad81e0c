/*
 * Checkbox preference whose title can wrap onto several lines. After the support library binds the
 * row, it finds the standard title view and turns off single-line mode.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference with multi-line title
 */

public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Each constructor passes straight through to CheckBoxPreference, so inflation from XML, with
     * or without a style, works as it does for the base class.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // The title is found by the platform id android.R.id.title. A layout without that view is
        // left unchanged.
        TextView title = (TextView) viewHolder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
