package com.obnonor.notes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebViewClient subclass that handles URL loading in a custom way **/
class WebViewNavigationClient extends WebViewClient {
    final Web web;

    WebViewNavigationClient(Web webInstance) {
        web = webInstance;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            // Either scheme ends the web flow: the URI is handed to CatchURI as ACTION_VIEW, for a
            // result so that CatchURI can tell the app's own login from a link opened elsewhere,
            // and the activity finishes with RESULT_OK.
            if ("threebananalogin".equals(uri.getScheme()) || "snaptic".equals(uri.getScheme())) {
                // close the web view and notify the caller
                web.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri, web, CatchURI.class), 0);
                web.setResult(Activity.RESULT_OK);
                web.finish();
                // Returning true stops the WebView from trying to load the custom scheme itself.
                return true;
            }
        }
        // Null URLs and every other scheme get the default handling.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors are only logged; the WebView keeps whatever it shows.
        Log.e(web.getString(R.string.app_name), "webview received error " + errorCode + " (" + description + ") for URL: "
                + failingUrl);
    }
}
