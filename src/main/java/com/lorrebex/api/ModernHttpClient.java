/*
 * Supplies the client for API 8 and later: an AndroidHttpClient delegate with the given user
 * agent, set to follow redirects, use HTTP/1.1 with UTF-8 content and time out after 20 seconds,
 * and closed through close.
 */
package com.lorrebex.api;

import android.annotation.TargetApi;
import android.content.Context;
import com.google.zxing.client.android.AndroidHttpClient;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@TargetApi(8)
class ModernHttpClient extends AuthenticatedHttpClient
{
    public ModernHttpClient(String userAgent, Context context)
    {
        delegate = AndroidHttpClient.newInstance(userAgent, context);

        HttpParams params = delegate.getParams();

		// params is the delegate's own parameter object, so these settings apply to every request
		// it sends.
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		// Both values are milliseconds: 20000 ms gives 20 seconds to connect and 20 seconds of
		// silence allowed on a read.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
    }

    /**
     * Closes the AndroidHttpClient delegate. Callers release it through close.
     */
    @Override
    public void close()
    {
        ((AndroidHttpClient)delegate).close();
    }
}
