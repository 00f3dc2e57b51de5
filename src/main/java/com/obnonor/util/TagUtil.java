/*
 * Finds hashtag-style tags in note text with one shared pattern and returns them as lists, counts,
 * or joined strings. A tag is '#' followed by a run of characters from the pattern's class, and it
 * must start the text or follow spaces or a newline; group 2 holds the tag without the '#'. For
 * example, "buy #milk" yields "milk", while "a#b" yields nothing.
 */
package com.obnonor.util;

import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagUtil {

	
	// matches tags (does NOT match @email addresses)
	public static final Pattern PATTERN_TAG = Pattern.compile("(^| +|\n)#([\\p{L}|\\p{M}||\\p{N}||_]+)");

	/**
	 * Makes Linkify use the bare tag text in group 2 as the link value.
	 */
	public static final Linkify.TransformFilter TRANSFORM_FILTER_TAG = new Linkify.TransformFilter() {
		public final String transformUrl(final Matcher match, String url) {
			return match.group(2);
		}
	};


	/**
	 * Requires the whole text to be one match, so "#milk" and " #milk" are true but "#milk now" is
	 * false; null gives false.
	 */
	public static boolean isSingleTag(CharSequence _text) {
		boolean singleTag = false;
		if (_text == null) {
		} else {
			Matcher tagMatcher = PATTERN_TAG.matcher(_text);
			singleTag = tagMatcher.matches();
		}
		return singleTag;
	}
	
	public static List<CharSequence> getTags(CharSequence _text, boolean _keepHashes) {
		List<CharSequence> tags = new ArrayList<CharSequence>();
		if (_text == null) {
		} else {
			Matcher tagMatcher = PATTERN_TAG.matcher(_text);
			while (tagMatcher.find()) {
				if (_keepHashes) {
					tags.add("#" + tagMatcher.group(2));
				} else {
					tags.add(tagMatcher.group(2));
				}
			}
		}
		return tags;
	}

	public static List<CharSequence> getTagsLowercase(CharSequence _text, boolean _keepHashes) {
		List<CharSequence> tags = new ArrayList<CharSequence>();
		if (_text == null) {
		} else {
			Matcher tagMatcher = PATTERN_TAG.matcher(_text);
			while (tagMatcher.find()) {
				if (_keepHashes) {
					tags.add("#" + tagMatcher.group(2).toLowerCase());
				} else {
					tags.add(tagMatcher.group(2).toLowerCase());
				}
			}
		}
		return tags;
	}
	
	/**
	 * Takes the list's "[a, b]" form and strips the brackets, giving "a, b", or an empty string
	 * when there are no tags.
	 */
	public static CharSequence getTagsDecorated(CharSequence _text) {
		String htmlText = getTags(_text, false).toString();
		return htmlText.substring(1, htmlText.length() - 1);
	}

	/**
	 * Counts the same matches getTags finds; null text gives 0.
	 */
	public static int getTagCount(CharSequence _text) {
		List<CharSequence> tags = new LinkedList<CharSequence>();
		if (_text == null) {
		} else {
			Matcher tagMatcher = PATTERN_TAG.matcher(_text);
			while (tagMatcher.find()) {
				tags.add(tagMatcher.group(2));
			}
		}
		return tags.size();
	}
	
	/**
	 * Builds lowercase quoted tags joined by commas, e.g. "#Milk #eggs" gives "milk","eggs"; the
	 * trailing comma is removed, and no tags give an empty string.
	 */
	public static CharSequence getTagListFromSearch(CharSequence _text) {

		List<CharSequence> tags = getTagsLowercase(_text, false);
		StringBuilder tagList = new StringBuilder();

		if (tags.size() > 0) {
			for (CharSequence tag : tags) {
				tagList.append("\"" + tag + "\",");
			}
			tagList.deleteCharAt(tagList.length() - 1);
		}

		return tagList.toString();
	}

	
}
