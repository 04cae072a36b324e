/*
 * Hosts a WebView showing pages from serverHost under a session id, with a foot bar and option
 * menus described by string resources. onCreate configures the view, picks the first URL from push
 * extras or the default page and loads it on a PageLoadTask thread. When it did not load a push
 * target, it also starts PushService if it is not running, plus a VersionCheckTask thread.
 * onLoadFinished closes the progress dialog, offers an upgrade if newVersionFound is set, and
 * builds the foot bar. Worker code reports back by sending the integer codes below to
 * messageHandler.
 */
package com.meldavex.WeBrowser.zsswjd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WeBrowser extends Activity implements View.OnClickListener {

	/**
	 * 1-based index of the foot-bar button last tapped, or 0 when the menu was opened otherwise;
	 * onPrepareOptionsMenu reads it and resets it to 0.
	 */
	private int selectedMenu;
	/**
	 * Slot i holds the button for menu_0_(i+1); a slot stays null when that item has no _n name
	 * resource.
	 */
	private Button[] menuButtons;
	private LinearLayout footBarLayout;
	private Animation actionAnimation;

	
    /**
     * Reads the count stored at item 0, e.g. menu_0_0 for the foot bar. A missing resource gives
     * null, which parseInt rejects, so the count falls back to 0 and nothing is built.
     */
    private int getMenuCount(int menu)
    {
		int result = 0;
		try {
			String sCount=lookupMenuString(menu, 0,null);
			result=Integer.parseInt(sCount);
		} catch (Exception e) {
		}
		return result;
    }

	/**
	 * Builds menu_<menu>_<item>, plus _<keySuffix> when given, e.g. (0, 2, "u") gives menu_0_2_u,
	 * and reads it through getResourceString, so _u keys return full server URLs; null when
	 * missing.
	 */
	private String lookupMenuString(int menu, int item,String keySuffix) {
		String result=null;
		try {
			String key = "menu_" + menu + "_" + item;
			if(keySuffix!=null) key+="_"+keySuffix;
			result = getResourceString(key);
			System.out.println(key+"<|||||||||---|||||||||||||||||||||||||||||||||||||||||||>"+result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	Handler messageHandler = new MessageHandler(this);
	BroadcastReceiver downloadReceiver = new DownloadReceiver(this);
	String serverHost = "";
	private String versionCode = "";
	private String sid = null;
	WebView webView;
	ProgressDialog progressDialog;
	
	JsBridge bridge;
	boolean pageLoaded = false;
	boolean extraFlag=false;
	boolean exitPending = false;
	boolean newVersionFound = false;
	Thread workerThread = null;
	long downloadId;
	DownloadManager downloadManager;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Adds one weight-1 button per named foot-bar item so they share the bar width equally, then
	 * wires each to onClick. Runs from onLoadFinished only while the no_footBar resource is
	 * absent.
	 */
	final void buildFootBar() {
		footBarLayout = findViewById(R.id.footBar);
		int menuCount = getMenuCount(0);
		menuButtons = new Button[menuCount];
		for(int i = 1; i < menuCount + 1; i++){
			String name = lookupMenuString(0,i, "n");
			if(name!=null) {
				menuButtons[i - 1] = new Button(this);
				menuButtons[i - 1].setText(name);
				menuButtons[i - 1].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
				footBarLayout.addView(menuButtons[i - 1]);
			}
		}
		for(int i = 0; i < menuButtons.length; i++) {
			if(menuButtons[i]!=null)
				menuButtons[i].setOnClickListener(this);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		serverHost=getResources().getString(R.string.server3g) ;
		versionCode=getResources().getString(R.string.versionCode);
		super.onCreate(savedInstanceState);
		String default3g = getResourceString("server3g");
		SharedPreferences settings=this.getSharedPreferences("shareDat", MODE_PRIVATE);
		// The saved server3g preference replaces the resource value, falling back to that same
		// resource, so a stored address wins.
		serverHost = settings.getString("server3g",default3g);
		
		// Window features must be requested before setContentView, which is why both
		// requestFeature calls come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		String no_headBarValue = getResourceString("no_headBar");
		if(no_headBarValue!=null){
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.main);
		// sid has to be set before any _u or _url resource is read, since getResourceString puts
		// it into those URLs.
		sid = getResourceString("webrowser_sid");
		bridge = new JsBridge(this);
		progressText = findViewById(R.id.progresstxt);
		if(no_headBarValue!=null){
			findViewById(R.id.headBar).setVisibility(View.GONE);
		}
		footBarValue = getResourceString("no_footBar");
		if(footBarValue!=null){
			findViewById(R.id.footBar).setVisibility(View.GONE);
		} 
		
		webView = findViewById(R.id.webView);
		
		WebSettings webSettings = webView.getSettings();
		String versionName = getResourceString("versionName");
		webSettings.setUserAgentString(webSettings.getUserAgentString()+" Acmesoft WeBrowser "+versionName);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.requestFocusFromTouch();
		
		// Indeterminate, cancelable dialog made partly transparent with almost no dimming behind
		// it; onLoadFinished dismisses it.
		progressDialog = ProgressDialog.show(this, "", "加载中 (10%)", true);
		progressDialog.setCancelable(true);
		Window dialogWindow = progressDialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.alpha = 0.6f;
		params.dimAmount=0.00001f;
		dialogWindow.setAttributes(params);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebChromeClient(new WebChromeHandler(this));
		webViewClient = new WebViewClientImpl(this);
		
		webView.setDownloadListener(webViewClient);
		webView.setWebViewClient(webViewClient);
		goneAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_gone);
		actionAnimation  = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
		boolean alreadyloadPushUrl = false;
		boolean startPush = false;

		Intent appIntent = getIntent();
		Bundle appBundle = appIntent.getExtras();
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean netIsOn=(networkInfo!=null)&&networkInfo.isConnectedOrConnecting();
		if(netIsOn){
			if (appBundle != null) {
				// The marker is written into the activity's own intent, so a later onCreate with
				// the same intent returns early, without loading, starting the push service or
				// checking the version.
				if (appBundle.getString("pushbundleused") == null) {
					String extraSessionId = appBundle.getString("sid");
					String page = appBundle.getString("page");
					String url = appBundle.getString("url");
					appIntent.putExtra("pushbundleused", "true");
					if (extraSessionId != null && page != null || url!=null) {
						loadInBackground(url ==null? "http://" + serverHost + "/" + extraSessionId+ "/_webrowser_page" + page+ ".wml":url);
						alreadyloadPushUrl = true;
					}
				} else {
					// push bundle already handled: nothing more to do
					return;
				}
			}
			if (!alreadyloadPushUrl) {
				// Without a configured host only an alert is shown, yet the push service and
				// version check still start.
				if ("".equals(serverHost))
					showAlert("请先访问菜单指定移动OA服务地址");
				else
					loadInBackground("http://" + serverHost + "/" + sid+ "/_webrowser_page3.wml");
				startPush = true;
			}
		}else{
			Toast.makeText(this, "请在连网后开启应用 ！", Toast.LENGTH_LONG).show();
			startPush=true;
			// Offline, the push service and version check are still started, and the page goes
			// back or a delayed BackPressResetTask is posted.
			goBackOrDelayExit();
		}
		
		if (startPush) {
			String className= getClass().getName();
			// Cuts the class name at its last .WeBrowser, so
			// com.meldavex.WeBrowser.zsswjd.WeBrowser gives
			// com.meldavex.WeBrowser.zsswjd.PushService, matched against running services.
			String pushServiceName = className.substring(0,className.lastIndexOf(".WeBrowser"))+ ".PushService";
			ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first 30 running services are scanned; if PushService is not among them, a
			// start command with the current sid and serverHost is sent.
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(30);
			boolean pushServiceRunning = false;
			for(int i = 0; i < services.size(); i++) {
				String serviceName=services.get(i).service.getClassName();
				if(pushServiceName.equals(serviceName)){
					pushServiceRunning=true;
					break;
				}
			}
			if(!pushServiceRunning){
				Intent intent = new Intent(this, PushService.class);
				Bundle bundle = new Bundle();
				bundle.putString("sid", sid);
				bundle.putString("svr", serverHost);
				intent.putExtras(bundle);
				startService(intent);
			}
			
			new Thread(new VersionCheckTask(this)).start();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		// Maps the tapped button back to its 1-based menu number; any other view leaves
		// selectedMenu unchanged before the options menu opens.
		for(int i = 0; i < menuButtons.length ; i++) {
			if(v == menuButtons[i]) {
				selectedMenu = i + 1;
			}
		}
		openOptionsMenu();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// 0 gives the default items: reload (Menu.FIRST) and exit (Menu.FIRST + 1), matched in
		// onOptionsItemSelected.
		if(this.selectedMenu == 0) {
			menu.add(Menu.NONE, Menu.FIRST, 1, "刷新");
			menu.add(Menu.NONE, Menu.FIRST + 1, 2, "退出");
		}
		else if(footBarValue==null){
			// The _t resource picks the behaviour: u loads menu_0_<n>_u at once and leaves the
			// menu empty, m fills it with submenu items whose group id is the button number.
			String type = lookupMenuString(0,this.selectedMenu, "t");
			if(type!=null)
			if("u".equals(type)) {
				webView.loadUrl(lookupMenuString(0,this.selectedMenu, "u"));
			}
			else if("m".equals(type))
			{
				int menuCount = getMenuCount(this.selectedMenu);
				for(int i = 1; i < menuCount + 1; i++){
					String name = lookupMenuString(this.selectedMenu,i, "n");
					if(name!=null)
						menu.add(this.selectedMenu, i, i, name);
				}
			}
		}
		this.selectedMenu = 0;
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group Menu.NONE holds the default items; any other group is a foot-bar submenu whose
		// item URL is menu_<group>_<item>_u.
		if(item.getGroupId() == Menu.NONE) {
			switch(item.getItemId()){
			case Menu.FIRST:
				webView.reload();
				break;
			case Menu.FIRST + 1:
				finish();
				System.exit(0);
				break;
			case Menu.FIRST + 2:
				if (webView.canGoForward())
					webView.goForward();
				break;
			case Menu.FIRST + 3: 
				finish();
				break;
			}
		}else{
			webView.loadUrl(lookupMenuString(item.getGroupId(),item.getItemId(), "u"));
		}
		return super.onOptionsItemSelected(item);
	}
	
	private String getResourceString(String name) {
		Resources res = getResources();
		int resId = res.getIdentifier(name, "string", getPackageName());
		String value = null;
		if(resId > 0) {
			value = res.getString(resId);
			if(value!=null)
				if((name.indexOf("_u") == name.length() - 2) || (name.indexOf("_url") == name.length() - 4)) {
					value = "http://" + serverHost + "/" + sid + "/" + value;
				}
		}
		return value;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks WebView history; with none left, the first press sets exitPending,
		// shows a toast and queues EXIT_RESET two seconds later, and a press while exitPending is
		// still set ends the process.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView.canGoBack()){
				webView.goBack();
			}
			else if(!exitPending){
				exitPending = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_LONG).show();
				Message message = new Message();
				message.what=EXIT_RESET;
				messageHandler.sendMessageDelayed(message, 2000);
			}else{
				finish();
				System.exit(0);
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	/**
	 * Goes back one page if possible, otherwise posts a BackPressResetTask to run five seconds
	 * later on messageHandler.
	 */
	final void goBackOrDelayExit(){
		if(webView.canGoBack()){
			webView.goBack();
		}
		else{
				messageHandler.postDelayed(new BackPressResetTask(this), 5000);
		}
	}
	
	/** Called once loading has finished: offers an upgrade if one was found and shows the foot bar. */
	void onLoadFinished() {
		progressDialog.dismiss();
		if (newVersionFound) {
			newVersionFound = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("版本升级");
			builder.setMessage("最新版本发布，建议立即更新");
			builder.setPositiveButton("确定", new UpgradeConfirmListener(this));
			builder.setNegativeButton("取消", new UpgradeCancelListener(this));
			builder.create().show();
		}
		Message message = new Message();
		message.what = HIDE_SPLASH;
		messageHandler.sendMessageDelayed(message, 3000);
		setTitle(R.string.app_name);
		progressText.setText("");
		pageLoaded = true;
		if (footBarValue == null) {
			buildFootBar();
		}
	}
	
	public static final String buildFileName(final String url, final String contentDisposition, final String mimetype){
        String filename = null;
        String extension = null;
        
        // Try the content disposition first
        if (contentDisposition != null) {
            filename = parseFileName(contentDisposition);
            if (filename != null) {
                // Keeps only the part after the last slash, so a/b.pdf becomes b.pdf.
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }
        
        // If all the other http-related approaches failed, use the plain uri
        if (filename == null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf('?');
                // If there is a query string strip it, same as desktop browsers
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                // A URL ending in / has no file segment, so filename stays null and the generic
                // name is used.
                if (!decodedUrl.endsWith("/")) {
                    int index = decodedUrl.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = decodedUrl.substring(index);
                    }
                }
            }
        }
        
        // Finally, if couldn't get filename from URI, get a generic filename
        if (filename == null) {
            filename = "downloadfile";
        }
        
        // Split filename between base and extension
        // Add an extension if filename does not have one
        int dotIndex = filename.indexOf('.');
        if (dotIndex < 0) {
            if (mimetype != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            if (extension == null) {
                if (mimetype != null && mimetype.toLowerCase().startsWith("text/")) {
                    if (mimetype.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (mimetype != null) {
                // Compare the last segment of the extension against the mime type.
                // If there's a mismatch, use the extension of the mime type.
                int lastDotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        filename.substring(lastDotIndex + 1));
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimetype)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }
        
        filename = filename + extension;
        
        return filename;
	}
	
	/** Reverses text whose UTF-8 bytes were decoded as Latin-1 characters. */
	static String decodeMisreadUtf8(String s) {
		// getBytes uses the platform default charset, UTF-8 on Android, so a misread char
		// U+0080..U+00BF becomes C2 xx and U+00C0..U+00FF becomes C3 xx; reversing gives the
		// original bytes, e.g. U+00E4 is C3 A4, and A4 + 0x40 = E4.
		byte[] bytes = s.getBytes();
		byte[] decoded = new byte[bytes.length];
		int count = 0;
		int i = 0;
		while (i < bytes.length) {
			int b0 = bytes[i] & 0xff;
			if (b0 < 0x80) {
				decoded[count] = (byte) b0;
				i++;
				count++;
				continue;
			}
			// A lead byte at the end, or any pair other than C2 80..BF or C3 80..BF, stops the
			// scan; only bytes decoded before it are kept.
			if (i + 1 >= bytes.length) {
				break;
			}
			int b1 = bytes[i + 1] & 0xff;
			if (b0 == 0xC2 && b1 >= 0x80 && b1 <= 0xBF) {
				decoded[count] = (byte) b1;
				i += 2;
				count++;
				continue;
			}
			if (b0 != 0xC3 || b1 < 0x80 || b1 > 0xBF) {
				break;
			}
			decoded[count] = (byte) (b1 + 0x40);
			i += 2;
			count++;
		}
		byte[] result = new byte[count];
		System.arraycopy(decoded, 0, result, 0, count);
		try {
			s = new String(result, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * Matches only the attachment form, up to the end of the header; group 1 captures an optional
	 * quote and the backreference requires the same quote to close, so attachment;
	 * filename="b.pdf" yields b.pdf in group 2.
	 */
	private final static Pattern filenamePattern =
		Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
	private static String parseFileName(String contentDisposition) {
			try {
					Matcher m = filenamePattern.matcher(contentDisposition);  
					if (m.find()) {    
							return m.group(2);  
					}   
			} catch (IllegalStateException ex) { 
					// This function is defined as returning null
					// when it can't parse the header   
			}       
			return null;
	}
	/**
	 * Sends a HEAD request with 10-second connect and read timeouts and returns its status code;
	 * protocol or I/O failures leave the 500 default, so callers see them as a server error.
	 */
	static int getHttpStatus(String url) {
		int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse resp = httpClient.execute(httpHead);
			StatusLine statusLine = resp.getStatusLine();
			statusCode = statusLine.getStatusCode();
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} 
		return statusCode;
	}
	private void loadInBackground(String url) {
		new Thread(new PageLoadTask(this,url)).start();
	}
	public final void checkVersion() {
		try {
			sid = getResources().getString(R.string.webrowser_sid);
			// 得到JSON数据
			String url = "http://" + serverHost + "/" + sid
					+ "/webrowserapkver/WeBrowser";
			URL versionUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) versionUrl
					.openConnection();
			connection.setConnectTimeout(5000);
			InputStream in = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					"utf-8"));
			StringBuilder body = new StringBuilder();
			String str = null;
			while ((str = br.readLine()) != null) {
				body.append(str);
			}
			in.close();
			String json = body.toString();
			int i1 = json.indexOf("{");
			int i2 = json.indexOf(":");
			int i3 = json.indexOf("}");

			if (i1 < 0 || i2 <= i1 || i3 <= i2) {
				Message message = new Message();
				message.what = NOVERFOUND;
				messageHandler.sendMessage(message);
				return;
			}
			String jsonVer = json.substring(i2 + 1, i3);
			if (!"-1".equals(jsonVer) && !versionCode.equals(jsonVer)) {
				Message message = new Message();
				message.what = NEWVERSION;
				messageHandler.sendMessage(message);
			}
		} catch (Exception e) {
			Message message = new Message();
			message.what = NOVERFOUND;
			messageHandler.sendMessage(message);
			e.printStackTrace();
		}
	}
	protected final void installApk(File dlcache) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(dlcache), "application/vnd.android.package-archive");
		startActivity(intent);
	} 
	public final void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new AlertListener(this));
		builder.show();
	}
	
	/**
	 * Registers downloadReceiver for ACTION_DOWNLOAD_COMPLETE before enqueuing, then has
	 * DownloadManager fetch this host's APK into the public Downloads folder; downloadId
	 * identifies the request, and any exception sends DOWNLOADERROR.
	 */
	protected final void downloadApk() {
		String compactHost = serverHost.replace(".", "").replace(":", "");
		try {
			registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			log("24");
			String url = "http://"+ serverHost + "/" + sid+ "/images/cd/Webrowser-"+compactHost+"-" + sid + ".apk";
			Toast.makeText(this,"下载中...,完成后自动安装", Toast.LENGTH_LONG).show();
			log(url);
			DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
			log("21");
			downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			downloadRequest.setAllowedOverRoaming(false);
			String mimeString = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(url));
			downloadRequest.setMimeType(mimeString);

			downloadRequest.setShowRunningNotification(true);
			downloadRequest.setVisibleInDownloadsUi(true);
			downloadRequest
					.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS,
							"Webrowser-"+compactHost+".apk");
			downloadRequest.setTitle("Webrowser.apk");
			downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
			log("22");
			downloadId = downloadManager.enqueue(downloadRequest);
			log("23");
		} catch (Exception e) {
			Message message = new Message();
			message.what = DOWNLOADERROR;
			messageHandler.sendMessage(message);
			e.printStackTrace();
		}
	}
	
	private static void log(String s){
		System.out.println("WeBrowser: .................. " + s);
	}
	
	public static final int EXIT_RESET = 1005;
	public static final int HIDE_SPLASH = 1004;
	public static final int DOWNLOADERROR = 1003;
	public static final int NEWVERSION = 1001;
	public static final int NOVERFOUND = 1002;
	TextView progressText = null;
	/**
	 * Holds the no_footBar resource; non-null hides the foot bar, skips buildFootBar in
	 * onLoadFinished and turns off button menus in onPrepareOptionsMenu.
	 */
	String footBarValue = null;
	WebViewClientImpl webViewClient = null;



	Animation goneAnimation = null;

	
	protected void onResume()   
    {  
        super.onResume();  
    } 
}
