package com.obnonor.util;

import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides static utilities for interacting with hashtag entities in text.
 * 
 * <p>Hashtags have the leading '#' or '\uFF03' symbol, followed by a run of
 * characters in the Unicode {@code L} or {@code Nd} categories or '_' that contains
 * at least one {@code L} character, or followed by at least two characters of the
 * {@code Nd} category.
 */
public class Hashtags {
    
    /**
     * A regular expression that identifies hashtags. The tag value, without the leading
     * symbol, is in group 2 of a {@link java.util.regex.Matcher}.
     */
    public static final Pattern HASHTAG_PATTERN = Pattern.compile(
            "(?<![\\p{L}\\p{Nd}_/])"
            + "(#|\\uFF03)([\\p{L}\\p{Nd}_]*[\\p{L}][\\p{L}\\p{Nd}_]*|"
            + "[\\p{Nd}]{2,})");
    
    /**
     * A filter for {@link Linkify} that replaces a matched hashtag with its value
     * (group 2 of the match).
     */
    public static final Linkify.TransformFilter HASHTAG_FILTER = new HashtagTransformFilter();
    
    /**
     * Determines if a character sequence is solely a hashtag (no leading, trailing or internal whitespace,
     * nor any non-hashtag symbols).
     * @param charSequence the character sequence to inspect
     * @return true if the sequence matches the {@link Hashtags#HASHTAG_PATTERN}, false otherwise
     */
    public static boolean isHashtag(CharSequence charSequence) {
        // matches() needs the whole sequence to be one tag, so "#tag " and "a#tag" both give
        // false.
        if(charSequence != null) {
            return HASHTAG_PATTERN.matcher(charSequence).matches();
        }
        return false;
    }
    
    /**
     * Extracts any hashtag values embedded in a character sequence using the hashtag pattern.
     * Tags are returned as lowercase values using the default locale.
     * @param charSequence the character sequence that may contain hashtags
     * @param includeLeadingOctothorpe if {@code true}, prepends any returned tags with {@code #}
     * @return a collection of hashtag values
     */
    public static List<String> extractHashtags(CharSequence charSequence, boolean includeLeadingOctothorpe) {
        // A null or tagless sequence gives an empty list, never null.
        List<String> tags = new ArrayList<String>();
        if(charSequence != null) {
            // A tag cannot follow a letter, digit, '_' or '/', so "x/#tag" yields nothing. "#2013"
            // counts, but "#1" and "#_" do not.
            Matcher matcher = HASHTAG_PATTERN.matcher(charSequence);
            while(matcher.find()) {
                if(includeLeadingOctothorpe) {
                    // Lowercasing uses the default locale, so results can differ between locales.
                    // Duplicates such as "#Tag" and "#tag" are both kept.
                    tags.add('#' + matcher.group(2).toLowerCase(Locale.getDefault()));
                }
                else {
                    tags.add(matcher.group(2).toLowerCase(Locale.getDefault()));
                }
            }
        }
        return tags;
    }
}
