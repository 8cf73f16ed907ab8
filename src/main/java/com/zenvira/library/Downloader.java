/*
 * Queues URL downloads in one shared list, runs at most mMaxTransfers of them at a time on worker
 * threads, and exposes their state to a caller that polls. requestDownload and requestImage add a
 * DownloadRequest and call scheduleDownloads, which posts DownloadRequest.start to the UI thread;
 * start spawns a thread running DownloadTask. That task either streams the body into a ".temp"
 * file and renames it, or decodes an image and writes it as PNG with an optional thumbnail. When a
 * task ends it records code, progress and error, may drop finished requests, and calls
 * scheduleDownloads again so the queue keeps draining. Callers read state through
 * isDownloadUpdated and getDownloads, which consume the global and per-request updated flags.
 */
package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader
{
	private static String TAG = "Downloader";
	
	/**
	 * State of one URL download, shared by the caller's thread, the UI thread that starts it and
	 * the worker thread that fills it in. It moves from waiting (not started, no code, error or
	 * cancel) to active (started, progress below 100) to finished (non-zero code, error text or
	 * cancel).
	 */
	private class DownloadRequest
	{
	    public String url;
	    public String saveToFile;
	    public String saveToThumbnail;
	    public String notification;
	    private DownloadTask task;
	    /**
	     * An empty string means no error; active, waiting and finished all call error.length(), so
	     * a null here would throw.
	     */
	    public String error;
	    /**
	     * 0 while pending or running, 200 on success, the server's status on a non-200 reply, and
	     * 1 for any other failure.
	     */
	    public int code;
	    public long totalSize;
	    public long currentSize;
	    /**
	     * 0 before start, 1 once started, 1 to 99 while bytes arrive with a known total, and 100
	     * only after run records success.
	     */
	    public int progress;
	    /**
	     * Raised whenever progress, code or error changes; cleared by clearDownloadUpdated and by
	     * getDownloads.
	     */
	    public boolean updated;
	    public boolean started;
	    public boolean fetchPhoto;
	    /**
	     * Side in pixels of the square thumbnail; 0 or less means no thumbnail is written.
	     */
	    public int thumbSize;
	    /**
	     * Polled by the file download loop after each read; the image path never checks it.
	     */
	    public boolean cancel;
	    
	    public DownloadRequest()
	    {
	        task = null;
	        error = new String("");
	        code = 0;
	        totalSize = 0;
	        currentSize = 0;
	        progress = 0;
	        updated = false;
	        started = false;
	        fetchPhoto = false;
	        thumbSize = 0;
	        cancel = false;
	    }
	    /**
	     * Reached through the UI-thread post in scheduleDownloads. The started guard makes a
	     * second call a logged no-op, so a request posted by two scheduling passes still gets one
	     * thread. Priority 3 is below Thread.NORM_PRIORITY, and progress 1 marks the request as
	     * started before any bytes arrive.
	     */
	    void start()
	    {
	    	if (started)
	    	{
	    		Log.e(TAG, "Attempted re-download of " + url);
	    		return;
	    	}
	    	Log.d(TAG, "Starting new download of " + url);
	        started = true;
	        code = 0;
	        progress = 1;
	        task = new DownloadTask(mContext, this);
	        Thread thread = new Thread(task);
	        thread.setPriority(3);
	        thread.start();
	        updated = true;
	    }
	    /**
	     * A successful request ends with progress 100 and code 200, so it counts as finished
	     * rather than active.
	     */
	    boolean active()
	    {
	        return started && progress < 100 && code == 0 && error.length() == 0 && cancel == false;
	    }
	    boolean waiting()
	    {
	        return started == false && code == 0 && error.length() == 0 && cancel == false;
	    }
		boolean finished()
		{
			return code != 0 || error.length() > 0 || cancel == true;
		}
	};
	
	private Activity mContext;
	/**
	 * Cap on active requests; scheduleDownloads starts nothing more once the active count reaches
	 * it.
	 */
	private int mMaxTransfers = 2;
	/**
	 * Reports list changes such as adds, removals and cleanups that no single request's flag
	 * shows; isDownloadUpdated consumes it.
	 */
	private boolean updated = false;
	/**
	 * One cookie store for every file download of this Downloader, so cookies set by one response
	 * go out with later requests; cleanupCookies empties it.
	 */
	private CookieManager cookieManager = new CookieManager();
	/**
	 * User and password from a URL, with the host that they are for, held per download thread.
	 * The one process-wide Authenticator gives them only to that thread's request to that host,
	 * and only once, so a wrong password does not loop.
	 */
	private static final ThreadLocal<String[]> sCredentials = new ThreadLocal<String[]>();
	private static final Authenticator sAuthenticator = new Authenticator()
	{
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			final String[] credentials = sCredentials.get();
			// A thread with no stored credentials, or a challenge from another host such as a
			// redirect target, gets null, so no credentials are sent. The host check ignores case.
			if (credentials == null || !credentials[0].equalsIgnoreCase(getRequestingHost()))
				return null;

			sCredentials.remove();
			Log.d(TAG, "Authenticator being used for user [" + credentials[1] + "]");
			return new PasswordAuthentication(credentials[1], credentials[2].toCharArray());
		}
	};
	/**
	 * Runs on its own thread per request and writes its results straight into the shared
	 * DownloadRequest, which other threads read while polling.
	 */
	private class DownloadTask implements Runnable
	{
	    private Context context;
	    private DownloadRequest request;
			
		public DownloadTask(Context context, DownloadRequest request)
	    {
	        this.context = context;
	        this.request = request;
	    }
				
	    /**
	     * Returns null on success or an error message on failure; run turns a message into code 1
	     * unless code already holds an HTTP status. A partial wake lock, taken only when the
	     * permission is granted, keeps the CPU running with the screen off until the finally block
	     * releases it.
	     */
	    private String downloadFile()
	    {
		    InputStream   input         = null;
		    FileOutputStream  output        = null; 
		    HttpURLConnection connection    = null;
		    PowerManager.WakeLock wakeLock = null;

		    if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
		    {
		        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DownloadTask.class.getName());
		        wakeLock.acquire();
		    }
				
		    try
		    {
		        // Installs this Downloader's store as the process-wide handler, which
		        // HttpURLConnection consults for every request.
		        CookieHandler.setDefault(cookieManager);
                URL finalUrl = new URL(this.request.url);
		    	
		    	// getUserInfo gives the still percent-encoded part before '@', which is why both
		    	// halves are passed through URLDecoder below.
		    	final String userInfo = finalUrl.getUserInfo();
		        if (userInfo != null && userInfo.length() > 0)
		        {
		        	// The user info is removed from the URL and supplied through the Authenticator
		        	// instead.
		        	finalUrl = new URL(finalUrl.getProtocol(), finalUrl.getHost(), finalUrl.getPort(), finalUrl.getFile());
		        	Log.d(TAG, "Created New URL: [" + finalUrl.toString() + "] with user info");
		        	
		        	final int colonIndex = userInfo.indexOf(":");
		        	// "bob:s3cret" gives index 3, user "bob" and password "s3cret". Text with no
		        	// colon, or an empty user as in ":pass", stores nothing, so the request goes
		        	// out without credentials.
		        	if (colonIndex > 0)
		        	{
		        		final String unescapedUser = URLDecoder.decode(userInfo.substring(0, colonIndex), "UTF-8");
		        		final String unescapedPass = URLDecoder.decode(userInfo.substring(colonIndex+1), "UTF-8");
		        		
		        		// Kept for this download's thread alone, and handed to this host alone
		        		sCredentials.set(new String[] { finalUrl.getHost(), unescapedUser, unescapedPass });
		        		// Process-wide, but setting the same static instance again changes
		        		// nothing; the per-thread credentials decide what it hands out.
		        		Authenticator.setDefault(sAuthenticator);
		        	}
		        }
		        
		        connection = (HttpURLConnection)finalUrl.openConnection();
	            connection.connect();

	            // Only 200 counts as a body to save. Any other final status goes to the else
	            // branch, and so does a redirect the connection did not follow.
	            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
	            {
					// getContentLength returns -1 when the length is unknown; progress then stays
					// at 1 until the end, because the progress block needs totalSize above 0.
					this.request.totalSize = connection.getContentLength();    
		            Log.d(TAG, "Server returned: " + connection.getResponseCode() + " total size reported: " + this.request.totalSize);
	
		            // Bytes go to saveToFile plus ".temp", so a file under the final name appears
		            // only after every byte has been written.
		            final File outputFile = new File(this.request.saveToFile.concat(".temp"));
		            input   = connection.getInputStream();
		            output  = new FileOutputStream(outputFile);
		            Log.d(TAG, "Created temp file " + outputFile.getPath() + " for download of content length: " + this.request.totalSize);
		            byte data[] = new byte[4096];
		            this.request.currentSize = 0;
		            for (;;) 
					{
						int count = input.read(data);
						if (count == -1) 
						{
						    break;
						}
						// The check comes after a read and before that chunk is written. The
						// finally block closes output a second time, which FileOutputStream
						// allows.
						if (this.request.cancel)
						{
							output.close();
							final boolean deleted = outputFile.delete();
							Log.i(TAG, "User cancelled download. Deleting temp file = " + deleted);
							return "User cancelled";	
						}
							
						this.request.currentSize += count;

						if (this.request.totalSize > 0)
						{
						    // 1,500 of 4,000 bytes gives 150,000 / 4,000 = 37. The math is done in
						    // long, multiplying before dividing, and the clamp to 1..99 keeps 100
						    // for run's success path.
						    int scaledTo100 = (int)(this.request.currentSize * 100 / this.request.totalSize);
						    if (scaledTo100 < 1)
				                scaledTo100 = 1;
						    if (scaledTo100 > 99)
						        scaledTo100 = 99;
		
						    // updated is raised only when the percentage changes, so a poller sees
						    // at most about 99 updates per file.
						    if (this.request.progress != scaledTo100)
						    {
						        this.request.progress = scaledTo100;
						        this.request.updated = true;
						    }
						}
						output.write(data, 0, count);
					}
		            output.close();
		            // A size mismatch is only logged; the download still counts as a success.
		            if (this.request.currentSize != outputFile.length())
		            {
		            	Log.w(TAG, "Downloaded file appears corrupt " + this.request.currentSize + " != " + outputFile.length());
		            }
		            // Removing the last ".temp" gives back the saveToFile path as File normalised
		            // it.
		            final String newFilename = outputFile.getPath().substring(0, outputFile.getPath().lastIndexOf(".temp"));
		            Log.d(TAG, "Renaming temp file " + outputFile.getPath() + " to " + newFilename);
		            if (outputFile.renameTo(new File(newFilename)))
		            {
		                Log.d(TAG, "Download of file successful. Filename: " + newFilename + " Size: " + this.request.currentSize);
		            }
		            else 
					{
		                Log.e(TAG, "Failed to rename temp file to " + newFilename);
		                return "Failed to rename temp file to " + newFilename;
					}
	            }
	            else 
				{
	            	// Storing the status here keeps it, because run only overwrites a code of 0 or
	            	// 200; a 404 leaves code 404 and an error such as "Server returned HTTP 404
	            	// Not Found".
	            	this.request.code = connection.getResponseCode();
	            	Log.e(TAG, "Response for URL " + finalUrl + " failed with " + this.request.code);
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}
		    } 
		    catch (Exception e) 
			{
				Log.e(TAG, "Exception: " + e.getMessage());
		        // Any exception, such as a malformed URL or an I/O failure, becomes its toString()
		        // as the error while code stays 0, and run then sets code to 1.
		        return e.toString();
		    }
			finally 
			{
		        // Clears the stored credentials so they never outlive this download, even when the
		        // authenticator was never asked for them.
		        sCredentials.remove();
		        // Close failures are ignored because the result has already been decided.
		        try
		        {
		            if (output != null)
		                output.close();
		            if (input != null)
		                input.close();
		            if (connection != null)
		                connection.disconnect();
		        }
		        catch (IOException e)
				{
                }

		        if (wakeLock != null)
		            wakeLock.release();
		    }
	        return null;
	    }
	    /**
	     * Buffers the whole body in memory, decodes it with BitmapFactory and writes it again as
	     * PNG, for which the quality argument 60 has no effect. Errors go straight into
	     * request.error, which stays "" on success, and that field is also the return value. The
	     * response status is not checked: a body that does not decode gives "Failed to retrieve
	     * photo." Progress is not updated during the transfer.
	     */
	    private String downloadImage()
	    {
	    	HttpClient imageClient = new DefaultHttpClient();
	    	try 
	        {
	            HttpGet imageGet = new HttpGet(this.request.url);
	            
	            HttpResponse imageResponse = imageClient.execute(imageGet);
	            HttpEntity imageEntity = imageResponse.getEntity();
	            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(imageEntity);
	            
	            this.request.totalSize = bufferedEntity.getContentLength();
	            Log.d(TAG, "Received response for photo with content length: " + this.request.totalSize);
		            
	            // An empty body is treated as a failed download.
	            if (this.request.totalSize > 0)
	            {
	                InputStream is = bufferedEntity.getContent();
	                Bitmap photoBitmap = BitmapFactory.decodeStream(is);
	                if (photoBitmap != null)
	                {
		                File photoFile = new File(this.request.saveToFile);
	                    FileOutputStream fos = new FileOutputStream(photoFile);
	                    photoBitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
	                    fos.close();
	                    Log.d(TAG, "Saved photo to: " + photoFile.getAbsolutePath());
		                	
	                    // The thumbnail is scaled with filtering to an exact thumbSize square
	                    // whatever the aspect ratio, so an 800x600 photo with thumbSize 64 becomes
	                    // 64x64.
	                    if (this.request.saveToThumbnail != null && this.request.saveToThumbnail.length() > 0 && this.request.thumbSize > 0)
						{
							Bitmap thumbBitmap = Bitmap.createScaledBitmap(photoBitmap, this.request.thumbSize, this.request.thumbSize, true);
		                	if (thumbBitmap != null)
		                	{
		                		File thumbFile = new File(this.request.saveToThumbnail);
		                		fos = new FileOutputStream(thumbFile);
		                		thumbBitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
		                		fos.close();
		                		Log.d(TAG, "Saved thumbnail " + this.request.thumbSize + "x" + this.request.thumbSize + " to: " + thumbFile.getAbsolutePath());
		                			
		                		// createScaledBitmap can return the source bitmap itself when the
		                		// size already matches; skipping that case keeps photoBitmap from
		                		// being recycled twice.
		                		if (thumbBitmap != photoBitmap)
						        {
		                			thumbBitmap.recycle();
						        }
		                	}
		                	else 
							{
		                		this.request.error = "Failed to create thumbnail photo.";
							}
						}
	                    
	                    photoBitmap.recycle();
	                }
	                else 
					{
	                	this.request.error = "Failed to retrieve photo.";
					}
	                is.close();
	            }
		    	else
				{
	        		this.request.error = "Failed to download image.";
				}
	        }
	        catch (ClientProtocolException e)
	        {
	        	this.request.error = "Error fetching user photo: " + e.getMessage();
	        } 
	        catch (IOException e) 
	        {
	        	this.request.error = "Error fetching user photo: " + e.getMessage();
	        } 
	        catch (Exception e) 
	        {
	        	this.request.error = "Error fetching user photo: " + e.getMessage();
	        }
	        finally
	        {
	        	// Each image download uses its own client, so its connections are released here on
	        	// every path.
	        	imageClient.getConnectionManager().shutdown();
	        }
	    	if (this.request.error != null)
	        	Log.e(TAG, this.request.error);
	        return this.request.error;
	    }
	    
	    /**
	     * Picks the download path, maps its result onto code and progress, and on success passes
	     * any notification string to CoreActivity.dispatchCustomEvent. Calling scheduleDownloads
	     * at the end chains the next waiting request onto each finished one, which is how a queue
	     * longer than mMaxTransfers drains.
	     */
	    public void run()
	    {
	        String error = "";
	                    
	        if (this.request.fetchPhoto == false)
	            error = downloadFile();
	        else
	            error = downloadImage();
	                    
	        if (error != null && error.length() > 0)
	        {
	            this.request.error = error;
	            // An HTTP status already stored by downloadFile is kept; any other failure becomes
	            // code 1.
	            if (this.request.code == 0 || this.request.code == HttpURLConnection.HTTP_OK)
	                this.request.code = 1;
	            Log.e(TAG, "onPostExecute: Error: " + this.request.code);
	        }
	        else
	        {
	            this.request.progress = 100;
	            this.request.code = HttpURLConnection.HTTP_OK;
	            Log.d(TAG, "onPostExecute: Success");
		        if (this.request.notification != null && this.request.notification.length() > 0)
		        {
				    CoreActivity.dispatchCustomEvent(this.request.notification);
		        }
	        }
	        this.request.updated = true;

	        // With autoCleanup every finished request is removed, failures and this one included,
	        // so a poller may never see its final line; the global flag at least reports that the
	        // list changed.
	        if (autoCleanup)
	        {
	        	resetAllFinished();
	        	updated = true;
	        }
	        scheduleDownloads();
	    }
	}
	public boolean autoCleanup = false;
	/**
	 * Waiting requests don't count, so this stays false from the moment a request is added until
	 * its posted start has run.
	 */
	public boolean isDownloading()
	{
	    Log.d(TAG, "Java::isDownloading");
	    synchronized(downloadRequests)
	    {
	    	for ( DownloadRequest request : downloadRequests)
	    	{
	    		if (request.active())
	    		{
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}
	
	/**
	 * Can run on the caller's thread or on a worker thread. start is posted to the UI thread, or
	 * runs at once when already there, so started may flip only after this pass; startedNow counts
	 * posts so one pass stays within the cap. With a cap of 2, 1 active and 3 waiting, it posts
	 * one start and stops.
	 */
	public void scheduleDownloads()
	{
	    int totalActive = getTotalActiveDownloads();
	    int totalWaiting = getTotalWaitingDownloads();
	    if (totalActive >= mMaxTransfers)
	    {
	    	Log.d(TAG, "Waiting for active downloads to finish (Active: " + totalActive + " Max: " + mMaxTransfers + " Waiting: " + totalWaiting + ")");
	        return;
	    }
	    
	    Log.d(TAG, "Scheduling next batch of downloads (Active: " + totalActive + " Max: " + mMaxTransfers + " Waiting: " + totalWaiting + ")");
	    int startedNow = 0;
	    synchronized(downloadRequests)
	    {
	    	for (final DownloadRequest request : downloadRequests)
	    	{
	    		if (request.waiting() == true)
	    		{
	    	    	Log.d(TAG, "Start new async request for " + request.url);
	    			mContext.runOnUiThread(new Runnable() {
	    				public void run() 
	    			    {
	    					try
	    					{
	    						request.start();
	    					}
	    					catch (Exception ex)
	    					{
					    		Log.e(TAG, "Java::Exception DownloadTask: " + ex.getMessage());
					            // A start that throws, for example when the thread cannot be
					            // created, leaves the request finished with code 1 and the
					            // exception text.
					            if (request.code == 0 || request.code == HttpURLConnection.HTTP_OK)
					                request.code = 1;
					            request.error = ex.getMessage();
					            request.task = null;
	    					}
	    			    }
	    			});
	    			startedNow++;
	    			if (totalActive+startedNow >= mMaxTransfers)
	    				break;
	    		}
	    	}
	    }
	    Log.d(TAG, "Started " + startedNow + " download(s)");
	}
	
	/**
	 * Guarded by its own monitor and kept in request order, which is the order scheduleDownloads
	 * starts waiting requests.
	 */
	private ArrayList<DownloadRequest> downloadRequests = new ArrayList<DownloadRequest>();
	public int getTotalActiveDownloads()
	{
		int active = 0;
	    synchronized(downloadRequests)
	    {
	    	for ( DownloadRequest request : downloadRequests)
	    	{
	    		if (request.active())
	    		{
	    			active++;
	    		}
	    	}
	    }
	    return active;
	}

	public int getTotalWaitingDownloads()
	{
		int waiting = 0;
	    synchronized(downloadRequests)
	    {
	    	for ( DownloadRequest r : downloadRequests)
	    	{
	    		if (r.waiting())
	    		{
	    			waiting++;
	    		}
	    	}
	    }
	    return waiting;
	}


	/**
	 * The global flag is cleared when it is reported, but per-request flags are only read here;
	 * clearDownloadUpdated or getDownloads clears them.
	 */
	public boolean isDownloadUpdated()
	{
		if (updated)
		{
			updated = false;
			return true;
		}
		
	    synchronized(downloadRequests)
	    {
	    	for ( DownloadRequest request : downloadRequests)
	    	{
	    		if (request.updated)
	    		{
	    			Log.d(TAG, "Java::isDownloadUpdated - YES");
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}

	public void clearDownloadUpdated()
	{
	    Log.d(TAG, "Java::clearDownloadUpdated");
	    updated = false;
	    synchronized(downloadRequests)
	    {
	    	for ( DownloadRequest request : downloadRequests)
	    	{
	    		if (request.updated)
	    		{
	    			request.updated = false;
	    		}
	    	}
	    }
	}


	/**
	 * One line per request as code,progress,updated,url, for example "0,37,1," followed by the
	 * URL; an empty list gives "". Each request's flag is cleared once reported, but the global
	 * flag is left as it is.
	 */
	public String getDownloads()
	{
	    Log.d(TAG, "Java::getDownloads");
	    
	    String ret = "";
	    synchronized(downloadRequests)
	    {
	    	for (DownloadRequest request : downloadRequests)
	    	{
	            ret += request.code + "," + request.progress + "," + (request.updated ? 1 : 0) + "," + request.url + "\n";
	            request.updated = false;
	    	}
	    }
	    Log.d(TAG, "Java::getDownloads done - " + ret);
	    return ret;
	}


	/**
	 * Exact string match on the URL; requestDownload and requestImage reject duplicates, so at
	 * most one request matches. A null url throws from url.equals.
	 */
	public DownloadRequest getDownload(String url)
	{
	    synchronized(downloadRequests)
	    {
	    	for (DownloadRequest request : downloadRequests)
	    	{
	    		if (url.equals(request.url))
	    		{
	    			return request;
	    		}
	    	}
	    }
		return null;
	}
	
	/**
	 * An empty notification means no event is dispatched on success.
	 */
	public void requestDownload(String sFrom, String sTo)
	{
	    requestDownload(sFrom, sTo, "");
	}
	public void requestDownload(String sFrom, String sTo, String notification)
	{
	    // A URL already in the list is ignored even when finished, so it has to be removed with
	    // resetDownload or resetAllFinished before it can be fetched again.
	    DownloadRequest request = getDownload(sFrom);
	    if (request != null)
	    {
	        Log.d(TAG, "Java::requestDownload already issued");
	        return;
	    }
	    
	    Log.d(TAG, "Java::requestDownload " + sFrom + " to " + sTo);
	    request = new DownloadRequest();
	    request.url = sFrom;
	    request.saveToFile = sTo;
	    request.notification = notification;

	    synchronized(downloadRequests)
	    {
	        downloadRequests.add(request);
	    }

	    scheduleDownloads();
	    updated = true;
	}
	
	/**
	 * Removes the request in any state. A started one also gets cancel set, so the file loop stops
	 * and deletes its temp file, while the worker goes on writing into the detached object. The
	 * nested getDownload lock is the same monitor again, which Java allows.
	 */
	public void resetDownload(String sFrom)
	{
	    Log.d(TAG, "Java::resetDownload removing download " + sFrom);

	    synchronized(downloadRequests)
	    {
	    	DownloadRequest request = getDownload(sFrom);
		    if (request == null)
		    {
		        Log.w(TAG, "Java::resetDownload failed to find request for " + sFrom);
		        return;
		    }
		    if (request.task != null)
		    {
		        request.cancel = true;
		        Log.d(TAG, "Java::resetDownload marked as cancelled for " + sFrom);
		    }
	        downloadRequests.remove(request);
	    }

	    updated = true;
	}
	
	/**
	 * Drops successes, failures and cancelled requests alike; removing through the iterator avoids
	 * ConcurrentModificationException. iTotal is the count taken before removal.
	 */
	public void resetAllFinished()
	{
	    Log.d(TAG, "Java::resetAllFinished resetting finished downloads");
	    
	    int iFound = 0;
	    int iTotal = 0;
	    synchronized(downloadRequests)
	    {
	    	iTotal = downloadRequests.size();
	    	Iterator<DownloadRequest> it = this.downloadRequests.iterator();
	    	while (it.hasNext())
	    	{
	    		if (it.next().finished())
	    		{
	    			iFound++;
					it.remove();
	    		}
	    	}
	    }
	    Log.d(TAG, "Java::resetAllFinished reset " + iFound + " downloads leaving " + iTotal);
	}
	
	/**
	 * Same duplicate rule as requestDownload; fetchPhoto routes the task to downloadImage.
	 */
	public void requestImage(String sFrom, String sTo, String saveToThumb, int thumbSize, String notification)
	{
	    DownloadRequest request = getDownload(sFrom);
	    if (request != null)
	    {
	        Log.d(TAG, "Java::requestImage already issued");
	        return;
	    }
	    
	    Log.d(TAG, "Java::requestImage " + sFrom + " to " + sTo);
	    request = new DownloadRequest();
	    request.url = sFrom;
	    request.saveToFile = sTo;
	    request.fetchPhoto = true;
	    request.saveToThumbnail = saveToThumb;
	    request.thumbSize = thumbSize;
	    request.notification = notification;

	    synchronized(downloadRequests)
	    {
			downloadRequests.add(request);
	    }
	    scheduleDownloads();
	}

	/**
	 * The external storage root followed by ".Downloads" and a trailing separator.
	 */
	public String downloadDir;
	
	
	/**
	 * An Activity is needed because scheduleDownloads posts each start through runOnUiThread.
	 */
	public Downloader(Activity context)
	{
		mContext = context;
	    downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + ".Downloads" + File.separatorChar;
	}
	
	/**
	 * Empties the store that every file download of this Downloader shares.
	 */
	public void cleanupCookies()
	{
		int total = this.cookieManager.getCookieStore().getCookies().size();
		if (total > 0)
		{
			Log.i(TAG, "Deleting " + total + " cookies");
			this.cookieManager.getCookieStore().removeAll();
		}
		else
		{
			Log.d(TAG, "No cookies to delete");
		}
	}
}
