package com.obnonor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Hashtags and tags: which words of a note become its tags (the provider's tag rows), which text
 * the tag picker filters on, and the tag list a tag search asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagsTest {

	@Test
	public void noteTextGivesItsTagsLowercasedAndSkipsLinksAndSingleDigits() {
		assertEquals(Arrays.asList("milk", "eggs_2", "2013", "café"),
				Hashtags.extractHashtags("Buy #Milk and #eggs_2,\n#2013 see x.com/#top a#b #1 #Café", false));
		assertEquals(Arrays.asList("#work"), Hashtags.extractHashtags("\uFF03Work", true));
	}

	@Test
	public void tagPickerFiltersOnlyWhileTheWordBeforeTheCursorIsOneTag() {
		assertTrue(Hashtags.isHashtag("#gro"));
		assertFalse(Hashtags.isHashtag("#gro cery"));
		assertFalse(Hashtags.isHashtag("#"));
		assertFalse(Hashtags.isHashtag("#1"));
	}

	@Test
	public void tagSearchListsEachTagQuotedAndLowercased() {
		assertEquals("\"work\",\"home\"", TagUtil.getTagListFromSearch("#Work #home"));
		assertEquals("", TagUtil.getTagListFromSearch("no tags"));
		assertTrue(TagUtil.isSingleTag("#work"));
		assertFalse(TagUtil.isSingleTag("#work later"));
		assertEquals("work, home", TagUtil.getTagsDecorated("#work\n#home mail@x.com"));
	}
}
