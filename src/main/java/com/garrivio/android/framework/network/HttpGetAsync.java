package com.garrivio.android.framework.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A wrapper class for using with AsyncTask
 * This class performs HttpGet request asynchronously
 * 
 *
 * @see HttpGetAsyncListener
 */
public class HttpGetAsync extends AsyncTask<Void, Integer, Boolean>
{
	/**
	 * Failure codes passed to HttpGetAsyncListener.onFailed. Every failed network call is reported
	 * as FAIL_CONNECTION_TIMEOUT, whatever its cause.
	 */
	public static final int	FAIL_NO_INTERNET_CONNECTION		= 1;
	
	public static final int	FAIL_CONNECTION_TIMEOUT			= 2;
	
	public static final int	FAIL_CACHE_ERROR				= 3;
	
	public static final int	FAIL_PERMISSION_REQUIRED		= 4;
	
	/**
	 * The simple class name serves as both the cache folder name and the SharedPreferences file
	 * name.
	 */
	private static final String	CACHE_FOLDER				= HttpGetAsync.class.getSimpleName();
	
	// Context
	private final Context	mContext;
	
	// URL
	private final String	mURL;
	
	// Cache variables
	private final HttpGetAsyncCacheOption	mCacheOption;
	
	/**
	 * The name is the MD5 hex of the URL, so the same URL always maps to the same cache file and
	 * the same timestamp key.
	 */
	private final File						mFile;
	
	/**
	 * Maps each cache file name to the time, in milliseconds, when it was last stamped.
	 */
	private final SharedPreferences			mSharedPreferences;
	
	// Listener variables
	private final HttpGetAsyncListener		mListener;
	
	// HttpGet variables
	private final HttpClient				mHttpClient;
	
	private final HttpGet					mHttpGet;
	
	/**
	 * Only the body is kept; the response counts as success only with a 2xx status code.
	 */
	private HttpResponse					mHttpResponse;
	
	private String							mResponse;
	
	// Set when the body is an expired cache read while offline
	private boolean							mFromStaleCache;
	
	// Error reason
	private int								mFailReason;
	
	/**
	 * <p>
	 * Constructs an HTTP GET request.
	 * <p>
	 * <b>Note:</b>
	 * <br>• The cache folder is "Android/data/[your application package name]/HttpGetAsync" on external storage, external memory folder creation permission required
	 * • Cache time out, if want to recall request without cache checking then cache time out should be 0
	 * • httpListener is the call back to tell when request is success or fail
	 * @param context 
	 * • The context used to locate the cache folder and the preferences
	 * @param url 
	 * • The URL of request
	 * @param cacheOption 
	 * • If null, there will be no caching
	 * @param httpListener 
	 * • Listener for tracking events such as onStarted, onFinished, onFailed
	 */
	public HttpGetAsync(
			Context context,
			String url,
			HttpGetAsyncCacheOption cacheOption,
			HttpGetAsyncListener httpListener )
	{
		// Initialize context
		mContext = context;
		// Initialize URL
		mURL = url;
		// Initialize cache option
		mCacheOption = cacheOption;
		// Initialize call back listener
		mListener = httpListener;
		// Initialize HttpComponent and its variants
		mHttpClient = new DefaultHttpClient();
		mHttpGet = new HttpGet( url );
		// Initialize cache folder
		final File cacheFolder = new File( Environment.getExternalStorageDirectory(), "Android/data/" + mContext.getPackageName()
				+ "/" + CACHE_FOLDER );
		if ( !( cacheFolder.exists() ) )
		{
			// If the folder cannot be created, the task fails with FAIL_PERMISSION_REQUIRED when it
			// runs, and onFailed is called once.
			if ( !( cacheFolder.mkdirs() ) )
			{
				mFailReason = FAIL_PERMISSION_REQUIRED;
			}
		}
		// Initialize response file
		mFile = new File( cacheFolder, encode( url ) );
		// Initialize shared preferences
		mSharedPreferences = mContext.getSharedPreferences( HttpGetAsync.class.getSimpleName(), Context.MODE_PRIVATE );
	}

	/**
	 * Returns 32 lowercase hex characters of the MD5 of the text's bytes in the platform default
	 * charset. Used only to turn the URL into a file name.
	 */
	public String encode( String text )
	{
		final byte[] textBytes = text.getBytes();
		final byte[] textHash = DigestUtils.md5( textBytes );
		final char[] hexChars = Hex.encodeHex( textHash );
		return new String( hexChars );
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		mListener.onStarted( mURL );
	}
	
