/*
 * Checks that text set on the comment layout's TouchToEditText gets one URLSpan per hashtag and
 * per web address. It also checks that clicking the hashtag span starts an activity that the
 * package manager resolves to CatchURI. The layout is inflated into a throwaway FrameLayout inside
 * a bare Activity. The spans are read from the inner text view, and the started intent is taken
 * from the activity's shadow.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.FrameLayout;

import com.lorrebex.widget.TouchToEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A note's hashtags shown as links: each tag links to the tag view, and following the
 * link goes to the app's own link handler as the manifest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class TagLinkTest {

	@Test
	public void hashtagInANoteLinksToItsTagView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		activity.getLayoutInflater().inflate(R.layout.comment, parent, true);
		TouchToEditText text = (TouchToEditText) parent.findViewById(R.id.comment_text);
		// The text holds one hashtag and one web address, so two spans are expected; the comma
		// right after Milk must end the tag.
		text.setText("Buy #Milk, see www.example.com today");

		Spanned shown = (Spanned) text.getTextView().getText();
		URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
		assertEquals(2, links.length);
		// Span order is not relied on: whichever URL starts with the catch scheme is the tag, and
		// the other span is the web link.
		URLSpan tag = links[0].getURL().startsWith("catch:") ? links[0] : links[1];
		assertEquals("catch://notes/tags?name=Milk", tag.getURL());
		// The span covers the hash too, while the URL carries only the name after it.
		assertEquals("#Milk", shown.subSequence(shown.getSpanStart(tag), shown.getSpanEnd(tag)).toString());

		tag.onClick(text.getTextView());
		// The shadow records the intent started by onClick instead of launching it, so it can be
		// resolved against the manifest.
		Intent followed = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.obnonor.notes.CatchURI", activity.getPackageManager()
				.resolveActivity(followed, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
	}
}
