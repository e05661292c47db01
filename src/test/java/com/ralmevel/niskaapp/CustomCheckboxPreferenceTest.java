/*
 * Checks under Robolectric that a CustomCheckboxPreference built from an attribute set puts its
 * title into the view inflated from its own layout and lifts the single-line limit on it, and that
 * binding a holder whose view has no title child goes through without an exception.
 */
package com.ralmevel.niskaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    /**
     * The Robolectric application is the context for the preference, the inflater and the views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Bound in its own layout, the title may wrap; a layout with no title view binds too. */
    @Test
    public void bindsWithTheTitleOnSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "A title long enough to need a second line")
                .build());
        ViewGroup parent = new FrameLayout(context);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(context).inflate(preference.getLayoutResource(), parent, false));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Forced to one line first, so the max-lines check below can only pass if onBindViewHolder
        // itself changes it.
        title.setSingleLine(true);

        preference.onBindViewHolder(holder);
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertFalse(title.getMaxLines() == 1);

        // A bare FrameLayout has no android.R.id.title child; this part passes as long as the bind
        // throws nothing.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
