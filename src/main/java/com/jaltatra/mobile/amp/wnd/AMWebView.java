/*
 * Hosts an Android WebView inside a ContainerView and bridges it to a native engine thread.
 * createWebView, reached through Init, configures the view, installs a prompt hook, a JavaScript
 * bridge object and page callbacks, and each of these forwards events through TrackMessage or
 * NDKAppFunction to the thread whose id is stored in this view's Tag_ThreadID tag. runJavaScript
 * and WaitForJSReturn share mJSLock and bJSReturned so that a caller can block until the page
 * hands back a script result. The navigation and load methods all use mWebView, so Init must run
 * before any of them.
 */
package com.jaltatra.mobile.amp.wnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.ContainerView;

public class AMWebView extends ContainerView{
	private WebView mWebView = null;
	/**
	 * Last load error code and description; they stay set after later successful loads until the
	 * next error replaces them.
	 */
	private int iErrorCode = 0;
	private String mStrError ="";
	public String strJSResult = "";
	public Object mJSLock = new Object();
	private boolean bJSReturned = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; read through isLoading.
	 */
	private boolean bIsLoading = false;

	public AMWebView(Context context) {
		super(context);
	}

	/**
	 * Blocks until getJSResult has stored a result, then clears the flag so the next wait needs a
	 * fresh result. On interrupt it returns with strJSResult unchanged and the interrupt flag
	 * restored.
	 */
	public void WaitForJSReturn()
	{
		synchronized (mJSLock) {
			try {
				// A result that came before this wait is taken at once, not waited for again.
				while (!bJSReturned)
					mJSLock.wait();
				bJSReturned = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	public void Init(Context context) {
		createWebView(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView(Context context) {
		// Removing the old view first keeps repeated Init calls from stacking several WebViews in
		// this container.
		if( mWebView != null)
			removeView(mWebView);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {
				boolean res = true;
				// Prompts carrying the marker are consumed: the marker is stripped, and the rest
				// is sent with its length. Confirming with an empty string makes the page's
				// prompt() return "" without showing a dialog.
				if( message != null && message.startsWith("JaltatraEvent>"))
				{
					String arg = message.substring("JaltatraEvent>".length());
					TrackMessage(66338, arg.length(), arg);
					result.confirm("");
				}else
				{
					res = super.onJsPrompt(view, url, message, defaultValue, result);
				}
				return res;
			}
		});
		class JsObject {
			@JavascriptInterface
			public void getJSResult(String strJSValue){
				synchronized(mJSLock)
				{
					strJSResult = strJSValue;
					bJSReturned = true;
					mJSLock.notify();
				}
			}

			@JavascriptInterface
			public void callbackappeon(String strEvent){
				ContainerView window = (ContainerView)getParent();
				if( window != null)
				{
					Object oThreadID = AMWebView.this.getTag(Tag_ThreadID);
					if( oThreadID != null)
					{
						// The tag may be a Long or a numeric string; anything else makes
						// Long.valueOf throw NumberFormatException.
						long lThreadId = Long.valueOf(String.valueOf(oThreadID));
						NDKAppFunction.JavaPostJSMessage(lThreadId, window.hashCode(), strEvent);
					}
				}
			}
		}

		mWebView.addJavascriptInterface(new JsObject(), "eon_android");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				bIsLoading = false;
				TrackMessage(66328, 0, 0);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				bIsLoading = true;
				TrackMessage(66327, 0, 0);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description,
						failingUrl);
				iErrorCode = errorCode;
				mStrError = description;
				TrackMessage(66329, 0, 0);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link to another host opens in the browser, away from the bridge to the engine.
				Uri uri = Uri.parse(url);
				if (uri.getHost() != null && !uri.getHost().equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});
        addView(mWebView);
		// Starts with an empty HTML document so the view has content before the first setUrl.
		mWebView.loadData("", "text/html", null);
	}

	/**
	 * Events are silently dropped unless the WebView exists, the view has a parent, and the
	 * thread-id tag is set. The parent must be a ContainerView, or the cast throws.
	 */
	public void TrackMessage(int iMessage, int wParam, int lParam)
	{
		if( mWebView == null )
			return;
		ContainerView window = (ContainerView)getParent();
		if( window != null )
		{
			Object oThreadID = AMWebView.this.getTag(Tag_ThreadID);
			if( oThreadID != null)
			{
				long lThreadId = Long.valueOf(String.valueOf(oThreadID));
				int hwnd = window.hashCode();
				NDKAppFunction.JavaPostThreadMessage(lThreadId, hwnd, iMessage, wParam, lParam, 0, 0);
			}
		}
	}
	@Override
	public void setEnabled(boolean bEnable)
	{
		super.setEnabled(bEnable);
		if(mWebView != null )
		{
			WebSettings wbSettings = mWebView.getSettings();
			wbSettings.setSupportZoom(bEnable);
			if(bEnable)
			{
				// Returning false lets the WebView handle touches normally.
				mWebView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}

				});
			}else
			{
				// Returning true consumes every touch, so a disabled view ignores scrolling, taps
				// and pinch zoom.
				mWebView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}

				});
			}
		}
	}
	/**
	 * Same routing as the int overload, but the payload travels as a string, with wParam usually
	 * carrying its length.
	 */
	public void TrackMessage(int iMessage, int wParam, String arg)
	{
		if( mWebView == null )
			return;
		ContainerView window = (ContainerView)getParent();
		if( window != null )
		{
			Object oThreadID = AMWebView.this.getTag(Tag_ThreadID);
			if( oThreadID != null)
			{
				long lThreadId = Long.valueOf(String.valueOf(oThreadID));
				int hwnd = window.hashCode();
				NDKAppFunction.JavaPostThreadMessageEx(lThreadId, hwnd, iMessage, wParam, 0L, 0, 0, arg);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l; // width
		int h = b - t; // height
		// The WebView always fills the container from its own origin. mWebView must already exist,
		// so layout before Init throws.
		mWebView.layout(0, 0, w, h);
	}
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mWebView.setLayoutParams(params);
    }

	public void setUrl(String url) {
		// The check is case-sensitive and tests only the ending, so "x.pdf" is wrapped but "x.PDF"
		// is not. Wide viewport stays off for later loads until setHelpUrl turns it back on.
		if( url.endsWith("pdf") )
		{
			mWebView.getSettings().setUseWideViewPort(false);
			url = "http://docs.google.com/gview?embedded=true&url=" + url;
		}
		mWebView.loadUrl(url);
	}
	public void setHelpUrl(String url)
	{
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.loadUrl(url);
	}

	public void stoploading()
	{
		mWebView.stopLoading();
	}

	public void reload()
	{
		mWebView.reload();
	}

	public void goback()
	{
		mWebView.goBack();
	}

	public void goforward()
	{
		mWebView.goForward();
	}

	public boolean cangoback() {
		return mWebView.canGoBack();
	}
	public boolean cangoforward() {
		return mWebView.canGoForward();
	}

	public String getLastError()
	{
		return mStrError;
	}
	public int getLastErrorCode()
	{
		return iErrorCode;
	}
	public void runJavaScript(String strJS)
	{
		// evaluate the script, hand its result back through getJSResult, then clear it
		synchronized (mJSLock) {
			// Clearing the flag under the lock keeps a stale earlier result from satisfying the
			// next WaitForJSReturn.
			bJSReturned = false;
		}
		String strTemp = "javascript:var strResult = eval(\"";
		if(strJS.startsWith("javascript:"))
			strJS = strJS.substring(11);
		// escape backslashes, quotation marks and line breaks inside the eval string
		strJS = strJS.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		strTemp += strJS;
		strTemp += "\")";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mWebView.evaluateJavascript(strTemp, null);
		else
			mWebView.loadUrl(strTemp);

		// Runs after the eval step and passes the global strResult to the bridge object registered
		// as eon_android.
		strTemp = "javascript:eon_android.getJSResult(strResult)";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mWebView.evaluateJavascript(strTemp, null);
		else
			mWebView.loadUrl(strTemp);
		strTemp = "javascript:strResult = \"\"";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mWebView.evaluateJavascript(strTemp, null);
		else
			mWebView.loadUrl(strTemp);
	}

	public void loadLocalFile(String filePath)
	{
		String s = "file:///" + filePath;
		mWebView.loadUrl(s);
	}

	public void loadHtmlString(String strHtmlString)
	{
		// Loads the markup as UTF-8 with an empty base URL and an empty history URL.
		mWebView.loadDataWithBaseURL("", strHtmlString, "text/html", "UTF-8",
				"");
	}

	public void destroyWebView() {
		mWebView.destroy();
	}

	public boolean isLoading() {
		return bIsLoading;
	}
}
