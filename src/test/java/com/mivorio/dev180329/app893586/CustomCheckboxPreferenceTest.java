/*
 * Checks that binding a CustomCheckboxPreference lifts the one-line limit of its title view. It
 * builds a bare row holding only a single-line TextView with the standard title id, binds the
 * preference to it through a test view holder, and reads back the title's maximum line count.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleIsNotCutToOneLine() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // A single line sets the maximum to 1, so the assertion can only pass if binding changed
        // it.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // The row stands in for the inflated layout; the preference finds the title by
        // android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Integer.MAX_VALUE means the title may wrap over any number of lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
