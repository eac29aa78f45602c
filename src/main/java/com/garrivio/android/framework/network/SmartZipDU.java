/*
 * Downloads a file from a URL into a destination folder, then extracts it there as a zip archive
 * and deletes the downloaded archive. start() runs DownloadTask, whose onPostExecute starts
 * UnzipTask only after a successful, uncancelled download, so the two tasks never overlap. Both
 * tasks share the url, filename, file and destination fields and the shouldContinue flag. stop()
 * clears that flag, so each loop ends at its next check and the listener gets onCancelled instead
 * of a finished callback. Listener callbacks run on the main thread.
 */
package com.garrivio.android.framework.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SmartZipDU
{
	// Download and Unzip class
	
	// Attributes
	
	protected String filename;
	protected String url;
	
	private File destination;
	
	// Download file
	private File file;
	
	private DownloadTask downloadTask;
	private UnzipTask unzipTask;
	
	private boolean downloading;
	private boolean unzipping;
	// Written by stop() on the main thread and read by the running task
	private volatile boolean shouldContinue;
	
	// Listener
	private SmartZipDUListener listener;

	/**
	 * The archive is saved under the last URL segment inside destination. The task is created
	 * here, and an AsyncTask can run only once, so each instance supports one start().
	 */
	public SmartZipDU( String url, File destination, SmartZipDUListener listener )
	{
		this.url = url;
		this.destination = destination;
		this.filename = getFilename( url );
		this.file = new File( this.destination, filename );
		this.listener = listener;
		
		// Initialize
		this.downloading = false;
		this.unzipping = false;
		
		// Make task
		this.downloadTask = new DownloadTask();
	}
	
	public void start()
	{
		// Start to download
		shouldContinue = true;
		this.downloadTask.execute( this.url );
	}
	
	/**
	 * Stopping takes effect only at the next read-loop or entry check. The flags are cleared at
	 * once, though a running task may still finish and call back afterwards.
	 */
	public void stop()
	{
		// Cancel downloading
		shouldContinue = false;
		
		// Init
		this.downloading = false;
		this.unzipping = false;
	}
	
	private String getFilename( String url )
	{
		String filename = "";
	
		// Extract file name from url
		int i = url.length() - 1;
		while ( i > 0 )
		{
			if ( url.charAt( i ) == '/' )
			{
				for ( int j = i + 1; j < url.length(); j++ )
				{
					filename += url.charAt( j );
				}
				break;
			}
			i--;
		}
		// Done Successfully
		return ( filename.trim() );
	}
	
	private class DownloadTask extends AsyncTask< String, Integer, Boolean >
	{
		// Private Class for download task
		
		private String failReason;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Set attributes to be in downloading
			downloading = true;
			
			listener.onDownloadStarted();
		}
	
		@Override
		protected Boolean doInBackground( String... params )
		{
			boolean result = false;
			
			try
			{
				URL url = new URL( SmartZipDU.this.url );
				URLConnection conn = url.openConnection( );
				conn.connect( );
				
				int fileSize = conn.getContentLength( );
				
				// Input stream to read file from server
				InputStream input = new BufferedInputStream( url.openStream( ) );
				
				try
				{
					// Output stream to write file on device
					OutputStream output = new FileOutputStream( file );
					
					try
					{
						// Stream data to buffer
						byte data[] = new byte[ 1024 ];
						long totalSize = 0L;
						int count = 0;
						// shouldContinue is checked after each read, so a stop leaves a partial
						// file and still returns true. onPostExecute then reports onCancelled.
						while ( ( count = input.read( data ) ) != -1 && shouldContinue )
						{
							totalSize += ( count );
							output.write( data, 0, count );
							// Report progress only when the content length is known
							if ( fileSize > 0 )
							{
								// The long total is multiplied before dividing, which avoids int
								// overflow and early truncation: 512 of 2048 bytes gives 25.
								int progress = (int) ( totalSize * 100 / fileSize );
								publishProgress( progress );
							}
						}
						
						output.flush( );
					}
					finally
					{
						output.close( );
					}
				}
				finally
				{
					input.close( );
				}
				
				result = true;
			}
			catch ( MalformedURLException e )
			{
				e.printStackTrace();
				failReason = e.getMessage();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				failReason = e.getMessage();
			}
			
			// Return result
			return ( result );
		}
		
		@Override
		protected void onProgressUpdate( Integer ... values )
		{
			super.onProgressUpdate( values );
			// Progress is reported with the url and filename fields, not with the task parameter.
			listener.onDownloadProgress( url, filename, values[ 0 ] );
		}
		
		@Override
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			downloading = false;
			if ( result )
			{
				// If downloading is cancelled
				if ( !( shouldContinue ) )
				{
					listener.onCancelled( url, filename );
				}
				else
				{
					listener.onDownloadFinished( url, filename , file );
					
					// Extraction is started from the main thread, only after onDownloadFinished,
					// and is given the downloaded archive.
					unzipTask = new UnzipTask();
					unzipTask.execute(file);
				}
			}
			else
			{
				listener.onDownloadFailed( url, filename, failReason );
			}
		}
	}
	
	private class UnzipTask extends AsyncTask< File, Integer, Boolean >
	{
		private String failReason;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Set attributes to be in unziping process
			unzipping = true;
			listener.onUnzipStarted();
		}
		
		@Override
		protected Boolean doInBackground( File... params )
		{
			boolean result = false;
			try
			{
				int countFile = 0;
				ZipInputStream zipin = new ZipInputStream( new FileInputStream( params[ 0 ] ) );
				
				try
				{
					int totalFile;
					// ZipFile is opened only to count entries, directories included; that count is
					// the denominator for progress.
					ZipFile zipfile = new ZipFile( params[ 0 ] );
					totalFile = zipfile.size();
					zipfile.close();
					
					byte buffer[] = new byte[ 1024 ];
					
					while ( true )
					{
						ZipEntry zipEntry = zipin.getNextEntry();
						// Reaching the end and being stopped both end the loop normally, so a
						// stopped extraction still counts as a success and reports onCancelled.
						if ( zipEntry == null || !( shouldContinue ) )
						{
							break;
						}
						++countFile;
						// Reject entries that would be extracted outside the destination folder
						if ( !new File( destination, zipEntry.getName( ) ).getCanonicalPath( )
								.startsWith( destination.getCanonicalPath( ) + File.separator ) )
						{
							throw new IOException( "Entry is outside of the target directory: " + zipEntry.getName( ) );
						}
						if ( !( zipEntry.isDirectory() ) )
						{
							FileOutputStream fos = new FileOutputStream( destination.getAbsolutePath( ) + "/" + zipEntry.getName( ) );
							try
							{
								while ( true )
								{
									int count = zipin.read( buffer );
									if ( count == -1 )
									{
										break;
									}
									fos.write( buffer, 0, count );
								}
							}
							finally
							{
								fos.close();
							}
						}
						else
						{
							// This local file shadows the field, so the archive delete after the
							// loop still targets the downloaded zip.
							File file = new File( destination, zipEntry.getName( ) );
							if ( !( file.exists() ) )
							{
								file.mkdirs();
							}
						}
						zipin.closeEntry();
						
						// Entries are numbered from 1, so entry 3 of 4 gives 75. An archive with
						// no entries breaks before this division.
						int progress = countFile * 100 / totalFile;
						publishProgress( progress );
					}
				}
				finally
				{
					zipin.close();
				}
				// Successfully unzip
				result = true;
			}
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
				failReason = e.getMessage();
				
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				failReason = e.getMessage();
			}
			// Delete .zip file.
			if ( file.exists() )
			{
				// The archive is removed whether extraction succeeded, failed or was stopped.
				file.delete();
			}
			return ( result );
		}
		
		@Override
		protected void onProgressUpdate( Integer ... values )
		{
			super.onProgressUpdate( values );
			listener.onUnzipProgress( url, filename, values[ 0 ] );
		}
		
		@Override
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			unzipping = false;
			if ( result )
			{
				if ( !( shouldContinue ) )
				{
					listener.onCancelled( url, filename );
				}
				else
				{
					listener.onUnzipFinished( url, filename );
				}
			}
			else
			{
				// failReason is the caught exception's message, including the message for an entry
				// that is outside the destination.
				listener.onUnzipFailed( url, filename, failReason );
			}
		}
	}
	
	/**
	 * True from the download task's onPreExecute until its onPostExecute or a stop() call.
	 */
	public boolean isDownloading()
	{
		return ( downloading );
	}
	
	public boolean isUnzipping()
	{
		return ( unzipping );
	}
	
	public interface SmartZipDUListener
	{
		/*
		 * downloading callback
		 */
		public void onDownloadStarted();
		
		public void onDownloadFinished( String url, String filename, File file );
		
		public void onDownloadProgress( String url, String filename, int progress );
		
		/*
		 * unzip callback
		 */
		public void onUnzipStarted();
		
		public void onUnzipFinished( String url, String filename );
		
		public void onUnzipProgress( String url, String filename, int progress );
		
		/*
		 * other callback
		 */
		public void onDownloadFailed( String url, String filename, String reason );
		
		public void onUnzipFailed( String url, String filename , String reason );
		
		public void onCancelled( String url, String filename );
	}
}
