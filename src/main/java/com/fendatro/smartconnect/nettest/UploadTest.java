/*
 * Measures upload throughput by streaming zero-filled bytes as a multipart POST body to a URL for
 * a fixed number of seconds. testStart runs an UploadTask in the background and, on a Timer
 * thread, waits for its result for at most the duration plus two seconds. If that wait times out,
 * it cancels the task and reports the bytes counted so far as a success. While writing, UploadTask
 * updates the shared volatile elapsedNanos and uploadedBytes. ProgressRunnable reads them on the
 * main thread every 500 ms to report a percentage. The Timer is cancelled after the single
 * completion callback, so a second testStart cannot schedule its wait.
 */
package com.fendatro.smartconnect.nettest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sollevel.util.OmLogger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class UploadTest {
	private final Handler mainHandler;
	private final int durationSeconds;
	private CompletionCallback listener;
	/**
	 * Size of the zero-filled array written in each round of the upload loop, taken from the
	 * constructor's quick argument.
	 */
	private int payloadBytes = 0;
	private UploadTask uploadTask;
	private ProgressRunnable progressRunnable;
	private Timer timer;
	private int progressPercent;
	/**
	 * Written by the upload thread and read by the main-thread progress runnable and the Timer
	 * thread, hence volatile.
	 */
	private volatile long elapsedNanos;
	private volatile long uploadedBytes;
	
	private static String LOG_TAG = "OM.UploadTest";
	
	public UploadTest(Context context, int quick, int testDuration, CompletionCallback callback) {
		// Bound to the main looper so progress callbacks posted through it run on the UI thread.
		mainHandler = new Handler(context.getMainLooper());
		listener = callback;
		payloadBytes = quick;
		durationSeconds = testDuration;
		uploadTask = new UploadTask();
    	progressRunnable = new ProgressRunnable();
		timer = new Timer();
		progressPercent = 0;
		elapsedNanos = 0;
		uploadedBytes = 0;
	}

	private void notifyProgress(long bytesDownloaded, long timeTaken, int progress) {
		if (listener != null) {
			listener.onUploadProgress(bytesDownloaded, timeTaken, progress);
		}
	}
	
	private void notifyComplete(long bytesDownloaded, long timeTaken, boolean success) {
		if (listener != null) {
			listener.onUploadTestComplete(bytesDownloaded, timeTaken, success);
		} else {
			OmLogger.i(LOG_TAG, "Callback interface is null");
		}
	}
	
	private void stopProgressUpdates() {
		progressRunnable.cancel();
    	mainHandler.removeCallbacks(progressRunnable);
	}
	
	/**
	 * Returns the running task so the caller can cancel it or wait on it.
	 */
	public ConnectionQualityTask<URL, Integer, ResultListener> testStart(URL url) {
		uploadTask.executeOnExecutor(url);
		timer.schedule(new TimerTask() {
			public void run() {
				ResultListener result = null;
				long bytesDownloaded = 0;
				long timeTaken = 0;
				boolean success = false;
				long startTime = System.nanoTime();
				 
				try {
					// The wait budget is two seconds past the test length, e.g. 12 s for a 10 s
					// test, so a normal run finishes first.
					result = uploadTask.get(durationSeconds+2, TimeUnit.SECONDS);		
					if (result != null) {
						bytesDownloaded = result.getDataBytes();
						timeTaken = result.getTimeTaken();
						success = result.getStatus();
						OmLogger.i(LOG_TAG, "upload date: ", Long.toString(bytesDownloaded), "time Taken", Long.toString(timeTaken), "result: ", Boolean.toString(success));
					}
				} catch (InterruptedException e) {
					OmLogger.e(LOG_TAG, "InterruptedException " + e.toString());
				} catch (ExecutionException e) {
					OmLogger.e(LOG_TAG, "ExecutionException " + e.toString());
				} catch (CancellationException e) {
					OmLogger.e(LOG_TAG, "CancellationException " + e.toString());
				} catch (TimeoutException e) {
					OmLogger.e(LOG_TAG, "TimeoutException " + e.toString());
					// Time here is measured from when this timer task began waiting, not from when
					// the upload stream opened.
					timeTaken = System.nanoTime()-startTime;
					uploadTask.cancel(true);
					stopProgressUpdates();
					notifyProgress(uploadedBytes, timeTaken, 100);
					// A timed-out run still counts as successful, using whatever byte count the
					// upload thread last published.
					success = true;
					bytesDownloaded = uploadedBytes;
				} finally {
					notifyComplete(bytesDownloaded, timeTaken, success);
					timer.cancel();
				}
			}
		}, 0);
		return uploadTask;
	}
	
	private class ProgressRunnable implements Runnable {
	    /**
	     * Keeps schedule from posting more than once; after the first post, run reposts itself.
	     */
	    volatile boolean scheduled = false;
	    volatile boolean cancelled = false;
	    
	    private void schedule() {
	        if (!scheduled) {
	            scheduled = true;
	            mainHandler.post(this);
				OmLogger.i(LOG_TAG, "schedule upload runnable");
	        }
	    }
	    
	    void cancel() {
	    	cancelled = true;
	    }

	    @Override
	    public void run() {
	    	int elapsedSeconds = (int)TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
	    	// Integer division of whole elapsed seconds, e.g. 4.7 s of a 10 s test gives 4 * 100 /
	    	// 10 = 40.
	    	progressPercent = (elapsedSeconds*100)/durationSeconds;
    		// The post-increment reports the computed value and then adds one, so reporting 99
    		// pushes the field to 100 and stops the loop below.
    		notifyProgress(uploadedBytes, elapsedNanos, progressPercent++);
	        if (progressPercent >= 100) {
                mainHandler.removeCallbacks(this);
	        } else {
	        	if (!cancelled) {
	        		mainHandler.postDelayed(this, 500);
	        	}
	        } 
	    }
	}
	
	private class UploadTask extends ConnectionQualityTask<URL, Integer, ResultListener> {
		private String logTag = "OM.UploadTestAsyncTask";
		
		private ResultListener performUpload(URL url) {
			boolean success = true;
			String randomName = "File" + System.currentTimeMillis() + ".bin";
			// The boundary is the hex form of the time since boot, giving a value that varies from
			// run to run.
			String boundary = "---------------------------"+ Long.toHexString(SystemClock.elapsedRealtime());
			elapsedNanos = 0;
			uploadedBytes = 0;
			DataOutputStream dos = null;
			HttpURLConnection con = null;
			ByteArrayInputStream in = null;
			
			try {
				con = (HttpURLConnection)url.openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(1000);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				String header = "Content-Disposition: form-data; name=\"media\";filename=\""+ randomName + "\"\r\n\r\n";
				String footer = "--" + boundary+"--\r\n";
				
				// Chunk length 0 selects the default chunk size, so the body is streamed without a
				// Content-Length being computed up front.
				con.setChunkedStreamingMode(0);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				// Timing starts before the output stream is opened, so connection setup counts
				// toward elapsed time.
				long before = System.nanoTime();
				dos = new DataOutputStream(con.getOutputStream());
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes(header);
				elapsedNanos = System.nanoTime()-before;
				
				// The duration is checked only between rounds. For example, with payloadBytes
				// 40000 each round writes slices of 16384, 16384 and 7232 bytes. With payloadBytes
				// 0 nothing is written, and the loop only refreshes the elapsed time until it
				// passes.
				while (!isCancelled() && (elapsedNanos < TimeUnit.SECONDS.toNanos(durationSeconds))) {
					in = new ByteArrayInputStream(new byte[payloadBytes]);
					int bufferSize = Math.min(in.available(), 16*1024);
					byte[] buffer = new byte[bufferSize];
										
					int bytes = in.read(buffer);
					while (bytes > 0) {
						dos.write(buffer, 0, bytes);
						elapsedNanos = System.nanoTime()-before;
						long elapsedSecs = TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
						// Progress reporting starts only after the first full second of upload.
						if (elapsedSecs >= 1) {
							progressRunnable.schedule();
						}

						// On cancellation the multipart body is terminated, and the byte count is
						// published before returning a successful result.
						if (isCancelled()) {
							dos.writeBytes("\r\n");
							dos.writeBytes(footer);
							dos.flush();
							// DataOutputStream's counter includes the multipart headers and stops
							// growing at Integer.MAX_VALUE. That capped value is not copied, so
							// the last lower count stays.
							int uploadCount = dos.size();
							OmLogger.i(logTag, "Task Cancelled uploadCount ", Integer.toString(uploadCount));
							if (uploadCount != Integer.MAX_VALUE) {
								uploadedBytes = uploadCount;
							}
							closeStream(in);
							closeStream(dos);
							stopProgressUpdates();
							OmLogger.w(logTag, "Upload time " + Long.toString(elapsedNanos));
							return new ResultListener(uploadedBytes, elapsedNanos, true);
						}
						
						dos.flush();
						int uploadCount = dos.size();		
						OmLogger.d(logTag, "upload a chunk ", Integer.toString(uploadCount));
						if (uploadCount != Integer.MAX_VALUE) {
							uploadedBytes = uploadCount;
						}
						
						bufferSize = Math.min(in.available(), 16*1024); 
				        buffer = new byte[bufferSize];
				        bytes = in.read(buffer, 0, bufferSize);
					}
					elapsedNanos = System.nanoTime()-before;
				}
				
				// Closes the multipart body after the time limit is reached.
				dos.writeBytes("\r\n");
				dos.writeBytes(footer);
				dos.flush();
			} catch (IOException e) {
				success = false;
				OmLogger.e(logTag, "IOException: " + e.getMessage());
			} catch (OutOfMemoryError error) {
				success = false;
				OmLogger.e(logTag, "OutOfMemoryError: ", error.getMessage());
			} catch (Exception e) {
				success = false;
				if (e != null) {
					OmLogger.e(logTag, "Exception:",e.getMessage());
				}
			} finally {
				// Runs on every exit, including the early return on cancellation, so the final
				// counter value is published and the connection is released.
				int uploadCount = 0;
				if (dos!= null) {
					uploadCount = dos.size();
				}
				OmLogger.i(logTag, "Task completed uploadCount ", Integer.toString(uploadCount));
				if (uploadCount != Integer.MAX_VALUE) {
					uploadedBytes = uploadCount;
				}
				closeStream(in);
				closeStream(dos);			
				if (con != null) {
					con.disconnect();
				}
			}
			OmLogger.i(logTag, "Exiting upload task");
			// Stops the progress loop before handing back the result, whether or not the upload
			// succeeded.
			stopProgressUpdates();
			return new ResultListener(uploadedBytes, elapsedNanos, success);
		}
	
		private void closeStream(ByteArrayInputStream in) {
			try {
				if (in != null) { 
					in.close();
				}
			} catch (Exception e) {
				if (e != null) {
					OmLogger.e(logTag, "Exception:",e.getMessage());
				}
			}
		}
		
		private void closeStream(DataOutputStream os) {
			try {
				if (os != null) { 
					os.close();
				}
			} catch (Exception e) {
				if (e != null) {
					OmLogger.e(logTag, "Exception:",e.getMessage());
				}
			}
		}
		@Override
		public void doCleanUp() {
			super.doCleanUp();
			OmLogger.d(logTag, "doCleanUp");
			// Cleanup also stops the main-thread progress loop so it does not keep reposting.
			stopProgressUpdates();	
		}

		@Override
		protected ResultListener doInBackground(URL... url) {
			// Only the first URL is used.
			ResultListener uploadResult = performUpload(url[0]);
			return uploadResult;			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ResultListener result) {
			super.onPostExecute(result);
			// Only logs the result; the completion callback is issued by the Timer thread in
			// testStart.
			if (result != null) {
				long bytesDownloaded = result.getDataBytes();
				long timeTaken = result.getTimeTaken();
				boolean success = result.getStatus();
				OmLogger.i(logTag, "onPostExecute upload date: ", Long.toString(bytesDownloaded), "time Taken", Long.toString(timeTaken), "result: ", Boolean.toString(success));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
