/*
 * A checkbox preference whose title can wrap onto several lines instead of being cut to one; the
 * four constructors only pass their arguments to the support-library base class.
 */
package com.evvedex;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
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
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so this single-line override wins on every bind, including
        // for recycled views; the null check covers layouts with no android.R.id.title view.
        super.onBindViewHolder(holder);
        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);

        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
