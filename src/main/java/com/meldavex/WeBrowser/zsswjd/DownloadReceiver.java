/*
 * Receives download-complete broadcasts and acts only on the download whose id WeBrowser keeps in
 * downloadId. A successful download is passed as a local file to installApk, and then the receiver
 * unregisters itself. A failed one posts DOWNLOADERROR to the browser's message handler. Any other
 * status leaves the receiver registered for a later broadcast.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	private final WeBrowser browser;

	public DownloadReceiver(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Broadcasts for other downloads, or with no id at all (read as -1), return here without
		// touching the download manager.
		if (id != browser.downloadId) {
			return;
		}
		Cursor cursor = browser.downloadManager.query(new DownloadManager.Query().setFilterById(id));
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				browser.installApk(new File(Uri.parse(localUri).getPath()));
				browser.unregisterReceiver(this);
			} else if (status == DownloadManager.STATUS_FAILED) {
				browser.messageHandler.sendEmptyMessage(WeBrowser.DOWNLOADERROR);
			}
		}
		cursor.close();
	}
}
