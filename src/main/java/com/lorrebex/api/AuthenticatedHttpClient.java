/*
 * Wraps a delegate HttpClient and, before forwarding a request, appends a URL-encoded access_token
 * query parameter once a token has been set. create picks LegacyHttpClient below API level 8
 * (Froyo) and ModernHttpClient otherwise. getParams, getConnectionManager and every execute
 * overload forward to delegate. setAccessToken has to be called before execute for the parameter
 * to be added; until then accessToken is null and requests pass through unchanged.
 */
package com.lorrebex.api;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public abstract class AuthenticatedHttpClient implements HttpClient
{
    /**
     * Null until a subclass assigns it; getParams, getConnectionManager and each execute overload
     * dereference it.
     */
    protected HttpClient delegate;
    /**
     * Holds the finished query pair "access_token=<encoded>", not the raw token, so
     * appendAccessToken can concatenate it directly; null means nothing is appended.
     */
    protected String accessToken;

    public static AuthenticatedHttpClient create(String userAgent, Context context)
    {
        AuthenticatedHttpClient client;

        // ModernHttpClient is marked for API 8, so devices below Froyo get LegacyHttpClient.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            client = new LegacyHttpClient(userAgent);
        }
        else client = new ModernHttpClient(userAgent, context);

        return client;
    }

    /**
     * Does nothing here; ModernHttpClient overrides it to close its delegate.
     */
    public void close() { }

    public void setAccessToken(String accessToken)
    {
        String str;

        try
        {
            // Encoding keeps reserved characters in the token from splitting the query: "a b&c"
            // becomes "a+b%26c".
            str = URLEncoder.encode(accessToken, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            throw new AssertionError(ex);
        }

        this.accessToken = "access_token=" + str;
    }

    private void appendAccessToken(HttpUriRequest req)
    {
        if (accessToken != null)
        {
            String query = req.getURI().getQuery();

            if (query == null || query.length() == 0)
            {
                ((HttpRequestBase)req).setURI(URI.create(req.getURI() + "?" + accessToken));
            }
            else
            {
                ((HttpRequestBase)req).setURI(URI.create(req.getURI() + "&" + accessToken));
            }
        }
    }

	@Override
	public HttpParams getParams()
	{
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager()
	{
		return delegate.getConnectionManager();
	}

    @Override
	public HttpResponse execute(HttpUriRequest request) throws IOException
    {
        appendAccessToken(request);
        return delegate.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException
    {
        appendAccessToken(request);
        return delegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException
    {
        // The HttpHost overloads cast to HttpUriRequest so the token can go into the request URI;
        // target is forwarded unchanged.
        appendAccessToken((HttpUriRequest)request);
        return delegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException
    {
        appendAccessToken((HttpUriRequest)request);
        return delegate.execute(target, request, context);
	}

	@Override
	public Object execute(HttpUriRequest request, ResponseHandler responseHandler) throws IOException
    {
        appendAccessToken(request);
        return delegate.execute(request, responseHandler);
	}

	@Override
	public Object execute(HttpUriRequest request, ResponseHandler responseHandler,
			HttpContext context) throws IOException
    {
        appendAccessToken(request);
        return delegate.execute(request, responseHandler, context);
	}

	@Override
	public Object execute(HttpHost target, HttpRequest request, ResponseHandler responseHandler) throws IOException
    {
        appendAccessToken((HttpUriRequest)request);
        return delegate.execute(target, request, responseHandler);
	}

	@Override
	public Object execute(HttpHost target, HttpRequest request, ResponseHandler responseHandler,
			HttpContext context) throws IOException
    {
        appendAccessToken((HttpUriRequest)request);
        return delegate.execute(target, request, responseHandler, context);
	}
}
