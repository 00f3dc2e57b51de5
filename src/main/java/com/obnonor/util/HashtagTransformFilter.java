package com.obnonor.util;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * <p>A hashtag transform filter for {@link Linkify} that, when encountering the hashtag {@code #Test},
 * uses {@code Test} (group 2 of the {@link java.util.regex.Matcher#group(int) match}) instead of the
 * matched text. This strips the leading '#' or '\uFF03' symbol.</p>
 * <p>For more information about the purpose of the {@link Linkify.TransformFilter}, see {@link Linkify}.</p>
 */
final class HashtagTransformFilter implements Linkify.TransformFilter {

    /**
     * The matched url text is ignored. The link value is always group 2, so it never contains
     * either hashtag symbol.
     */
    @Override
    public final String transformUrl(final Matcher match, String url) {
        return match.group(2);
    }
}
