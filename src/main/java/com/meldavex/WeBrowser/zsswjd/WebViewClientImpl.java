/*
 * Keeps link navigation in the same WebView and, as the download listener, passes page downloads
 * to the system DownloadManager. Each download goes to the public Downloads folder under a derived
 * name, and a toast names the file. The enqueue result is not stored in downloadId, so
 * DownloadReceiver ignores these completions and nothing is installed.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewClientImpl extends WebViewClient implements DownloadListener {
	private final WeBrowser browser;

	public WebViewClientImpl(WeBrowser browser) {
		this.browser = browser;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// The name is built from the URL, the header after decodeMisreadUtf8 and the MIME type.
		// For example, a null header with .../get?id=1 and text/html gives get.html. A header
		// naming 报告.pdf whose UTF-8 bytes were read as ISO-8859-1 gives 报告.pdf again.
		String fileName = WeBrowser.buildFileName(url,
				contentDisposition == null ? null : WeBrowser.decodeMisreadUtf8(contentDisposition), mimetype);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(mimetype);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(browser, "下载 " + fileName, Toast.LENGTH_LONG).show();
	}
}
