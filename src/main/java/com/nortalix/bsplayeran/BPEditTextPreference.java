/*
 * An edit-text preference whose value is stored in shared preferences as an int rather than a
 * string. persistString parses the typed text before saving it. getPersistedString turns the
 * stored int back into text for the editor.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class BPEditTextPreference extends EditTextPreference
{
    @SuppressLint("NewApi")
    public BPEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public BPEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BPEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value)
    {
        // The text must parse as an int, so the key ends up holding an int.
        int n = Integer.valueOf(value);
        return persistInt(n);
    }

    @Override
    protected String getPersistedString(String p)
    {
        // The string default falls back to 0 when it is null or not numeric. For example, "abc"
        // gives 0, and "15" gives 15 when nothing is stored.
        int n = 0;
        if (p != null) {
            try
            {
                n = Integer.parseInt(p);
            }
            catch (NumberFormatException nfe) {}
        }
        return String.valueOf(getPersistedInt(n));
    }
}
