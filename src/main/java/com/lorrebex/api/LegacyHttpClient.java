/*
 * Builds the Apache DefaultHttpClient that AuthenticatedHttpClient delegates to, with redirects
 * followed, HTTP/1.1, a UTF-8 content charset, the given User-Agent and 20-second timeouts; close
 * shuts down its connections.
 */
package com.lorrebex.api;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The http client below Froyo: a plain DefaultHttpClient with the same settings as
 * ModernHttpClient.
 */
class LegacyHttpClient extends AuthenticatedHttpClient
{
    public LegacyHttpClient(String userAgent)
    {
        HttpParams params = new BasicHttpParams();

        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, userAgent);

        // Both waits are in milliseconds; a connect or read that stalls past 20 seconds throws an
        // IOException, which ApiClient.execute logs and turns into a null response.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);

        delegate = new DefaultHttpClient(params);
    }

    @Override
    public void close()
    {
        // Once shut down the client cannot run requests again; ApiClient.close drops its reference
        // so a new one is made on next use.
        delegate.getConnectionManager().shutdown();
    }
}
