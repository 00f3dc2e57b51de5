package com.obnonor.notes;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * In-app browser for the server's account pages: it loads the intent's URI in a WebView (title from
 * the "Web.Title" extra) and shows the loading progress in the action bar. The navigation client
 * ends the screen on the app's own login redirects.
 */
public class Web extends SherlockActivity {

	/** Extra: the title shown in the action bar. */
	public static final String EXTRA_TITLE = "Web.Title";

	/** Loading progress of the page, 0 to 100; set by WebHandler. */
	int progress = 100;

	/** Receives the WebView's progress (WebProgressClient). */
	Handler handler;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.web);

		handler = new WebHandler(this);

		if (getIntent().hasExtra(EXTRA_TITLE)) {
			setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		}
		getSupportActionBar().setHomeButtonEnabled(true);

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebProgressClient(this));
		webView.setWebViewClient(new WebViewNavigationClient(this));

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else if (getIntent().getData() != null) {
			webView.loadUrl(getIntent().getData().toString());
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(0);
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setSupportProgressBarIndeterminateVisibility(progress < 100);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
