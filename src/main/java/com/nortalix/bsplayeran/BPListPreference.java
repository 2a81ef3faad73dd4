/*
 * A list preference whose selected entry value is stored as an int. Entry values must therefore be
 * numeric strings.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class BPListPreference extends ListPreference
{
    public BPListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BPListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BPListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value)
    {
        // A null selection saves nothing and reports failure.
        if (value == null)
            return false;
        int n = Integer.valueOf(value);
        return persistInt(n);
    }

    @Override
    protected String getPersistedString(String p)
    {
        int n = 0;
        // The stored int is read only when the key exists. Otherwise the default string is
        // returned unchanged, so that default never has to parse as a number.
        if (getSharedPreferences().contains(getKey()) == true)
            return String.valueOf(getPersistedInt(n));
        return p;
    }
}
