/*
 * Robolectric tests for the WeBrowser activity, run against one OaServer that serves stubs/site on
 * a free port for the whole class. Before building an activity, each test writes the server
 * address to the shareDat preferences under server3g. Tests then run the main looper while
 * background threads reach the server, mostly through await. The tests cover the start page and
 * foot bar, connection and network failures, notification intents, menus, the back key, the push
 * service start, upgrade download and install, and naming of page downloads. Calls to System.exit
 * are turned into SecurityException by a security manager so tests can expect them.
 */
package com.meldavex.WeBrowser.zsswjd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import oa.OaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WeBrowserTest {
	static OaServer server;
	static String host;
	/**
	 * Home page path: loaded at start-up without an intent, and by the first options-menu item.
	 */
	static final String PAGE3 = "/zsswjd/_webrowser_page3.wml";

	@BeforeClass
	public static void startServer() throws Exception {
		server = new OaServer(0, new File("stubs/site"));
		host = "127.0.0.1:" + server.port();
	}

	@AfterClass
	public static void stopServer() {
		server.http.stop(0);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void allowExit() {
		// Removes the exit-blocking manager after every test so later tests and the JVM can exit
		// normally.
		System.setSecurityManager(null);
	}

	static ActivityController<WeBrowser> build(String svr, Intent intent) {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the address is stored before the activity is created;
		// the returned controller has not created it yet, and callers call setup.
		app.getSharedPreferences("shareDat", Context.MODE_PRIVATE).edit().putString("server3g", svr).commit();
		return Robolectric.buildActivity(WeBrowser.class, intent);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 15 s, running main-looper tasks between 20 ms sleeps so results posted
		// by background threads get delivered, and fails if the condition is still false at the
		// end.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static ShadowWebView web(WeBrowser a) {
		return shadowOf(a.webView);
	}

	/** Launches against the stand-in, waits for the page and the version check, and reports 100%. */
	static WeBrowser started() throws InterruptedException {
		WeBrowser a = build(host, null).setup().get();
		// Waiting for newVersionFound as well lets the version check finish, so its upgrade dialog
		// is already shown when later steps look at dialogs.
		await(() -> web(a).getLastLoadedUrl() != null && a.newVersionFound);
		// Robolectric's WebView loads nothing, so 100% is reported by hand to run the
		// finished-load path: dialog closed, title set, foot bar built.
		web(a).getWebChromeClient().onProgressChanged(a.webView, 100);
		return a;
	}

	static void forbidExit() {
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, so only exit is blocked.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				// Turns System.exit into an exception the test can expect while the JVM keeps
				// running.
				throw new SecurityException("exit");
			}
		});
	}

	static Dialog alert() {
		// The latest dialog shown, which may still be the progress dialog.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startLoadsTheHomePageAndBuildsTheFootBar() throws Exception {
		WeBrowser a = build(host, null).setup().get();
		await(() -> web(a).getLastLoadedUrl() != null);
		assertEquals("http://" + host + PAGE3, web(a).getLastLoadedUrl());
		// getNextStartedService returns the first service start recorded for this activity; the
		// push service gets sid zsswjd and the server address as svr.
		Intent push = shadowOf(a).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertEquals("zsswjd", push.getStringExtra("sid"));
		assertEquals(host, push.getStringExtra("svr"));
		await(() -> a.newVersionFound);

		// Before the load is finished, 40% updates both the dialog message and the progress text.
		web(a).getWebChromeClient().onProgressChanged(a.webView, 40);
		assertEquals("加载中 (40%)", shadowOf(a.progressDialog).getMessage().toString());
		assertEquals("40%", a.progressText.getText().toString());
		// At 100% the progress dialog closes, the title is set and the foot bar gets its two
		// buttons.
		web(a).getWebChromeClient().onProgressChanged(a.webView, 100);
		assertFalse(a.progressDialog.isShowing());
		assertEquals("移动OA", a.getTitle().toString());
		LinearLayout foot = a.findViewById(R.id.footBar);
		assertEquals(2, foot.getChildCount());
		assertEquals("通知公告", ((TextView) foot.getChildAt(0)).getText().toString());
		// A second 100% must leave the foot bar at two buttons, so it is built only once per load.
		web(a).getWebChromeClient().onProgressChanged(a.webView, 100);
		assertEquals(2, foot.getChildCount());

		// The splash is still visible right after loading, and it is gone once 3 s of looper time
		// has passed.
		View splash = a.findViewById(R.id.splashscreen);
		assertEquals(View.VISIBLE, splash.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void unreachableServerShowsAnAlertAndLoadsNothing() throws Exception {
		// Nothing is expected to listen on port 1, so the status check fails and the alert quotes
		// 500.
		WeBrowser a = build("127.0.0.1:1", null).setup().get();
		// Waits until the latest dialog is something other than the progress dialog.
		await(() -> alert() != a.progressDialog);
		assertEquals("无法连接移动OA服务器 (500)", shadowOf((AlertDialog) alert()).getMessage().toString());
		// Matches PageLoadTask's failure branch: the progress dialog is dismissed and no URL is
		// loaded.
		assertFalse(a.progressDialog.isShowing());
		assertNull(web(a).getLastLoadedUrl());
	}

	@Test
	public void emptyServerAddressAsksForOne() {
		// The assertion follows setup without idling the looper, so the alert for an empty address
		// must already be showing when setup returns.
		WeBrowser a = build("", null).setup().get();
		assertEquals("请先访问菜单指定移动OA服务地址", shadowOf((AlertDialog) alert()).getMessage().toString());
	}

	@Test
	public void noNetworkToastsAndExitsFiveSecondsLater() {
		ActivityController<WeBrowser> c = build(host, null);
		// The network is cleared before setup, since the check runs during start-up.
		ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WeBrowser a = c.setup().get();
		// The toast appears at once, but the activity finishes only after 5 s of looper time.
		assertEquals("请在连网后开启应用 ！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(a.isFinishing());
	}

	@Test
	public void notificationIntentsLoadTheirPage() throws Exception {
		String url = "http://" + host + PAGE3;
		// A url extra is loaded exactly as given.
		WeBrowser a = build(host, new Intent().putExtra("url", url)).setup().get();
		await(() -> url.equals(web(a).getLastLoadedUrl()));

		// sid and page extras map to /sid/_webrowser_pageN.wml, so page 4 gives
		// /zsswjd/_webrowser_page4.wml.
		Intent page = new Intent().putExtra("sid", "zsswjd").putExtra("page", "4");
		WeBrowser b = build(host, page).setup().get();
		await(() -> ("http://" + host + "/zsswjd/_webrowser_page4.wml").equals(web(b).getLastLoadedUrl()));

		// With pushbundleused set, the same extras start neither the push service nor a page load.
		// The 300 ms sleep and idle leave time for a background load to show up if one had
		// started.
		WeBrowser used = build(host, new Intent(page).putExtra("pushbundleused", "true")).setup().get();
		assertNull(shadowOf(used).getNextStartedService());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(web(used).getLastLoadedUrl());
	}

	@Test
	public void footBarButtonsLoadTheirPages() throws Exception {
		WeBrowser a = started();
		LinearLayout foot = a.findViewById(R.id.footBar);
		// The first button loads page 4 directly.
		foot.getChildAt(0).performClick();
		assertEquals("http://" + host + "/zsswjd/_webrowser_page4.wml", web(a).getLastLoadedUrl());

		a.closeOptionsMenu();
		// The second button opens the options menu instead of loading a page; that menu's first
		// item, 首页, loads the home page.
		foot.getChildAt(1).performClick();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals(2, menu.size());
		assertEquals("首页", menu.getItem(0).getTitle().toString());
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals("http://" + host + PAGE3, web(a).getLastLoadedUrl());
	}

	/** A build whose resources lack the first foot-bar item's name. */
	public static class FirstNameMissing extends WeBrowser {
		Resources resources;

		/**
		 * Wraps the real resources once and caches the wrapper. Its getIdentifier returns 0, which
		 * Android uses for "no such resource", only for menu_0_1_n, so the activity finds that
		 * name missing.
		 */
		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			if (resources == null) {
				resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String type, String pkg) {
						return "menu_0_1_n".equals(name) ? 0 : super.getIdentifier(name, type, pkg);
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void footBarSkipsAnItemWithoutAName() throws Exception {
		// build is called only to store the server address; its controller is dropped, and the
		// subclass is built instead.
		build(host, null);
		WeBrowser a = Robolectric.buildActivity(FirstNameMissing.class).setup().get();
		await(() -> web(a).getLastLoadedUrl() != null);
		web(a).getWebChromeClient().onProgressChanged(a.webView, 100);
		LinearLayout foot = a.findViewById(R.id.footBar);
		// Only the second configured item remains, and as the only button it opens the options
		// menu.
		assertEquals(1, foot.getChildCount());
		foot.getChildAt(0).performClick();
		assertEquals("首页", shadowOf(a).getOptionsMenu().getItem(0).getTitle().toString());
	}

	@Test
	public void optionsMenuRefreshesAndExits() throws Exception {
		WeBrowser a = started();
		a.openOptionsMenu();
		Menu menu = shadowOf(a).getOptionsMenu();
		// The first options item reloads the page once.
		assertEquals("刷新", menu.getItem(0).getTitle().toString());
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals(1, web(a).getReloadInvocations());
		forbidExit();
		// The exit item finishes the activity and then calls System.exit, which throws here;
		// isFinishing afterwards shows finish ran before the exit.
		assertThrows(SecurityException.class, () -> a.onOptionsItemSelected(menu.getItem(1)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyGoesBackThenNeedsTwoPressesToExit() throws Exception {
		WeBrowser a = started();
		web(a).setCanGoBack(true);
		// With history, the back key goes back in the WebView instead of warning.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, web(a).getGoBackInvocations());
		web(a).setCanGoBack(false);

		// Without history, the first press only warns. After 2 s of looper time the pending exit
		// has reset, so the next press, with the toast record cleared, warns again.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowToast.reset();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		forbidExit();
		// A second press right after the warning finishes the activity and exits.
		assertThrows(SecurityException.class, () -> a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(a.isFinishing());
	}

	@Test
	public void runningPushServiceIsNotStartedAgain() {
		ActivityController<WeBrowser> c = build(host, null);
		// Listing PushService among running services makes start-up skip starting it.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(c.get(), PushService.class);
		shadowOf((ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		assertNull(shadowOf(c.setup().get()).getNextStartedService());
	}

	@Test
	public void upgradeDownloadsAndInstallsTheApk() throws Exception {
		WeBrowser a = started();
		AlertDialog offer = (AlertDialog) alert();
		assertEquals("版本升级", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String hostId = host.replace(".", "").replace(":", "");
		DownloadManager.Request request = shadowOf(a.downloadManager).getRequest(a.downloadId);
		assertEquals("http://" + host + "/zsswjd/images/cd/Webrowser-" + hostId + "-zsswjd.apk", shadowOf(request).getUri().toString());
		String apk = shadowOf(request).getDestination().getPath();
		assertTrue(apk, apk.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/Webrowser-" + hostId + ".apk"));

		// The same completion broadcast is sent twice with the status changed in between. A
		// failure toasts and leaves the receiver registered, so the later success still reaches it
		// and starts the install.
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId);
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		a.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		a.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		// The install starts an ACTION_VIEW on the downloaded file with the APK MIME type.
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelledUpgradeDownloadsNothing() throws Exception {
		WeBrowser a = started();
		AlertDialog offer = (AlertDialog) alert();
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button must leave the download manager with no requests.
		assertEquals(0, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void onlyADifferentVersionIsOffered() throws Exception {
		// A second server serves a temporary folder so the version file can be rewritten between
		// checks; checkVersion is expected to read zsswjd/webrowserapkver/WeBrowser from it.
		File ver = new File(tmp.getRoot(), "zsswjd/webrowserapkver/WeBrowser");
		ver.getParentFile().mkdirs();
		Files.writeString(ver.toPath(), "{\"ver\":2}");
		OaServer other = new OaServer(0, tmp.getRoot());
		WeBrowser a = build("127.0.0.1:" + other.port(), null).setup().get();
		// ver 2 is offered at start-up, while 1, -1, non-JSON text and ver without a value are
		// not.
		await(() -> a.newVersionFound);
		for (String answer : new String[] {"{\"ver\":1}", "{\"ver\":-1}", "ver 2", "{\"ver\"}"}) {
			Files.writeString(ver.toPath(), answer);
			// The flag is cleared before each check, so only a new offer can set it again.
			a.newVersionFound = false;
			// checkVersion runs on the test thread here, and idle delivers any message it posts to
			// the main looper.
			a.checkVersion();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(answer, a.newVersionFound);
		}
		Files.writeString(ver.toPath(), "{\"ver\":2}");
		// With the server stopped the check fails and must not offer an upgrade, even though the
		// file still says 2.
		other.http.stop(0);
		a.checkVersion();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.newVersionFound);
	}

	@Test
	public void pageDownloadsAreNamedFromTheHeaderOrTheUrl() {
		WeBrowser a = build(host, null).setup().get();
		DownloadListener listener = web(a).getDownloadListener();
		// Encodes the header as UTF-8 and decodes those bytes as ISO-8859-1, giving the garbled
		// header that decodeMisreadUtf8 has to undo.
		String misread = new String("attachment; filename=\"报告.pdf\"".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		listener.onDownloadStart("http://" + host + "/zsswjd/file?id=7", "", misread, "application/pdf", 10);
		// With no header, the name comes from the URL's last path segment get plus the html
		// extension for text/html.
		listener.onDownloadStart("http://" + host + "/zsswjd/get?id=1", "", null, "text/html", 10);
		assertEquals("下载 get.html", ShadowToast.getTextOfLatestToast());
		ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(2, dm.getRequestCount());
		String downloads = "/" + Environment.DIRECTORY_DOWNLOADS + "/";
		// Requests are numbered in enqueue order, so request 0 is the PDF from the header and
		// request 1 is get.html.
		assertTrue(shadowOf(dm.getRequest(0)).getDestination().getPath().endsWith(downloads + "报告.pdf"));
		assertTrue(shadowOf(dm.getRequest(1)).getDestination().getPath().endsWith(downloads + "get.html"));
	}
}
