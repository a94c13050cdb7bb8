/*
 * Holds process-wide state shared between the Android UI thread and native worker threads, all
 * reached through the one instance returned by Instance() or GetApp(). A native thread registers
 * with InsertPBWorker, then blocks in LockPBWorkerThread until another thread stores a message
 * with SetPBWorkerMsg and wakes it with UnlockPBWorkerThread, or until a timeout. Pinch gestures,
 * the capture view, shared windows and edit-view status are kept here so both sides read one copy,
 * each list guarded by its own monitor. The static Eon methods reach the main activity and load
 * classes from library files through a cache of DexClassLoader instances keyed by path.
 */
package com.jaltatra.mobile.amp.runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.inf.RuntimeService;
import com.jaltatra.mobile.amp.wnd.AMWaitCursorView;
import com.jaltatra.mobile.amp.wnd.AMWindow;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;

@SuppressLint("UseSparseArrays")
public class MobServiceApp {
	
	/**
	 * Bit flags that setViewStatus tests and ORs into CAmpEditObject.iType; an iType of 5 carries
	 * both.
	 */
	public static final int iTextChanged = 1;
	public static final int iTextSelChanged = 4;
	
	/**
	 * Static, yet created in the private constructor, which runs once when App is initialised
	 * below.
	 */
	public static Map<String, DexClassLoader> m_mapDexLoader;

	private static final MobServiceApp App = new MobServiceApp();

	public ClipboardManager pClipboardManager = null;
	public InputMethodManager pInputMethodManager = null;
	public AMWaitCursorView waitCursorView = null;
	/**
	 * Looked up by linear scan under the list's own monitor.
	 */
	private ArrayList<strShareViewObject> shareViewList = new ArrayList<strShareViewObject>();
	/**
	 * Keyed by the View object itself, so each view has at most one entry.
	 */
	private HashMap<Object, CAmpEditObject> shareEditList = new HashMap<Object, CAmpEditObject>();
	/**
	 * One entry per native thread id, since InsertPBWorker refuses duplicates; every lookup below
	 * finds at most one.
	 */
	private ArrayList<CAmpPBWorker> PBWorkerList = new ArrayList<CAmpPBWorker>();
	

	private Activity mainActivity;
	private long mainThreadId;
	
	private ContainerView captureView = null;
	private ContainerView scaleGestureView = null;
	private ScaleGestureDetector scaleGD = null;
	private ViewScaleGestureListener viewScaleListen = new ViewScaleGestureListener();
	private AMWindow AwsDesktopWindowObj = null;
	private WifiManager.WifiLock WFLock = null;

	private Integer captureViewLock = 0;
	private Integer iClipBoardMngLock = 0;
	private Integer iInputMethodMngLock = 0;
	private Integer iShareEditListLock = 1;
	
	/**
	 * Text and selection state for one edit view; iType gathers the iTextChanged and
	 * iTextSelChanged bits.
	 */
	public class CAmpEditObject{
		public int iType;
		public String strText;
		public int iSelStart;
		public int iSelEnd;
		public boolean bStatus;		
	}
	
	private MobServiceApp(){
		
		m_mapDexLoader = new HashMap<String, DexClassLoader>();
		
	}
	