	/**
	 * The order of checks is cache option, then file exists, then still fresh, then connectivity.
	 * A fresh cache is read without touching the network. An expired cache is read only when
	 * offline. Every other path fetches. A missing timestamp reads as 0, so now minus 0 always
	 * counts as expired. For example, a timeout of 30000, a stamp of 1000000 and a current time of
	 * 1020000 give 20000, which is below 30000, so the cache is reused.
	 */
	@Override
	protected Boolean doInBackground( final Void ... params )
	{
		// Check request condition
		boolean isSuccessful = false;
		
		// The cache folder could not be created
		if ( mFailReason == FAIL_PERMISSION_REQUIRED )
		{
			return ( false );
		}
		
		// Check cache option
		if ( mCacheOption != null )
		{
			// Check if there is a file available
			if ( mFile.exists() )
			{
				// Check if request is beyond timeout limitation
				if ( ( System.currentTimeMillis() - getLastCacheFileTime( mFile ) ) < mCacheOption.getTimeout() )
				{
					// Debug
					Log.i( "HttpGetAsync", "Reuse request" );
											
					// The cached body is read back whole, line breaks included.
					try
					{
						// Return earlier request because it is still valid
						final FileInputStream fis = new FileInputStream( mFile );
						final BufferedReader br = new BufferedReader( new InputStreamReader( fis, "UTF-8" ) );
						final StringBuilder sb = new StringBuilder();
						final char[] buff = new char[ 1024 ];
						int count;
						try
						{
							while ( ( count = br.read( buff ) ) != -1 )
							{
								sb.append( buff, 0, count );
							}
						}
						finally
						{
							br.close();
						}
						mResponse = sb.toString();
						isSuccessful = true;
					}
					catch ( final FileNotFoundException fnfe )
					{
						mFailReason = FAIL_CACHE_ERROR;
					}
					catch ( final UnsupportedEncodingException uee )
					{
						mFailReason = FAIL_CACHE_ERROR;
					}
					catch ( final IOException ioe )
					{
						mFailReason = FAIL_CACHE_ERROR;
					}
				}
				else
				{
					// Check internet connection
					if ( !( isConnectivity( mContext ) ) )
					{
						// Debug
						Log.i( "HttpGetAsync", "Renew request due to cache expired, but no Internet connection" );
												
						try
						{
							// Fall back to the expired cache because there is no connection
							final FileInputStream fis = new FileInputStream( mFile );
							final BufferedReader br = new BufferedReader( new InputStreamReader( fis, "UTF-8" ) );
							final StringBuilder sb = new StringBuilder();
							final char[] buff = new char[ 1024 ];
							int count;
							try
							{
								while ( ( count = br.read( buff ) ) != -1 )
								{
									sb.append( buff, 0, count );
								}
							}
							finally
							{
								br.close();
							}
							mResponse = sb.toString();
							mFromStaleCache = true;
							isSuccessful = true;
						}
						catch ( final FileNotFoundException fnfe )
						{
							mFailReason = FAIL_CACHE_ERROR;
						}
						catch ( final UnsupportedEncodingException uee )
						{
							mFailReason = FAIL_CACHE_ERROR;
						}
						catch ( final IOException ioe )
						{
							mFailReason = FAIL_CACHE_ERROR;
						}
					}
					else
					{
						// Debug
						Log.i( "HttpGetAsync", "Renew request due to cache expired" );
								
						// Connectivity is checked again here. If it dropped since the outer check,
						// the reason becomes FAIL_NO_INTERNET_CONNECTION.
						if ( !( isConnectivity( mContext ) ) )
						{
							// Return error message
							mFailReason = FAIL_NO_INTERNET_CONNECTION;
						}
						else
						{
							try
							{
								// Get request
								mHttpResponse = mHttpClient.execute( mHttpGet );
								// Retrieve data as string format
								mResponse = EntityUtils.toString( mHttpResponse.getEntity(), "UTF-8" );
								isSuccessful = isStatusOK();
							}
							catch ( final UnsupportedEncodingException uee )
							{
								mFailReason = FAIL_CONNECTION_TIMEOUT;
							}
							catch ( final ClientProtocolException cpe )
							{
								mFailReason = FAIL_CONNECTION_TIMEOUT;
							}
							catch ( final IOException ioe )
							{
								mFailReason = FAIL_CONNECTION_TIMEOUT;
							}
						}
					}
				}
			}
			else
			{
				// Debug
				Log.i( "HttpGetAsync", "Renew request due to not existing file" );
						
				// Check internet connection
				if ( !( isConnectivity( mContext ) ) )
				{
					// Return error message
					mFailReason = FAIL_NO_INTERNET_CONNECTION;
				}
				else
				{
					try
					{
						// Get request
						mHttpResponse = mHttpClient.execute( mHttpGet );
						// Retrieve data as string format
						mResponse = EntityUtils.toString( mHttpResponse.getEntity(), "UTF-8" );
						isSuccessful = isStatusOK();
					}
					catch ( final UnsupportedEncodingException uee )
					{
						mFailReason = FAIL_CONNECTION_TIMEOUT;
					}
					catch ( final ClientProtocolException cpe )
					{
						mFailReason = FAIL_CONNECTION_TIMEOUT;
					}
					catch ( final IOException ioe )
					{
						mFailReason = FAIL_CONNECTION_TIMEOUT;
					}
					catch ( final Exception e )
					{
						mFailReason = FAIL_CONNECTION_TIMEOUT;
					}
				}
			}
		}
		else
		{
			// Debug
			Log.i( "HttpGetAsync", "Fresh reqeust" );
					
			// Check internet connection
			if ( !( isConnectivity( mContext ) ) )
			{
				// Return error message
				mFailReason = FAIL_NO_INTERNET_CONNECTION;
			}
			else
			{
				try
				{
					// Get request
					mHttpResponse = mHttpClient.execute( mHttpGet );
					// Retrieve data as string format
					mResponse = EntityUtils.toString( mHttpResponse.getEntity(), "UTF-8" );
					isSuccessful = isStatusOK();
				}
				catch ( final UnsupportedEncodingException uee )
				{
					mFailReason = FAIL_CONNECTION_TIMEOUT;
				}
				catch ( final ClientProtocolException cpe )
				{
					mFailReason = FAIL_CONNECTION_TIMEOUT;
				}
				catch ( final IOException ioe )
				{
					mFailReason = FAIL_CONNECTION_TIMEOUT;
				}
			}
		}
		
		// Release the client's connections
		mHttpClient.getConnectionManager().shutdown();
		
		// Return result response
		
		return ( isSuccessful );
	}
	
