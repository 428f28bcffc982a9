/*
 * Hosts a set of seven layout WebViews behind a splash screen, loads a start page into slot 2, and
 * lets deep-link intents and page JavaScript open URLs in chosen slots and run scripts in them.
 * openPage turns a pipe-separated flag string into a WebPageSetting, creates or reuses the WebPage
 * for a slot, queues pending scripts and loads the URL. Each WebPage drains its script queue when
 * a page finishes loading, which can forward scripts to other slots. curIdx tracks the topmost
 * visible slot and drives back-key handling, and the splash hides only once the primary page has
 * loaded and the 1.5 second timer has fired.
 */
package com.quadaren.shopfeeback_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends Activity {
	
    private Context mContext;
	/**
	 * Slots 0 to 6 map one-to-one onto the layout WebViews; slot 2 is the main page, and openPage
	 * only fills a slot that is null or gets a new setting string.
	 */
	private WebPage[] page = new WebPage[7];
    /**
     * Highest visible slot index, raised in the WebPage constructor and lowered by onBackPressed;
     * it stays -1 until a visible page is built.
     */
    private int curIdx = -1;
    private String starting_url;
    /**
     * Flags in the order openPage parses them: timestamp, clear history, clear cache, JavaScript,
     * chrome client, loading indicator, visible, primary, so this value turns on everything except
     * cache clearing.
     */
    private String starting_setting = "t|t|f|t|t|t|t|t";
    /**
     * Same order as starting_setting, but with no timestamp and not primary, so pages opened with
     * it never end the splash.
     */
    private String simple_setting = "f|t|f|t|t|t|t|f";
	private Runnable mRunnable;
	private Handler mHandler;
    
    private boolean isSplashLoading = true;
    private boolean isMainPageLoadComplete = false;
    private boolean isRunnableRun = false;
    /**
     * Whole seconds of the last back press that did not exit; starts at 0 so the first press never
     * exits.
     */
    private Long backKeyTS = 0L;
    /**
     * Concurrent because getLocation adds from the JavaScript bridge thread while onDestroy
     * iterates on the UI thread.
     */
    private Queue<LocationListener> locationListeners = new ConcurrentLinkedQueue<LocationListener>();
    
	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        starting_url = "http://webapp.example/main/wb/app.php";
        
        // proc_custom_url returns 2 when the launch intent already opened the main slot, so the
        // start page is loaded only when the intent did not fill it.
        if(proc_custom_url(getIntent())!=2){
        	openPage(starting_url,2,starting_setting,null);
        }

        mRunnable = new Runnable() {
			@Override
			public void run() {
				isRunnableRun = true;
				checkSplash();				
			}
		};	
	    mHandler = new Handler();
	    // The splash needs both this timer and the primary page's onPageFinished; checkSplash runs
	    // from each, and whichever comes second hides it.
	    mHandler.postDelayed(mRunnable, 1500);	// run after 1.5 sec   
	}
	
	public void onNewIntent(Intent i){
		// Handles deep links that arrive while the activity already runs, using the same rules as
		// at launch.
		proc_custom_url(i);
	}
	
	private void checkSplash(){
		// isSplashLoading is cleared here, so the splash views are hidden at most once.
		if(isSplashLoading==true && isMainPageLoadComplete==true && isRunnableRun==true){
			isSplashLoading = false;
			findViewById(R.id.splash_bg).setVisibility(View.INVISIBLE);
			findViewById(R.id.splash_text).setVisibility(View.INVISIBLE);
		}
	}

	
	public String addTimestampToUrl(String url_in){
		String url = url_in;
		// The seconds value is appended as a bare parameter with no name, e.g. at 1000 seconds
		// "a.php" becomes "a.php?1000" and "a.php?x=1" becomes "a.php&1000" after "x=1".
		if(url.contains("?")){
			url += "&" + System.currentTimeMillis()/1000;
		}else{
			url += "?" + System.currentTimeMillis()/1000;
		}
		return url;
	}
	
	/**
	 * Reads the intent's t (slot), u (URL), sl (script) and s (setting) query parameters; returns
	 * the slot acted on, or -1 if there was no data or neither u nor sl.
	 */
	private int proc_custom_url(Intent intent){
		Uri data = intent.getData();
		int target = -1;
		if( data != null ) {
        	if(data.getQueryParameter("t") != null) try{ target = Integer.parseInt(data.getQueryParameter("t")); }catch(NumberFormatException e){}
        	// Only slots 0 to 4 may be chosen from a link; anything else, including a non-numeric
        	// t, falls back to the current slot.
        	if(target<0 || target>=5){
        		target = curIdx;
        	}
	    	String sl = data.getQueryParameter("sl");
	    	String url = data.getQueryParameter("u");
	    	String setting = data.getQueryParameter("s");
	    	if(url != null){
	    		// target is still -1 only when no page is visible yet, so the link opens the main
	    		// slot with the start-up flags.
	    		if(target == -1) {
	    			target = 2; // to main page
	    			if(setting == null) setting = starting_setting; // if no setting, set default setting
	    		}
	    		
	    		Queue<ScriptQueue> sq = new LinkedList<ScriptQueue>();
	    		// The script is queued rather than run, so it executes in onPageFinished once the
	    		// new URL has loaded.
	    		if( sl != null ) sq.offer(new ScriptQueue(target, sl));
	    		
	    		target = openPage(url, target, setting, sq);
	    	}else if( sl != null){
	    		if(target == -1) {
	    			target = 2; // to main page
	    			if(setting == null) setting = starting_setting; // if no setting, set default setting
	    		
	    			Queue<ScriptQueue> sq = new LinkedList<ScriptQueue>();
	    			sq.offer(new ScriptQueue(target, sl));
	    			
	    			target = openPage(starting_url, target, setting, sq);
	    			
	    		}else if(page[target] != null){
	    			page[target].runScriptNow(sl);
	    		}else{
	    			page[curIdx].runScriptNow(sl);
	    			target = curIdx;
	    		}
	    	}else{	// if there is no u and no sl, do nothing.
	    		target = -1;
	    	}
		}
	
		return target;
	}

	
	@SuppressLint("NewApi")
	private int openPage(String url_in, int target, String setting_str, Queue<ScriptQueue> sq){
		String url = url_in;
 		if(url==null){
			target = -1;
		}else{
			// Direct calls may address slots 5 and 6, which link parameters cannot reach.
			if(target<0 || target>6){
				target = curIdx;
			}
			
			WebPageSetting pageSetting = new WebPageSetting();
			boolean isNewSetting = false;
			if(setting_str != null){
				isNewSetting = true;
				// Tokens map by position; any token other than "t" is false, missing positions
				// keep the WebPageSetting defaults and positions past 7 are ignored. For example
				// "f|t" clears history and leaves every other flag at its default.
				String[] setting_arr = setting_str.split("\\|");
				for(int i=0;i<setting_arr.length;i++){
					boolean value = false;
					if(setting_arr[i].equals("t")) value = true;
					switch(i){
					case 0: // addTimestamp
						if(value == true) url = addTimestampToUrl(url);
						break;
					case 1: // clearHistory
						pageSetting.is_clearHistory = value;
						break;
					case 2: // clearCache
						pageSetting.is_clearCache = value;
						break;
					case 3: // setJavaScriptEnabled
						pageSetting.is_setJavaScriptEnabled = value;
						break;
					case 4: // setWebChromeClient
						pageSetting.is_setWebChromeClient = value;
						break;
					case 5: // isLoadingImg
						pageSetting.is_loadingImg = value;
						break;
					case 6: // isVisibility
						pageSetting.visibility = value;
						break;
					case 7: // isPrimary
						pageSetting.is_primary = value;
						break;
					}
				}
			}
			
			// A null setting string reuses the existing WebPage and its old flags; a given string
			// always builds a fresh one, re-running the constructor on the same WebView.
			if(isNewSetting==true || page[target] == null){
				page[target] = new WebPage(target, pageSetting);
			}

			
			// Scripts are queued before load so they wait for this load's onPageFinished.
			if( sq != null ){
				for(;;){
					ScriptQueue row = sq.poll();
					if(row==null)break;
					page[target].addScriptOnLoad(row);
				}
			}
			page[target].load(url);
		}
		
		return target;
	}
		
	private void openPop2(){
		findViewById(R.id.pop2).setVisibility(View.VISIBLE);
		openPage("http://www.naver.com",5,simple_setting,null);
		openPage("http://www.daum.net",6,simple_setting,null);

	}
	
    @Override
	public void onBackPressed() {
		// Order matters: history back first, then closing upper slots, and only on slot 2 or below
		// the double-press exit.
		if(page[curIdx].webview.canGoBack()){
			page[curIdx].webview.goBack();
		}else if(curIdx>2){
			page[curIdx].close();
			curIdx--;
			// If the slot below is empty or already closed, control drops straight to the main
			// slot instead of stepping through blanks.
			if(curIdx>2 && (page[curIdx]==null || page[curIdx].isBlank==true)){
				curIdx = 2;
			}
		}else{
			Long tsLong = System.currentTimeMillis()/1000;
		    // Seconds are truncated, so presses at 100.9 s and 101.1 s give 101 - 100 = 1 and
		    // exit, while presses about two whole seconds apart do not.
		    if(tsLong-backKeyTS < 2){
		    	super.onBackPressed();
		    }
		    backKeyTS = tsLong;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops a pending splash timer and every location listener registered through getLocation
		// before the activity goes away.
		mHandler.removeCallbacks(mRunnable);
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for(LocationListener listener : locationListeners) mLocationManager.removeUpdates(listener);
	    super.onDestroy();
	}
	
	/**
	 * Field defaults apply when no setting string is given or it is shorter than eight flags;
	 * view_id is filled in by the WebPage constructor.
	 */
	public class WebPageSetting{
		public boolean is_clearHistory = false;
		public boolean is_clearCache = false;
		public boolean is_setJavaScriptEnabled = true;
		public boolean is_setWebChromeClient = true;
		public boolean is_loadingImg = true;	// do loading text
		public boolean visibility = true;	// view
		public boolean is_primary = false;
		public String JavascriptInterfaceName = "mbSSS";
		public int view_id;
	};
	
	public class WebPage {
	    private WebView webview;
	    public boolean isBlank = true;
	    public boolean isLoading = false;
		/**
		 * Index i of this array is the layout WebView for slot i, which is why slots run from 0 to
		 * 6.
		 */
		int[] ids = {R.id.webView0, R.id.webView1, R.id.webView2, R.id.webView3, R.id.webView4, R.id.webView5, R.id.webView6};
	    private Queue<ScriptQueue> SQ = new LinkedList<ScriptQueue>();	// script queue
	    private WebPageSetting setting;
    	private int this_idx;
    	
	    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	    WebPage(int idx, WebPageSetting setting_in){
	    	// With a bad index or null setting nothing is set, leaving webview null.
	    	if(idx>=0 && idx<=6 && setting_in!=null){
	    		this_idx = idx;
	    		setting = setting_in;
	    		setting.view_id = ids[idx];

	    		Log.d("WebPage idx",idx+"");
	    		Log.d("WebPage pageSetting", print_page_setting(setting));
	    		
	    		this.webview = findViewById(setting.view_id);
	            this.webview.getSettings().setBuiltInZoomControls(true);
	            this.webview.getSettings().setSupportZoom(true);
	            this.webview.getSettings().setUseWideViewPort(true);

	    		if(setting.is_clearCache==true) this.webview.clearCache(true); // cache clear upon init
	    		if(setting.is_setJavaScriptEnabled==true) this.webview.getSettings().setJavaScriptEnabled(true); // setJavaScriptEnabled
	    		if(setting.is_setWebChromeClient==true) this.webview.setWebChromeClient(new WebChromeClient());	    		// setWebChromeClient
	    		if(setting.JavascriptInterfaceName!="none") this.webview.addJavascriptInterface(new JavaScriptInterface(idx), setting.JavascriptInterfaceName);
	    		if(setting.visibility==true){
		    		runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
					    	 findViewById(setting.view_id).setVisibility(View.VISIBLE);
					     }
		    		});
	    		}else{
		    		runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
					    	 findViewById(setting.view_id).setVisibility(View.INVISIBLE);
					     }
		    		});
	    		}

	    		// Invisible pages never become current, so back handling and fallback targets skip
	    		// them.
	    		if(idx>curIdx && setting.visibility==true){
	    			curIdx = idx;
	    		}
	    		
	    		Log.d("WebPage setWebViewClient", "start");
	    		this.webview.setWebViewClient(new WebViewClient() {
					public void onPageStarted(WebView view, String url, Bitmap favicon){
						isLoading = true;
	    		    	if(isSplashLoading==false && setting.is_loadingImg==true){
	    		    		if(!url.equals("about:blank")){
	    		    			findViewById(R.id.loading).setVisibility(View.VISIBLE);
	    		    		}
	    		    	}
					}
					public void onPageFinished(WebView view, String url){
						isLoading = false;
						// Only a primary page can satisfy the splash condition.
						if(setting.is_primary==true){
		    		    	if(isMainPageLoadComplete==false){
		    		    		isMainPageLoadComplete = true;
		    		    	}
		    		    	checkSplash();
						}
						if(setting.is_clearHistory==true){
			    			webview.clearHistory();
		    		    	// History is cleared once, after the first load, then the flag is
		    		    	// turned off for later loads on this page.
		    		    	setting.is_clearHistory = false;
						}
						if(url.equals("about:blank")){
			    			// close loads about:blank, so this drops history and any scripts still
			    			// waiting for the closed page.
			    			webview.clearHistory();
							// reset SQ
							clearSQ();
						}
						for(;;){
							ScriptQueue q = SQ.poll();
							if(q==null)break;
							// Scripts for this slot run as javascript: URLs here; scripts for
							// slots 0 to 4 elsewhere are handed to that page, and entries with
							// other targets are dropped.
							if(q.target>=0 && q.target<5){
								if(q.target==this_idx){
									load("javascript:"+q.script);
								}else{
									page[q.target].runScriptNow(q.script);
								}
							}
						}
					}
					@SuppressWarnings("deprecation")
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Any load error in any slot closes the whole activity after the toast.
						Toast.makeText(MainActivity.this.mContext, "Not connected to a Network.",
								Toast.LENGTH_LONG).show();
						finish();
					}
	    		});
	    		Log.d("WebPage finish","");
	    	}
	
	    }
	    
	    public void load(String url){
        	this.webview.loadUrl(url);
	        // Marks the slot as in use; close sets it back so onBackPressed can skip blank slots.
	        isBlank = false;
	    }
	    public void addScriptOnLoad(ScriptQueue q){
	    	SQ.offer(q);
	    }
	    public void runScriptNow(String script){
	    	// While a load is in progress the script is also queued, so it runs now and again
	    	// after onPageFinished drains the queue.
	    	if(isLoading==true){
	    		SQ.offer(new ScriptQueue(this_idx, script));
	    	}
        	load("javascript:"+ script);	// always run-now
	    }
	    public void clearSQ(){
	    	SQ.clear();
	    }
	    public void close(){
	    	// Loading about:blank fires onPageFinished, which clears this page's history and
	    	// script queue.
	    	this.webview.loadUrl("about:blank");
	    	this.webview.setVisibility(View.INVISIBLE);
	    	isBlank = true;
	    }
	}
	
	/**
	 * Pairs a script with the slot it must run in, so one page's load can trigger scripts on
	 * another.
	 */
	public class ScriptQueue{
		public int target;
		public String script;
		ScriptQueue(int target_in, String script_in){
			target = target_in;
			script = script_in;
		}
	}
		
	/**
	 * Exposed to page JavaScript under the name in WebPageSetting; idx records which slot's page
	 * calls it, for callbacks and relative targets.
	 */
	public class JavaScriptInterface {
    	private String callback_getLocation;
    	private int this_idx;
    	JavaScriptInterface(int idx) {
    		this.this_idx = idx;
    	}
        public String getVersion(){
        	return "1.1";
        }
        public String openUrlWithDefault(String url){
        	Intent i = new Intent( Intent.ACTION_VIEW );
        	Uri u = Uri.parse(url);
        	i.setData(u);
        	startActivity(i);
        	return "y";
        }
        
		/**
		 * WebView calls bridge methods off the UI thread, so openPage is posted to it. script_load
		 * runs on target after it loads; script_callback is queued only when the caller is not the
		 * target, and runs on callback_target once the target page finishes.
		 */
		public void openPageWithScriptRaw(final String url, final int target, final String setting_str, String script_load, final int callback_target, final String script_callback){
			final Queue<ScriptQueue> sq = new LinkedList<ScriptQueue>();
			if(script_load!=null)sq.offer(new ScriptQueue(target, script_load));
			if(script_callback!=null && this_idx!=target) sq.offer(new ScriptQueue(callback_target, script_callback));
			runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 openPage(url, target, setting_str, sq);
			     }
			});
		}
		public void openPageWithScript(String url, int target, String setting_str, String script_load, String script_callback){
			// script_load will be run on 'target'/ script_callback will be run on 'this' after done
			openPageWithScriptRaw(url, target, setting_str, script_load, this_idx, script_callback);
		}
        public void openPageToTarget(final String url, final int target, final String setting_str){
        	openPageWithScriptRaw(url, target, setting_str, null, this_idx, null);
        }
        public void openPageSimple(final String url){
        	// Opens in the next slot up, capped at 4, e.g. called from slot 2 it uses 3, from 4 it
        	// reuses 4.
        	int target = this_idx+1;
        	if(target>=5) target = 4;
        	openPageWithScriptRaw(url, target, simple_setting, null, this_idx, null);
        }
        public String getLanguage(){
        	return getResources().getConfiguration().locale.getLanguage();
        }
        public String getDisplayCountry(){
        	return getResources().getConfiguration().locale.getDisplayCountry();
        }
        public String getCountry(){
        	return getResources().getConfiguration().locale.getCountry();
        }
        public String getLocale(){
        	return getResources().getConfiguration().locale.toString();
        }
        public String getNetwork(){
        	ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
        	NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
        	NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        	// The result is "", "mobile", "wifi" or "mobilewifi" when both are connected.
        	String ret = "";
        	if(mobile != null && mobile.isConnected()){
        		ret += "mobile";
        	}
        	if(wifi != null && wifi.isConnected()){
        		ret += "wifi";
        	}
        	return ret;
        }
        
        /*
         * Location Listener
         */
		public final LocationListener mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Sends the position as "latitude|longitude" to the page function named by
				// getLocation, together with the event name.
				String ret = location.getLatitude() + "|" + location.getLongitude();
				page[this_idx].webview.loadUrl("javascript:"+callback_getLocation+"('onLocationChanged','"+ret+"')");
			}

			@Override
			public void onProviderDisabled(String provider) {
				page[this_idx].webview.loadUrl("javascript:"+callback_getLocation+"('onProviderDisabled')");
			}

			@Override
			public void onProviderEnabled(String provider) {
				page[this_idx].webview.loadUrl("javascript:"+callback_getLocation+"('onProviderEnabled')");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				page[this_idx].webview.loadUrl("javascript:"+callback_getLocation+"('onStatusChanged')");
			}
		};
		
        public String getLocation(String callback){
        	LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		// Updates from both providers arrive on the main looper at most every 1000 ms or 5 m
    		// of movement, and go to the JavaScript function registered below; the empty return
    		// means results only come through that callback.
    		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, mLocationListener, getMainLooper());
    		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, mLocationListener, getMainLooper());
    		// Each call records the listener again so onDestroy can unregister it.
    		locationListeners.offer(mLocationListener);
        	callback_getLocation = callback;
        	
        	return "";
        }
        public String getBuildVersion(){
        	return Build.VERSION.RELEASE;
        }
        public String getHW(){
        	String ret = "";
        	// Format is "MODEL:a|DEVICE:b|PRODUCT:c".
        	ret += "MODEL:" + Build.MODEL;
        	ret += "|DEVICE:" + Build.DEVICE;
        	ret += "|PRODUCT:" + Build.PRODUCT;
        	return ret;
        }
        public void startLoading(){
        	runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 findViewById(R.id.loading).setVisibility(View.VISIBLE);
			     }
        	});
        }
        
        public void stopLoading(){
        	runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 findViewById(R.id.loading).setVisibility(View.INVISIBLE);
			     }
        	});
        }
        
    }
	
	/**
	 * Builds the one-line dump of every flag that the WebPage constructor logs.
	 */
	public String print_page_setting(WebPageSetting setting){
		String ret = "";
	    if(setting.is_clearHistory==true){
	    	ret += "is_clearHistory : true / ";
	    }else{
	    	ret += "is_clearHistory : false / ";
	    }
	    if(setting.is_clearCache==true){
	    	ret += "is_clearCache : true / ";
	    }else{
	    	ret += "is_clearCache : false / ";
	    }
	    if(setting.is_setJavaScriptEnabled==true){
	    	ret += "is_setJavaScriptEnabled : true / ";
	    }else{
	    	ret += "is_setJavaScriptEnabled : false / ";
	    }
	    if(setting.is_setWebChromeClient==true){
	    	ret += "is_setWebChromeClient : true / ";
	    }else{
	    	ret += "is_setWebChromeClient : false / ";
	    }
	    if(setting.is_loadingImg==true){
	    	ret += "is_loadingImg : true / ";
	    }else{
	    	ret += "is_loadingImg : false / ";
	    }
	    if(setting.visibility==true){
	    	ret += "visibility : true / ";
	    }else{
	    	ret += "visibility : false / ";
	    }
	    if(setting.is_primary==true){
	    	ret += "is_primary : true / ";
	    }else{
	    	ret += "is_primary : false / ";
	    }
	    ret += "JavascriptInterfaceName : " + setting.JavascriptInterfaceName + " / ";
	    ret += "view_id : " + setting.view_id;
	    
	    return ret;
	}


}
