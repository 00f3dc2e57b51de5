package com.obnonor.notes.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Which files a free account may attach: the account's allowed extensions match
 * with or without their dot and in any case, and its allowed content types such as "video/*" admit
 * every type of that kind; office documents stay out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachableTypesTest {

	@Test
	public void listedExtensionsMatchInAnyCase() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(FileCapture.isAttachable(app, null, "JPG"));
		assertTrue(FileCapture.isAttachable(app, "text/plain", "txt"));
		assertFalse(FileCapture.isAttachable(app, "application/msword", "doc"));
		assertFalse(FileCapture.isAttachable(app, null, null));
	}

	@Test
	public void allowedKindsAdmitEveryTypeOfTheirKind() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(FileCapture.isAttachable(app, "video/quicktime", "mov"));
		assertTrue(FileCapture.isAttachable(app, "audio/ogg", "oga"));
		assertTrue(FileCapture.isAttachable(app, "application/ogg", null));
		assertFalse(FileCapture.isAttachable(app, "application/videos", "vid"));
	}
}