	/**
	 * This runs on the main thread, so the cache write happens there. A response read from the
	 * cache is written back to the file as well. The listener hears onFinished only after the
	 * write succeeds; a write error turns the result into FAIL_CACHE_ERROR.
	 */
	@Override
	protected void onPostExecute( final Boolean isSuccessful )
	{
		super.onPostExecute( isSuccessful );
		
		if ( isSuccessful )
		{
			if ( mCacheOption != null )
			{
				try
				{
					final FileOutputStream fos = new FileOutputStream( mFile );
					final Writer writer = new OutputStreamWriter( fos, "UTF-8" );
					try
					{
						writer.write( mResponse );
						// The encoded text reaches the file when writer.close() flushes the writer
						// and closes fos.
						fos.flush();
					}
					finally
					{
						writer.close();
					}
					
					// Update cache file time
					if ( !mFromStaleCache && ( System.currentTimeMillis() - getLastCacheFileTime( mFile ) ) > mCacheOption.getTimeout() )
					{
						// Set the latest timer
						setLastCacheFileTime( mFile, System.currentTimeMillis() );
					}
					
					// The stamp is refreshed only when the stored time is older than the timeout.
					// A first write, read as 0, always stamps. A stale-cache fallback keeps its old
					// stamp, so it is fetched again once online.
					mListener.onFinished( mURL, mResponse );
				}
				catch ( final FileNotFoundException fnfe )
				{
					mListener.onFailed( mURL, FAIL_CACHE_ERROR );
				}
				catch ( final UnsupportedEncodingException uee )
				{
					mListener.onFailed( mURL, FAIL_CACHE_ERROR );
				}
				catch ( final IOException ioe )
				{
					mListener.onFailed( mURL, FAIL_CACHE_ERROR );
				}
			}
			else
			{
				mListener.onFinished( mURL, mResponse );
			}
		}
		else
		{
			mListener.onFailed( mURL, mFailReason );
		}
	}
	
