/*
 * Sends a form-encoded HTTP POST on a background thread and reports to a listener on the main
 * thread: onStarted before the request, then exactly one of onCompleted or onFailed with a string.
 * The body and the success flag are set in doInBackground and read in onPostExecute. A failure
 * string is either the server's body for a non-2xx status or an exception message.
 */
package com.garrivio.android.framework.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpPostAsync extends AsyncTask< Void, Integer, Boolean >
{
	// POST variables
	private HttpClient				httpClient;
	
	private HttpPost				httpPost;
	
	private HttpResponse			httpResponse;
	
	private ArrayList< NameValuePair >	parameters;
	
	private String						response;
	
	// Listener variables
	private HttpPostAsyncListener	listener;
	
	public HttpPostAsync( final String url, final ArrayList< NameValuePair > parameters, final HttpPostAsyncListener listener )
	{
		this.parameters = parameters;
		this.listener = listener;
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost( url );
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		listener.onStarted();
	}
	
	/**
	 * Only a 2xx status is a success; with any other, the body goes to onFailed.
	 */
	@Override
	protected Boolean doInBackground( final Void ... params )
	{
		boolean res = false;
		
		// The connection shutdown in the finally block runs after success and after every error,
		// so the client is released once per run.
		try
		{
			// Add Params
			httpPost.setEntity( new UrlEncodedFormEntity( parameters, "UTF-8" ) );
			
			// POST
			httpResponse = httpClient.execute( httpPost );
			
			// Retrieve data as string format
			response = EntityUtils.toString( httpResponse.getEntity(), "UTF-8" );
			
			// Integer division keeps the hundreds digit: 204 / 100 = 2 succeeds, while 302 / 100 =
			// 3 fails but keeps the body in response for onFailed.
			res = ( httpResponse.getStatusLine().getStatusCode() / 100 == 2 );
		}
		catch ( final UnsupportedEncodingException uee )
		{
			uee.printStackTrace();
			// On an exception the message replaces any body, so onFailed receives the error text
			// instead, which may be null.
			response = uee.getMessage();
		}
		catch ( final ClientProtocolException cpe )
		{
			cpe.printStackTrace();
			response = cpe.getMessage();
		}
		catch ( final IOException ioe )
		{
			ioe.printStackTrace();
			response = ioe.getMessage();
		}
		finally
		{
			// Release the client's connections
			httpClient.getConnectionManager().shutdown();
		}
		
		return ( res );
	}
	
	@Override
	protected void onPostExecute( final Boolean isSuccessful )
	{
		super.onPostExecute( isSuccessful );
		
		if ( isSuccessful )
		{
			listener.onCompleted( response );
		}
		else
		{
			listener.onFailed( response );
		}
	}
	
	// Interface of listener
	public interface HttpPostAsyncListener
	{
		public void onStarted();
		
		public void onCompleted( String response );
		
		public void onFailed( String response );
	}
}
