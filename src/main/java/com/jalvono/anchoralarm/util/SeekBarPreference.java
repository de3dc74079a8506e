/*
 * Stores an integer preference that is edited through a SeekBar placed under the usual title and
 * summary row. The bound max is read once from the XML attributes, and value starts from the
 * persisted int or the XML default; every assignment to value goes through clamp. onCreateView
 * builds the row. onBindView runs each time the row is shown: it finds the bar and syncs it to
 * value, so the field, not the bar, holds the current value. A change is committed only when a
 * drag ends.
 */
package com.jalvono.anchoralarm.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * An int preference edited with a seek bar shown under the title and summary. The range is 0 to
 * android:max (100 when not given); values outside it are clamped. The value is saved when the
 * user lets go of the bar and the change listener accepts it.
 */
public class SeekBarPreference extends Preference {
    /**
     * Upper bound for both the bar and clamp, and never negative: a negative android:max becomes
     * 0, which leaves 0 as the only possible value.
     */
    private final int max;
    /**
     * Stays 0 until onSetInitialValue runs; after that every assignment keeps it in 0..max.
     */
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android.R.attr.max is asked for, so its value sits at index 0 of the TypedArray.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        try {
            max = Math.max(0, a.getInt(0, 100));
        } finally {
            // Recycling in finally hands the TypedArray back even if reading it throws; a is not
            // used after this.
            a.recycle();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, with 0 when it is missing. The framework passes
        // the result to onSetInitialValue.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // value is still 0 at this point, so getPersistedInt falls back to 0 when nothing is
            // stored. The stored number is clamped in memory but not written back.
            value = clamp(getPersistedInt(value));
        } else {
            // A default that is not an Integer keeps the current value, which is 0 here. setValue
            // then clamps and persists it, so a default of 150 with max 100 stores 100.
            int initial = defaultValue instanceof Integer ? (Integer) defaultValue : value;
            setValue(initial);
        }
    }

    /**
     * Wraps the standard title/summary row in a vertical layout with a SeekBar below it.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        // super builds the standard title and summary row; its left and right padding is reused
        // below for the bar's margins.
        View row = super.onCreateView(parent);
        Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 8 dp to pixels for the gap under the bar, e.g. 16 px on an xhdpi screen with
        // density 2.
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        // The side margins equal the row's padding, so the bar lines up with the title text.
        params.setMargins(row.getPaddingLeft(), 0, row.getPaddingRight(), bottom);
        layout.addView(seekBar, params);
        return layout;
    }

    /**
     * Binds title and summary through super, then the seek bar's range, progress and listener.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = findSeekBar(view);
        if (seekBar == null) {
            return;
        }
        // Removes the listener from the previous binding before setProgress, so the bar's own
        // update cannot reach a stale listener.
        seekBar.setOnSeekBarChangeListener(null);
        // setMax comes before setProgress, so a value up to max is not cut short by the bar's
        // earlier maximum.
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The value is only taken over when tracking stops.
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the position where the drag ends counts. A drag that returns to the current
                // value saves nothing and calls no listener.
                int newValue = bar.getProgress();
                if (newValue == value) {
                    return;
                }
                // The preference's change listener can veto the new value. On true, the value is
                // stored, persisted and the row refreshed. On false, the bar snaps back so it does
                // not show a refused value.
                if (callChangeListener(newValue)) {
                    value = clamp(newValue);
                    persistInt(value);
                    notifyChanged();
                } else {
                    bar.setProgress(value);
                }
            }
        });
    }

    /** The current value. */
    public int getValue() {
        return value;
    }

    /**
     * Sets the value, clamped to 0..max, persists it and refreshes the row. The change listener
     * is not called.
     */
    public void setValue(int value) {
        // Out-of-range input is clamped rather than rejected, e.g. setValue(-5) stores 0.
        this.value = clamp(value);
        persistInt(this.value);
        // notifyChanged makes the row rebind, and that bind moves the bar to the new value.
        notifyChanged();
    }

    private int clamp(int v) {
        // With max 100, clamp turns 250 into 100 and -3 into 0.
        return Math.max(0, Math.min(max, v));
    }

    /**
     * Finds the first SeekBar in the view tree.
     */
    private static SeekBar findSeekBar(View view) {
        // Searches depth-first through the children in order and returns the first bar it finds;
        // onCreateView adds exactly one, after the title row. The result is null for a view not
        // built by onCreateView, and onBindView then leaves the bar out.
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
