package com.obnonor.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.obnonor.notes.R;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Provides static methods for loading and applying fonts based on the current
 * default Locale.
 */
public class FontLoader
{
    /**
     * An array of Locale languages that we provide a custom typeface for.
     */
    public static final String[] SUPPORTED_LANGUAGES = new String[] { "de", "en", "es", "fr" };
    /**
     * Every access is inside synchronized(typefaceCache), so the check and the create cannot
     * interleave, and a path is loaded at most once.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    /**
     * Loads a {@link Typeface} based on the filename of a font asset, returning a cached reference
     * if possible to avoid duplication.
     * @param context the context instance
     * @param assetPath the font asset name (ex: helvetica_normal.ttf)
     * @return a {@link Typeface} or null if an error occurred
     */
    public static Typeface loadTypeface(Context context, String assetPath)
    {
        Typeface answer = null;
        if (context != null && assetPath != null)
        {
            synchronized (typefaceCache)
            {
                if (!typefaceCache.containsKey(assetPath))
                {
                    try
                    {
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                        typefaceCache.put(assetPath, typeface);
                    }
                    catch (Exception e)
                    {
                        // The app name serves as the log tag.
                        String generic = context.getString(R.string.app_name);
                        Log.e(generic, "unable to load typeface '" + assetPath + "':", e);
                        // Returns null. Failures are not cached, so each later call for the same
                        // path tries and logs again.
                        return answer;
                    }
                }
                answer = typefaceCache.get(assetPath);
            }
        }
        return answer;
    }

    /**
     * Applies a localized font to a {@link TextView} if the default locale's language is any one of
     * the specified languages.
     * @param textView the TextView to modify - if null, no action is taken
     * @param assetPath the font asset name (ex: helvetica_normal.ttf) - if null, no action is taken
     * @param languages a list of language tags (ex: {@link Locale#getLanguage Locale.getLanguage}) - if null, no action is taken
     */
    public static void applyLocalizedFont(TextView textView, String assetPath, String[] languages)
    {
        if (textView != null && assetPath != null && languages != null)
        {
            // Compared ignoring case. If the font fails to load, the view keeps its current
            // typeface.
            String language = Locale.getDefault().getLanguage();

            boolean foundLanguage = false;
            for (String lang : languages)
            {
                if (lang.equalsIgnoreCase(language))
                {
                    foundLanguage = true;
                    break;
                }
            }

            if (foundLanguage)
            {
                Typeface typeface = loadTypeface(textView.getContext(), assetPath);
                if (typeface != null)
                {
                    textView.setTypeface(typeface);
                }
            }
        }
    }
}
