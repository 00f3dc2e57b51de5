package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.webkit.WebView;

import com.lorrebex.account.AccountPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Deep links: a tag link from the app opens the search filtered by that tag (and one from
 * elsewhere does nothing), the hidden switch turns on the server option, a space invite link
 * followed while signed out is queued for later, and a login link signs in only at the end of the
 * app's own web login.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tagLinkFromTheAppOpensTheTagSearchOnly() {
		Intent own = view("catch://notes/tags?name=Milk").putExtra(Browser.EXTRA_APPLICATION_ID, app.getPackageName());
		Intent search = shadowOf(Robolectric.buildActivity(CatchURI.class, own).setup().get()).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		assertEquals(List.of("milk"), search.getStringArrayListExtra("com.lorrebex.intent.extra.VIEW_FILTER_TAGS"));

		Intent foreign = view("catch://notes/tags?name=Milk").putExtra(Browser.EXTRA_APPLICATION_ID, "com.example.other");
		assertNull(shadowOf(Robolectric.buildActivity(CatchURI.class, foreign).setup().get()).getNextStartedActivity());
	}

	@Test
	public void hiddenSwitchShowsTheServerOption() {
		Activity handler = Robolectric.buildActivity(CatchURI.class, view("catch://easteregg/showServerOption")).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("preferences_show_server_option", false));
		assertEquals("api.notes.example", prefs.getString(app.getString(R.string.pref_key_server), null));
		assertTrue(handler.isFinishing());
	}

	@Test
	public void inviteLinkWhileSignedOutIsQueuedPastAnUnreadableList() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("pending_stream_invites", "[{\"id\"").commit();
		Robolectric.buildActivity(CatchURI.class, view("catch://streams/invite/42/garden-token")).setup();
		for (int i = 0; i < 100 && !prefs.getString("pending_stream_invites", "").contains("garden-token"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(prefs.getString("pending_stream_invites", "").contains("garden-token"));
	}

	@Test
	public void loginLinkSignsInOnlyFromTheAppsOwnWebLogin() {
		Robolectric.buildActivity(CatchURI.class, view("snaptic://#access_token=foreign")).setup();
		assertEquals("", AccountPrefs.from(app).authToken);

		Web web = Robolectric.buildActivity(Web.class, new Intent(null, Uri.parse("http://localhost/login/google"), app, Web.class)).setup().get();
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// the server's login page redirects to the app's login scheme
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "snaptic://#access_token=mine");
		ActivityController<CatchURI> handler = Robolectric.buildActivity(CatchURI.class, shadowOf(web).getNextStartedActivityForResult().intent);
		shadowOf(handler.get()).setCallingPackage(app.getPackageName());
		handler.setup();
		assertEquals("mine", AccountPrefs.from(app).authToken);
		assertTrue(web.isFinishing());
	}

	/** A VIEW intent for the link, sent to the activity the manifest names for it. */
	private Intent view(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		String handler = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(CatchURI.class.getName(), handler);
		return intent.setClassName(app, handler);
	}
}