	/**
	 * Any status but 2xx fails as FAIL_CONNECTION_TIMEOUT, and its body is neither reported nor
	 * cached.
	 */
	private boolean isStatusOK()
	{
		final boolean isOK = ( mHttpResponse.getStatusLine().getStatusCode() / 100 == 2 );
		if ( !isOK )
		{
			mFailReason = FAIL_CONNECTION_TIMEOUT;
		}
		return ( isOK );
	}
	
	/**
	 * commit writes synchronously, so the stamp is on disk before the listener is called.
	 */
	private void setLastCacheFileTime( final File file, final long desiredTime )
	{
		// Initialize editor for setting last update timer
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		// Put the cache file key and time on shared preferences
		editor.putLong( file.getName(), desiredTime );
		
		// Commit the edition
		editor.commit();
	}
	
	/**
	 * Returns 0 when no key exists, which every freshness check treats as expired.
	 */
	private long getLastCacheFileTime( final File file )
	{
		// Return the latest update timer
		// 0 means no previous cache
		return ( mSharedPreferences.getLong( file.getName(), 0 ) );
	}
	
	/**
	 * getActiveNetworkInfo returns null when there is no default network. The network must also be
	 * both available and connected.
	 */
	private boolean isConnectivity( final Context context )
	{
		// Initialize connectivity manager
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// Retrieve active network information
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Check network information availability
		return ( ( networkInfo != null ) && ( networkInfo.isAvailable() ) && ( networkInfo.isConnected() ) );
	}
	
	/**
	 * Callbacks fired by the task run on the main thread.
	 */
	public interface HttpGetAsyncListener
	{
		/**
		 * Called when the request has started
		 * @param url
		 * •The URL of request
		 */
		public void onStarted( String url );
		
		/**
		 * Called when the request has completed successfully
		 * @param url
		 * •The URL of request
		 * @param response
		 * •The HTTP response (body) from the server in string format
		 */
		public void onFinished( String url, String response );
		
		/**
		 * Called when the request has failed
		 * @param url
		 * •The URL of request
		 * @param failReason
		 * •The reason of request fail
		 */
		public void onFailed( String url, int failReason );
	}
	
	/**
	 * The constructor stores the timeout as given. A timeout of 0 or less never passes the
	 * freshness check, yet responses are still written to the cache.
	 */
	public static class HttpGetAsyncCacheOption
	{
		/**
		 * 1000 milliseconds
		 */
		public static final int	TIMEOUT_ONE_SECOND		= 1000;
		
		/**
		 * 5000 milliseconds
		 */
		public static final int	TIMEOUT_FIVE_SECONDS	= 5000;
		
		/**
		 * 10000 milliseconds
		 */
		public static final int	TIMEOUT_TEN_SECONDS		= 10000;
		
		/**
		 * 30000 milliseconds
		 */
		public static final int	TIMEOUT_HALF_MINUTE		= 30000;
		
		/**
		 * 1 * 60000 milliseconds
		 */
		public static final int	TIMEOUT_ONE_MINUTE		= 60000;
		
		/**
		 * 5 * 60000 milliseconds
		 */
		public static final int	TIMEOUT_FIVE_MINUTES	= 300000;
		
		/**
		 * In milliseconds
		 * <br>
		 * If cache is enabled, then data will be cached for timeout time
		 * If cache is expired, then a new request will be performed
		 */
		private int	timeout;
		
		/**
		 * Constructor
		 * @param timeout
		 * • If cache is enabled, then data will be cached for timeout time
		 * • If cache is expired, then a new request will be performed
		 */
		public HttpGetAsyncCacheOption( final int timeout )
		{
			super();
			this.timeout = timeout;
		}
		
		/**
		 * Return the cache timeout
		 */
		public int getTimeout()
		{
			return ( timeout );
		}
		
		/**
		 * Set the cache timeout
		 * The minimum timeout is 30000 milliseconds
		 */
		public void setTimeout( int timeout )
		{
			// Values below 30000 are raised to it. For example, setTimeout(5000) stores 30000.
			this.timeout = timeout;
			// The minimum timeout is 30000 milliseconds
			if ( this.timeout < TIMEOUT_HALF_MINUTE )
			{
				this.timeout = TIMEOUT_HALF_MINUTE;
			}
		}
	}
}
