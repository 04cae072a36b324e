/*
 * Robolectric run that starts WeBrowser and prints a text snapshot of the screen instead of
 * asserting anything. It waits for a page load or any dialog other than the progress dialog, then
 * reports 100% progress by hand so the finished-load path runs. It then lets 3 s of main-looper
 * time pass and prints the title, URL, foot-bar labels, splash state, showing alert dialogs and
 * the latest toast.
 */
package com.meldavex.WeBrowser.zsswjd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the real WeBrowser against the stand-in on server3g (127.0.0.1:8080) and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		WeBrowser a = Robolectric.buildActivity(WeBrowser.class).setup().get();
		ShadowWebView web = shadowOf(a.webView);
		// Each pass sleeps 100 ms of real time so background network threads can progress, then
		// runs the tasks posted to the main looper; 100 passes cap the wait at about 10 s.
		for (int i = 0; i < 100 && web.getLastLoadedUrl() == null && ShadowDialog.getLatestDialog() == a.progressDialog; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// An extra second and one more looper run pick up work posted just after the loop stopped.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		if (web.getLastLoadedUrl() != null) {
			// Robolectric's WebView loads nothing itself, so 100% is reported by hand, and only
			// when a URL was actually requested.
			web.getWebChromeClient().onProgressChanged(a.webView, 100);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StringBuilder screen = new StringBuilder("\n== 屏幕 ==\n标题: " + a.getTitle() + "\n网址: " + web.getLastLoadedUrl() + "\n底栏:");
		ViewGroup foot = a.findViewById(R.id.footBar);
		for (int i = 0; i < foot.getChildCount(); i++) {
			// Every foot-bar child is cast to TextView, so another view type there would throw
			// ClassCastException.
			screen.append(" [").append(((TextView) foot.getChildAt(i)).getText()).append(']');
		}
		screen.append("\n启动图: ").append(a.findViewById(R.id.splashscreen).isShown() ? "显示" : "已隐藏");
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) {
				screen.append("\n对话框: ").append(shadowOf((AlertDialog) d).getTitle()).append(" | ").append(shadowOf((AlertDialog) d).getMessage());
			}
		}
		System.out.println(screen.append("\n提示: ").append(ShadowToast.getTextOfLatestToast()));
	}
}
