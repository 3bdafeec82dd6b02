/*
 * Downloads one request at a time on the IntentService worker thread, reading the source URI,
 * target path, accept header, unacceptable MIME list and overwrite flag from the intent's extras,
 * then handing the transfer to FileDownloader_Fetcher with a DownloadProgressListener as its
 * callback. Each stage is announced as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR, CANCELLED) that copies the caller's extras and adds the source URI. A CANCEL action
 * arrives through onStartCommand on the main thread and sets volatile flags that the worker and
 * the listener read. currentUri and timestamp, written by onHandleIntent, decide whether a cancel
 * matches the running download.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() { super("FileDownloader"); }
	
	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
	 * to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, so a cancel reaches the listener of the fetch that is currently
	 * running.
	 */
	volatile DownloadProgressListener listener;
	
	private void broadcastError(String uri, String message, Intent intent) {
		// The caller's extras are copied first, so FROM_URI and ERROR_MESSAGE overwrite any caller
		// extras with the same keys.
		Intent localIntent = new Intent();
		localIntent.setAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String uri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	final class DownloadProgressListener implements FileDownloader_Fetcher.FetchCallback {
		private String uri;
		private Intent intent;
		private long totalBytes;
		
		volatile boolean cancelled;
		
		DownloadProgressListener(String uri, Intent intent) {
			this.uri = uri;
			this.intent = intent;
		}
		
		@Override
		public final int getBufferSize() { return Math.max((int)(totalBytes * 0.05), 2*1024*1024); }
		
		@Override
		public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
		
		@Override
		public final boolean reportProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(uri, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}
	}

	private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}
	private void broadcastDownloaded(String uri, String path, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns the target file after a successful fetch, or the existing file when overwriting is
	 * off. Returns null when an argument is null or an IOException occurs, and an ERROR is
	 * broadcast in the IOException case. When the target is a directory, the name that
	 * URLUtil.guessFileName derives from the URL is appended to it.
	 */
	private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeList, boolean overwrite, Intent callerIntent) {
		File result = null;
		if (fromUri != null && toFile != null) {		
			File file = new File(toFile);
			if (file.isDirectory()) {
				String name = URLUtil.guessFileName(fromUri, null, null);
				if (name == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, name);
			}
			if (overwrite || !file.exists()) {
				// Keep WiFi awake while the download runs.
				WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (wifiLock != null) {
						// A lock that is not reference-counted is freed by a single release. A
						// failed acquire is only logged, and the download goes on without the
						// lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					broadcastDownloading(fromUri, file.getAbsolutePath(), callerIntent);
					// The listener is assigned before the fetch starts, so a cancel that arrives
					// during the transfer can set its flag.
					listener = new DownloadProgressListener(fromUri, new Intent(callerIntent));
					FileDownloader_Fetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeList, listener);
					result = file;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), callerIntent);
				} finally {
					// Releasing in finally frees the lock after success, an IOException or an
					// unchecked exception alike.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else {
				// An existing file is kept without fetching, and the caller still receives
				// DOWNLOADED.
				result = file;
			}
		}
		return result;
	}

	private void broadcastDownloading(String uri, String path, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", uri);
		localIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging the listener makes a running fetch see the cancel at its next progress report.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
		// A timestamp of 0 means none was given, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.lorvivex.murottalalquran30juz.extra.TIMESTAMP", 0);
		String toFile = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.ACCEPT_HEADER");
		Collection<String> unacceptableMimeList = intent.getStringArrayListExtra("com.lorvivex.murottalalquran30juz.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.OVERWRITE", true);
		if (currentUri != null && toFile != null) {
			File result = downloadFile(currentUri, toFile, acceptHeader, unacceptableMimeList, overwrite, intent);
			// Cancellation is checked first, so a stopped download never also reports DOWNLOADED.
			// A null result here means an ERROR has already been broadcast.
			if (cancelled) {
				broadcastCancelled(currentUri, intent);
			} else if (result != null) {
				broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.lorvivex.murottalalquran30juz.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.lorvivex.murottalalquran30juz.extra.TIMESTAMP", 0);
				// A cancel request older than the running download does not apply to it.
				boolean appliesToCurrent = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
				// A cancel without a URI stops whatever is running, and an empty URI never
				// matches.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && appliesToCurrent)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// A fetch that has started reports CANCELLED itself when it stops.
					if (listener == null) {
						broadcastCancelled(currentUri, intent);
					}
					stopSelf();
				}
			}
		}
		// Every intent, CANCEL included, goes on to the base class, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
