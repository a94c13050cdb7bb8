package com.jaltatra.mobile.amp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltatra.mobile.amp.gdi.GDI;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.qr.CaptureActivity;
import com.jaltatra.mobile.amp.runtime.AppRuntimeService;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.wnd.AMWaitCursorView;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;

/**
 * The start of the runtime: builds the main view that the engine's desktop goes into, shows the
 * splash until the app is loaded, and hands the activity's lifecycle to its status listeners.
 */
public abstract class JaltatraActivity extends CordovaActivity {

	/** The id of the main container view, which AppRuntimeService.CreateDesktopWindow looks up. */
	public static final int MAIN_VIEW_ID = 255;

	/** The request code of the QR capture screen, whose result ends in SetQRCode. */
	private static final int QR_SCAN_REQUEST = 0x5152;

	/**
	 * Listeners hear the lifecycle in the order they were added. They hear onDestory before the
	 * runtime service is released.
	 */
	public interface ActivityStatusListener {
		void onResume();

		void onPause();

		void onDestory();

		void onNewIntent(Intent intent);
	}

	private final ArrayList<ActivityStatusListener> mStatusListeners = new ArrayList<ActivityStatusListener>();
	private ContainerView mMainView;
	private ImageView mSplashView;
	private AppRuntimeService mRuntimeService;

	public abstract void onStartSplash(ImageView splashView);

	public abstract void onEndSplash();

	public abstract int[] GetResourceID();

	public abstract void SetQRCode(String szCode);

	public static void initNDK(String libName) {
		NDKAppFunction.JavaInitNDK(libName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app singleton gets the activity, its thread id and the system services before
		// init(). createViews, which init() runs, already stores the wait cursor into it.
		MobServiceApp app = MobServiceApp.Instance();
		app.setMainActivity(this);
		app.setMainThreadId(Thread.currentThread().getId());
		app.setClipManager(getSystemService(Context.CLIPBOARD_SERVICE));
		app.setInputManager(getSystemService(Context.INPUT_METHOD_SERVICE));
		app.InitScaleGD(this);
		init();

		// The runtime service comes after init(), so the main view with MAIN_VIEW_ID exists before
		// the engine asks for its desktop window.
		mRuntimeService = new AppRuntimeService();
		mRuntimeService.Init(this);
		mRuntimeService.setGdiActionObject(new GDI());
		// The GDI object is set before the engine starts, since drawing actions need it.
		NDKAppFunction.JavaStartApp(mRuntimeService);
	}

	/** The content: the main view with the splash in it, and the hidden wait cursor over both. */
	@Override
	protected void createViews() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mMainView = new ContainerView(this);
		mMainView.setId(MAIN_VIEW_ID);
		mSplashView = new ImageView(this);
		onStartSplash(mSplashView);
		// The splash fills the screen in pixels, placed at 0,0 in the main view.
		mMainView.addView(mSplashView, new ContainerView.LayoutParams(dm.widthPixels, dm.heightPixels, 0, 0));
		setContentView(mMainView, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));

		AMWaitCursorView waitCursor = new AMWaitCursorView(this);
		waitCursor.setVisibility(View.GONE);
		// The wait cursor is added after the main view, so it sits above it, and it starts hidden.
		addContentView(waitCursor, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));
		MobServiceApp.Instance().waitCursorView = waitCursor;
	}

	/** Keeps the splash over the desktop that was added after it. */
	public void updateSplash() {
		if (mSplashView != null) {
			mSplashView.bringToFront();
		}
	}

	public void onAppLoaded() {
		if (mSplashView != null) {
			mMainView.removeView(mSplashView);
			mSplashView = null;
		}
		// onEndSplash runs even when the splash is already gone, so each call to onAppLoaded
		// reaches it.
		onEndSplash();
	}

	@SuppressWarnings("deprecation")
	public void setApplicationIcon(int resId) {
		// The task keeps its label (null) and only takes the decoded icon.
		setTaskDescription(new ActivityManager.TaskDescription(null,
				BitmapFactory.decodeResource(getResources(), resId)));
	}

	/**
	 * Called by the engine (from any thread): opens the QR capture screen, built from
	 * GetResourceID(); a code found there comes back through SetQRCode.
	 */
	public void StartQRScan() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(JaltatraActivity.this, CaptureActivity.class);
				intent.putExtra(CaptureActivity.EXTRA_IDS, GetResourceID());
				startActivityForResult(intent, QR_SCAN_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes belong to Cordova and go to super. A cancelled scan, or one without
		// data, calls nothing.
		if (requestCode != QR_SCAN_REQUEST) {
			super.onActivityResult(requestCode, resultCode, intent);
		} else if (resultCode == RESULT_OK && intent != null) {
			SetQRCode(intent.getStringExtra(CaptureActivity.EXTRA_TEXT));
		}
	}

	public CordovaWebView GetCordovaWebView() {
		return appView;
	}

	public CordovaInterfaceImpl GetCordovaInterfaceImpl() {
		return cordovaInterface;
	}

	public void addStatusListener(ActivityStatusListener listener) {
		// The same listener is never added twice.
		if (!mStatusListeners.contains(listener)) {
			mStatusListeners.add(listener);
		}
	}

	public void removeStatusListener(ActivityStatusListener listener) {
		mStatusListeners.remove(listener);
	}

	/**
	 * The loops walk a copy, so a listener may add or remove listeners while it is called.
	 */
	private ActivityStatusListener[] listeners() {
		return mStatusListeners.toArray(new ActivityStatusListener[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (ActivityStatusListener l : listeners()) {
			l.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (ActivityStatusListener l : listeners()) {
			l.onPause();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (ActivityStatusListener l : listeners()) {
			l.onNewIntent(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Listeners run first, then the runtime service is released, then Cordova tears down.
		for (ActivityStatusListener l : listeners()) {
			l.onDestory();
		}
		if (mRuntimeService != null) {
			mRuntimeService.Release();
			mRuntimeService = null;
		}
		super.onDestroy();
	}
}