	/**
	 * Returns false and leaves the list unchanged if CThreadID is already registered, true after
	 * adding.
	 */
	public boolean InsertPBWorker(long CThreadID, Thread ThdObj, RuntimeService RS)
	{
		CAmpPBWorker worker = new CAmpPBWorker();
		worker.CThreadID = CThreadID;
		worker.ThdObj = ThdObj;
		worker.RS = RS;
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == worker.CThreadID) {
					return false;
				}
			}
			PBWorkerList.add(worker);
		}
		return true;
	}
	
	public boolean RemovePBWorker(long CThreadID)
	{
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					// Returning right after remove means the for-each never advances over the
					// modified list.
					PBWorkerList.remove(tmp);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns -1 for an unregistered id, 1 when a timed wait ran out, 0 otherwise.
	 */
	public int  LockPBWorkerThread(long CThreadID, long millis)
	{
		CAmpPBWorker PBWorker = null;
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					PBWorker = tmp;
					break;
				}
			}
			if (PBWorker == null) {
				return -1;
			}
		}
		// The list lock is released before waiting, so other threads can still register, set
		// messages and unlock this worker while it sleeps.
		synchronized (PBWorker) {
			// A pending non-empty message skips the wait, so a message set before this call is not
			// missed.
			if (PBWorker.msg == null || PBWorker.msg.isEmpty()) {
				try {
					if (millis > 0) {
						// The flag is set before a timed wait and cleared by UnlockPBWorkerThread,
						// so if it is still true afterwards the wait ran out or was interrupted.
						// Example: millis 500 with no unlock gives 1; an unlock after 100 ms gives
						// 0.
						PBWorker.IsTimeout = true;
						PBWorker.wait(millis);	
					}
					else
					{
						// With millis zero or negative the wait has no limit and the call returns
						// 0 once woken.
						PBWorker.IsTimeout = false;
						PBWorker.wait();						
					}
				} catch (InterruptedException e) {
				}
			}
		}
		if (PBWorker.IsTimeout) {
			// Reset so the next call starts with the flag cleared.
			PBWorker.IsTimeout = false;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Returns false when the id is not registered; notify wakes one thread waiting on that worker.
	 */
	public boolean UnlockPBWorkerThread(long CThreadID)
	{
		boolean ret = false;
		CAmpPBWorker PBWorker = null;
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					PBWorker = tmp;
					break;
				}
			}
		}
		if (PBWorker != null) {
			synchronized (PBWorker) {
				try{
					ret = true;
					// Cleared under the worker's own monitor, so a waiter that sets the flag and
					// waits is woken with it false, not taken for a timeout.
					PBWorker.IsTimeout = false;
					PBWorker.notify();
				}catch (Exception e) {}
			}
		}
		return ret;
	}
	
	/**
	 * Stores the message without waking anyone; a waiter sees it only after UnlockPBWorkerThread,
	 * or when its next LockPBWorkerThread call finds it non-empty.
	 */
	public boolean SetPBWorkerMsg(long CThreadID, String msg)
	{
		boolean ret = false;
		CAmpPBWorker PBWorker = null;
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					PBWorker = tmp;
				}
			}
		}
		if (PBWorker != null) {
			synchronized (PBWorker) {
				try {
					ret = true;
					PBWorker.msg = msg;
					
				} catch (Exception e) {}
			}			
		}
		return ret;
	}
	
	public boolean SetPBWorkerLTag(long CThreadID, long tag)
	{
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					tmp.ltag = tag;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads and clears: a second call returns "" until a new message is set. An unregistered id
	 * also gives "", and a worker whose msg was never set gives null.
	 */
	public String GetPBWorkerMsg(long CThreadID)
	{
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					String msg = tmp.msg;
					tmp.msg = "";
					return msg;
				}
			}
		}
		return "";
	}
	
	/**
	 * -1 for an unregistered id; otherwise the last value from SetPBWorkerLTag, 0 by default.
	 */
	public long GetPBWorkerLTag(long CThreadID)
	{
		synchronized (PBWorkerList) {
			for (CAmpPBWorker tmp : PBWorkerList) {
				if (tmp.CThreadID == CThreadID) {
					return tmp.ltag;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Has to run before onTouchEventScaleGD, which uses scaleGD directly.
	 */
	public void InitScaleGD(Context context)
    {
    	scaleGD = new ScaleGestureDetector(context, viewScaleListen);
    }
    
    public boolean onTouchEventScaleGD(MotionEvent event)
    {
		return scaleGD.onTouchEvent(event);
	}
    
    public void SetScaleGestureView(ContainerView view)
    {
        scaleGestureView = view;        
    }
    
    public ContainerView GetScaleGestureView()
    {
    	return scaleGestureView;
    }
    
	// Forwards pinch gestures on the current scale view to its native thread
	private static class ViewScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		private int lastScale = 100;
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d("JaltatraMobile", "onScale....");
			ContainerView scaleGestureView = MobServiceApp.Instance()
					.GetScaleGestureView();
			if (scaleGestureView == null) {
				return false;
			}
			// onScale always returns false, so ScaleGestureDetector keeps measuring the factor
			// from the span at gesture start; curScale is then a cumulative percentage and
			// resizeScale the change since the last event. Example: factors 1.10 then 1.25 give
			// curScale 110 then 125 and post +10 then +15.
			int curScale = (int) (detector.getScaleFactor() * 100);
			int resizeScale = curScale - lastScale;
			lastScale = curScale;
			if (resizeScale != 0) {
				// The view's native thread id is kept as a tag under the Tag_ThreadID key. A
				// missing tag parses as "null" and throws NumberFormatException, and an id of 0
				// means nothing is posted.
				long iThreadID = Long.valueOf(String.valueOf(scaleGestureView
						.getTag(ContainerView.Tag_ThreadID)));
				if (iThreadID != 0) {
					NDKAppFunction.JavaPostThreadMessage(iThreadID,
							scaleGestureView.hashCode(), 66317,
							resizeScale, 0, 0, 0);
				}
			}
			return false;
		}

		/**
		 * Returning true lets the detector keep reporting this gesture; with no scale view set it
		 * returns false and the gesture is dropped.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			ContainerView scaleGestureView = MobServiceApp.Instance()
					.GetScaleGestureView();
			if (scaleGestureView != null) {
				// Resets the baseline so the first onScale of the gesture measures from 100.
				lastScale = 100;
				long iThreadID = Long.valueOf(String.valueOf(scaleGestureView
						.getTag(ContainerView.Tag_ThreadID)));
				if (iThreadID != 0) {
					NDKAppFunction.JavaPostThreadMessage(iThreadID,
									scaleGestureView.hashCode(),
									66319, 0, 0, 0, 0);

				}
				return true;
			}
			return false;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			ContainerView scaleGestureView = MobServiceApp.Instance()
					.GetScaleGestureView();
			if (scaleGestureView != null) {
				long iThreadID = Long.valueOf(String.valueOf(scaleGestureView
						.getTag(ContainerView.Tag_ThreadID)));
				if (iThreadID != 0) {
					NDKAppFunction.JavaPostThreadMessage(iThreadID,
							scaleGestureView.hashCode(),
							66318, 1, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Needs setMainActivity first. With reference counting each acquire needs a matching release
	 * before the lock is actually let go.
	 */
	public boolean InitWifiLock()
	{
		WifiManager wm = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
		WFLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "JaltatraWFLock");
		WFLock.setReferenceCounted(true);
		return true;
	}

	public void LockWifi()
	{
		if (WFLock != null) {
			// Compares against the id stored by setMainThreadId; off that thread the acquire is
			// posted to the main looper and happens after this method returns.
			if (Thread.currentThread().getId() != Instance().getMainThreadId()) {
				Handler MainThreadHandler = new Handler(Looper.getMainLooper());
				MainThreadHandler.post(new Runnable() {
					
					@Override
					public void run() {
						WFLock.acquire();
					}
				});	
			}
			else
			{
				WFLock.acquire();				
			}
		}
		
	}
	/**
	 * Mirrors LockWifi; one release undoes one acquire, and a reference-counted WifiLock throws
	 * when released more times than acquired.
	 */
	public void UnlockWifi()
	{
		if (WFLock != null) {
			if (Thread.currentThread().getId() != Instance().getMainThreadId()) {
				Handler MainThreadHandler = new Handler(Looper.getMainLooper());
				MainThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						WFLock.release();
					}
				});
			} else {
				WFLock.release();
			}
		}

	}

	public void SetAWSDesktopWindow(AMWindow AwsDesktop)
	{
		AwsDesktopWindowObj = AwsDesktop; 
	}
	
	public AMWindow GetAWSDesktopWindow()
	{
		return AwsDesktopWindowObj;
	}
	
    public long GetAWSThreadId()
    {
    	// 0 when no desktop window is set.
    	return (AwsDesktopWindowObj != null) ? AwsDesktopWindowObj.ThreadID : 0;
    }
    
	/**
	 * Returns the hashCode of the view that held capture before, or 0 if none; passing null clears
	 * capture just as releaseCapture does.
	 */
	public int setCapture(ContainerView newCaptureView) {
		int ret = 0;
		synchronized (captureViewLock) {
			if (captureView != null)
				ret = captureView.hashCode();
			captureView = newCaptureView;
			return ret;
		}
	}
	
	public int getCapture() {
		synchronized (captureViewLock) {
			// 0 when no view holds capture.
			return captureView != null ? captureView.hashCode() : 0;
		}
	}
	
	public void releaseCapture() {
		synchronized (captureViewLock) {
			captureView = null;
		}
	}

	/**
	 * The cast accepts null and throws ClassCastException for any other type.
	 */
	public void setClipManager(Object obj){
		synchronized(iClipBoardMngLock){
			pClipboardManager = (ClipboardManager)obj;
		}
	}
	public void setInputManager(Object obj){
		synchronized(iInputMethodMngLock){
			pInputMethodManager = (InputMethodManager)obj;
		}
	}
	
	public ClipboardManager getClipManager(){
		synchronized(iClipBoardMngLock){
			return pClipboardManager;
		}
	}

	public InputMethodManager getInputManager(){
		synchronized(iInputMethodMngLock){
			return pInputMethodManager;
		}
	}
	
	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}
	
	public Activity getMainActivity() {
		return mainActivity;
	}
	
	public void setMainThreadId(long threadId) {
		mainThreadId = threadId;
	}
	
	public long getMainThreadId() {
		return mainThreadId;
	}
	
	/**
	 * A match needs the same handle and the very same window object; a match only increments
	 * RefCount, while a new entry starts at 1.
	 */
	public boolean RegisterSharedView(int ViewHandle, AMWindow winObj)
	{
		// if iViewHandle and window object is same, add reference count
		synchronized (shareViewList) {

			for (int i = 0; i < shareViewList.size(); i++) {

				strShareViewObject item = shareViewList.get(i);

				if (item.ViewHandle == ViewHandle
						&& item.WinObj == winObj) {
					item.RefCount++;
					return true;
				}
			}
			// else add new one
			strShareViewObject item = new strShareViewObject();

			item.ViewHandle = ViewHandle;
			item.WinObj = winObj;
			item.RefCount++;

			shareViewList.add(item);
		}

		return true;
	}

	/**
	 * Matches on handle alone, decrements the first entry found and drops it at zero. Example:
	 * registered twice, the first call leaves a count of 1 and the second removes it.
	 */
	public boolean UnregisterSharedView(int ViewHandle)
	{
		synchronized (shareViewList) {
			for (int i = 0; i < shareViewList.size(); i++) {
				strShareViewObject item = shareViewList.get(i);

				if (item.ViewHandle == ViewHandle) {

					item.RefCount--;

					if (item.RefCount == 0) {
						shareViewList.remove(item);					
					}
					return true;
				}
			}
		}
	
		return false;
	}
    
	/**
	 * Returns the window of the first entry with this handle, or null if none.
	 */
	public AMWindow GetShareViewObject(int ViewHandle)
	{
		synchronized (shareViewList) {
			for (int i = 0; i < shareViewList.size(); i++) {

				strShareViewObject item = shareViewList.get(i);

				if (item.ViewHandle == ViewHandle) {
					return item.WinObj;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns null for a null view; otherwise returns the stored object itself, creating and
	 * storing a blank one if absent, so changes the caller makes are seen by later callers.
	 */
	public CAmpEditObject getEditObject(View hView){
		CAmpEditObject objStatus = null;
		
		if(hView != null){
			synchronized(iShareEditListLock){
				CAmpEditObject stored = shareEditList.get(hView);
				
				if(stored == null){
					objStatus = new CAmpEditObject();
					objStatus.bStatus = false;
					objStatus.iSelStart = 0;
					objStatus.iSelEnd = 0;
					objStatus.strText = "";
					shareEditList.put(hView, objStatus);
				}else{
					objStatus = stored;
				}
			}
		}
		return objStatus;
	}
	
	public void removeFromShareEditList(View hView){
		if(hView != null){
			synchronized(iShareEditListLock){
				shareEditList.remove(hView);
			}
		}
	}
	
	/**
	 * Copies field by field, so the caller's object is never stored. A new entry takes every field
	 * but iType, which stays 0; an existing entry always takes bStatus, and takes text or
	 * selection only when objStatus.iType has the matching bit. Example: iType 4 updates iSelStart
	 * and iSelEnd but keeps strText.
	 */
	public void setViewStatus(View hView, CAmpEditObject objStatus){
		if(objStatus == null || hView == null) return;
		if(hView != null){
			synchronized(iShareEditListLock){
				CAmpEditObject objEdit = shareEditList.get(hView);
				if(objEdit == null){
					objEdit = new CAmpEditObject();
					objEdit.bStatus = objStatus.bStatus;
					objEdit.iSelStart = objStatus.iSelStart;
					objEdit.iSelEnd = objStatus.iSelEnd;
					objEdit.strText = objStatus.strText;
					shareEditList.put(hView, objEdit);
				}else{
					objEdit.bStatus = objStatus.bStatus;
					if((objStatus.iType & iTextChanged) > 0){
						// Bits only accumulate here; nothing in this method clears them.
						objEdit.iType |= iTextChanged;
						objEdit.strText = objStatus.strText;
					}
					if((objStatus.iType & iTextSelChanged) > 0){
						objEdit.iType |= iTextSelChanged;
						objEdit.iSelStart = objStatus.iSelStart;
						objEdit.iSelEnd = objStatus.iSelEnd;
					}
				}
			}
		}
	}

	class strShareViewObject
	{
		int ViewHandle;
		AMWindow WinObj;  // Object of AMWindow
		int RefCount; 
	}
	
	class CAmpPBWorker
	{
		Thread ThdObj = null;
		RuntimeService RS = null;
		volatile String  msg;
		long CThreadID = 0;
		boolean IsTimeout = false;
		long ltag = 0;
	}
	
	public static final MobServiceApp Instance() {
		return App;
	}
	
	public static final MobServiceApp GetApp(){
		return App;
	}
	
	
	public static final Activity EonGetMainActivity(){
		return GetApp().getMainActivity();
	}
	
	
	public static final CordovaWebView EonGetMainWebView(){
		// Throws ClassCastException unless the main activity is a JaltatraActivity.
		JaltatraActivity acti = (JaltatraActivity) GetApp().getMainActivity();
		return acti.GetCordovaWebView();
	}
	
	public static final CordovaInterfaceImpl EonGetMainCordovaInterfaceImpl(){
		JaltatraActivity acti = (JaltatraActivity) GetApp().getMainActivity();
		return acti.GetCordovaInterfaceImpl();
	}
	
	/**
	 * Returns 1 for a cached path or a newly made loader, -1 when the file does not exist; a
	 * cached path is not checked on disk again. Output goes to the app-private "dex" directory,
	 * and the activity's loader is the parent, so loaded classes can see the app's own classes.
	 */
	public static final int EonLoadLib(String libPath){
		DexClassLoader cached = m_mapDexLoader.get(libPath);
		if(cached == null)
		{
			File jarFile = new File(libPath);
			if (!jarFile.exists()) {
				return -1;
			}else{
				Log.w("Have File", "Jaltatra-Java");
				File dex = EonGetMainActivity().getApplicationContext().getDir("dex", Context.MODE_PRIVATE);
				Log.w(jarFile.toString(), "Jaltatra-Java");
				DexClassLoader loader = new DexClassLoader(jarFile.toString(),
						dex.getAbsolutePath(), null,
						EonGetMainActivity().getClassLoader());	
				m_mapDexLoader.put(libPath, loader);
			}
		}
		return 1;
	}
	
	
	
	/**
	 * Only forgets the cached loader and returns 1 even for an unknown path.
	 */
	public static final int EonUnloadLib(String libPath){
		m_mapDexLoader.remove(libPath);
		return 1;
	}
	
	/**
	 * Tries each cached loader in HashMap iteration order, which is unspecified, so if two
	 * libraries define the same name either may be returned; gives null when none finds it,
	 * printing a stack trace for each miss.
	 */
	public static Class<?> LoadClass(String className){
		Log.w("LoadClass:" + className, "Jaltatra-Java");
		for (Map.Entry<String, DexClassLoader> entry : m_mapDexLoader.entrySet() ) {
			
			DexClassLoader loader = entry.getValue();
			try {
				return loader.loadClass(className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}  
			
		} 
		
		return null;
	}

	
}
