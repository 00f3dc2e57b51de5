/*
 * Writes single SharedPreferences entries through one shared commit helper. Each put or remove
 * method returns false without writing when prefs or name is null. Otherwise it opens an editor,
 * stages one change and returns the result of commitEditor.
 */
package com.obnonor.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class PreferenceUtils
{
    @TargetApi(9)
    public static boolean commitEditor(SharedPreferences.Editor editor)
    {
        // A null editor returns false.
        boolean answer = false;
        if(null != editor)
        {
            // From API 9, apply updates memory at once and writes to disk in the background
            // without reporting failure, so true here only means that the write was queued.
            if(Build.VERSION.SDK_INT >= 9)
            {
                editor.apply();
                answer = true;
            }
            else
            {
                // Before API 9, commit writes synchronously and its success flag is returned as
                // is.
                answer = editor.commit();
            }
        }
        return answer;
    }

    public static boolean removePreference(SharedPreferences prefs, String name)
    {
        boolean answer = false;
        if(null != prefs && null != name)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(name);
            answer = PreferenceUtils.commitEditor(editor);
        }
        return answer;
    }

    public static boolean putBooleanPreference(SharedPreferences prefs, String name, boolean value)
    {
        boolean answer = false;
        if(null != prefs && null != name)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(name, value);
            answer = PreferenceUtils.commitEditor(editor);
        }
        return answer;
    }

    public static boolean putIntPreference(SharedPreferences prefs, String name, int value)
    {
        boolean answer = false;
        if(null != prefs && null != name)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(name, value);
            answer = PreferenceUtils.commitEditor(editor);
        }
        return answer;
    }

    public static boolean putLongPreference(SharedPreferences prefs, String name, long value)
    {
        boolean answer = false;
        if(null != prefs && null != name)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(name, value);
            answer = PreferenceUtils.commitEditor(editor);
        }
        return answer;
    }

    public static boolean putStringPreference(SharedPreferences prefs, String name, String value)
    {
        boolean answer = false;
        if(null != prefs && null != name)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // A null value is passed through; for SharedPreferences, putString with null has the
            // same effect as removing the key.
            editor.putString(name, value);
            answer = PreferenceUtils.commitEditor(editor);
        }
        return answer;
    }
}
