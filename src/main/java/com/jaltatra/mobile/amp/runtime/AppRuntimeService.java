/*
 * Connects native app calls to Android objects. Init builds a window provider and a GDI provider
 * that share one view-to-handle map, and ActionDispatch routes a major id to them. Windows are
 * tracked in windowsGather by handle, and shared windows move in and out through MobServiceApp.
 * CreateDesktopWindow runs two steps on the main looper, blocking on ViewMapHandle after each,
 * then registers the desktop window under its view's hashCode. Release drops the providers and
 * cancels notifications.
 */
package com.jaltatra.mobile.amp.runtime;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.jaltatra.mobile.amp.JaltatraActivity;
import com.jaltatra.mobile.amp.gdi.GDI;
import com.jaltatra.mobile.amp.gdi.GdiActionProvider;
import com.jaltatra.mobile.amp.inf.ActionProvider;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.inf.RuntimeService;
import com.jaltatra.mobile.amp.wnd.AMWindow;
import com.jaltatra.mobile.amp.wnd.WindowActionProvider;

import java.util.HashMap;

public class AppRuntimeService implements RuntimeService {
	
	private Activity    MainActivity;
	/**
	 * Slot 0 holds the window provider and slot 1 the GDI provider; Init leaves slot 2 null.
	 */
	private ActionProvider[] mActsProvider = new ActionProvider[3];
	private MemoryBlock AppMB;
	private MemoryBlock AppGDIMB;
	private ObjectToIndexMap ViewMapHandle;
	
	/**
	 * Can be set before or after Init: setGdiActionObject forwards it to any providers that
	 * already exist, and Init hands the stored value to the new ones.
	 */
	GDI       mGdi_Action = null;
	
	public AMWindow GetWindow(int WinHandle){
		
		// Returns null when no window is stored for the handle.
		return windowsGather.get(ViewMapHandle.new Index(WinHandle));
	}
	
	public void SetDragBitmap (Bitmap bitmap){
		
		((WindowActionProvider)mActsProvider[0]).SetDragBitmap(bitmap);
	}
	
	public void setGdiActionObject (GDI obj){
		mGdi_Action = obj;
		if(mActsProvider[0] != null)
			((WindowActionProvider)mActsProvider[0]).setGdiActionObject (obj);
		if(mActsProvider[1] != null)
			((GdiActionProvider)mActsProvider[1]).setGdiObject(obj);
	}
	
	private HashMap<ObjectToIndexMap.Index, AMWindow> windowsGather = new HashMap<ObjectToIndexMap.Index, AMWindow>();
	
	public boolean Init(Activity activity)
	{
		MainActivity = activity;
		ViewMapHandle = new ObjectToIndexMap(256);
		AppMB = new MemoryBlock();
		mActsProvider[0] = new WindowActionProvider(MainActivity, AppMB, windowsGather, ViewMapHandle);
		((WindowActionProvider)mActsProvider[0]).setGdiActionObject(mGdi_Action);
		
		AppGDIMB = new MemoryBlock();
		mActsProvider[1] = new GdiActionProvider(MainActivity, AppGDIMB, ViewMapHandle);
		((GdiActionProvider)mActsProvider[1]).setGdiObject(mGdi_Action);
		
		mActsProvider[2] = null;
		return true;
	}

	/**
	 * Providers are released and nulled, so a second call skips them. windowsGather is set to
	 * null, so window lookups after this fail.
	 */
	public void Release()
	{
		for(int i = 0; i < mActsProvider.length; i++)
		{
			if(mActsProvider[i] != null)
			{
				mActsProvider[i].Release();
				mActsProvider[i] = null;
			}
		}
		windowsGather = null;
		NotificationManager cancelNotifiMng = (NotificationManager)MainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		cancelNotifiMng.cancelAll();
	}

	public int ActionDispatch(
			int MajActId,//Major action id;
			int MinActId)//Minor action id;
	{
		// Ids outside 0 to 2 return 0 without dispatching.
		if(MajActId >= 0 && MajActId < 3)
			return mActsProvider[MajActId].ActionDispatch(MinActId);
		return 0;
	}

	public Object GetMemoryBlockObject()
	{
		return AppMB;
	}

	public Object GetGDIMemoryBlockObject()
	{
		return AppGDIMB;
	}

	
	public boolean RegisterShareWindow(int WinHandle) {
		
		AMWindow winObj = windowsGather.get(ViewMapHandle.new Index(WinHandle));
		if (winObj == null) return false;

		return MobServiceApp.Instance().RegisterSharedView(WinHandle, winObj);
	}
	
	public void UnregisterShareWindow(int WinHandle) {
		
		MobServiceApp.Instance().UnregisterSharedView(WinHandle);
	}
	
	/**
	 * Fails if the handle is already tracked here or the service has no window for it. Otherwise
	 * the view goes into the handle map, and the assert expects the map to give back the same
	 * handle.
	 */
	public boolean AttachShareWindow(int WinHandle) {
		
		if (windowsGather.containsKey(ViewMapHandle.new Index(WinHandle))) {
			
			return false;
		}
		
		AMWindow winObj = MobServiceApp.Instance().GetShareViewObject(WinHandle);
		if (winObj == null) return false;
		
		int WinKey = ViewMapHandle.Put(winObj.view);
		assert WinKey == WinHandle;
		
		windowsGather.put(ViewMapHandle.new Index(WinKey), winObj);
		
		return true;
	}
	
	/**
	 * Removes the window from both the window table and the handle map.
	 */
	public void DetachShareWindow(int WinHandle) {
		
		windowsGather.remove(ViewMapHandle.new Index(WinHandle));
		
		ViewMapHandle.Remove(WinHandle);
	}
	
	/**
	 * Posts the activity callback to the main thread and returns without waiting for it.
	 */
	public void onAppLoaded() {

		final Handler MainThreadHandler = new Handler(Looper.getMainLooper());

		Runnable MsgPump = new Runnable() {

			public void run() {
				
				JaltatraActivity activity = (JaltatraActivity)MainActivity;
				activity.onAppLoaded();
			}
		};
		MainThreadHandler.post(MsgPump);
	}
	
	public int CreateDesktopWindow() {
		
		// Must run off the main thread: each wait below blocks until a posted runnable runs on the
		// main looper, which cannot happen while the main thread itself is waiting.
		final Handler MainThreadHandler = new Handler(Looper.getMainLooper());
		
		// The lock is held from the post through to wait, and the runnable needs the lock to
		// notify, so its notify cannot happen before this thread is waiting.
		synchronized (ViewMapHandle) {
		
			Runnable MsgPump = new Runnable() {
	
				public void run() {
					JaltatraActivity activity = (JaltatraActivity)MainActivity;
					ContainerView MainView = activity.findViewById(JaltatraActivity.MAIN_VIEW_ID);
					ContainerView OrgDesktop = new ContainerView(MainActivity);
			    	OrgDesktop.setBackgroundColor(Color.WHITE);
			    	OrgDesktop.setAlpha(1.0f);
			    	OrgDesktop.setVisibility(View.VISIBLE);
			    	MainView.addView(OrgDesktop);
			    	activity.updateSplash();
			    	ContainerView.LayoutParams lp = (ContainerView.LayoutParams)OrgDesktop.getLayoutParams();
			    	lp.width = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
					lp.height= android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
					OrgDesktop.setLayoutParams(lp);
			    	// Later steps read this view back with GetFirstObject.
			    	ViewMapHandle.Put(OrgDesktop);
					
					synchronized (ViewMapHandle) {
						
						ViewMapHandle.notify();
					}
				}
			};
			MainThreadHandler.post(MsgPump);
			
			try
	        {
				// An interrupt returns 0 in place of a window handle.
				ViewMapHandle.wait();
	        }
	        catch (InterruptedException e)
	        {
	            e.printStackTrace();
	            
	            return 0;
	        }
		}
		
		synchronized (ViewMapHandle) {
			
			Runnable MsgPump = new Runnable() {
	
				// Builds the desktop AMWindow sized to the visible display frame and passes it
				// back through a view tag, since a Runnable cannot return a value.
				public void run() {
					ContainerView OrgDesktop = (ContainerView)ViewMapHandle.GetFirstObject();
					AMWindow winObj = new AMWindow(OrgDesktop, 0xFF888888, true);
					winObj.parent   = 0;
					Rect rect = new Rect();
					Window win = MainActivity.getWindow();
			        win.getDecorView().getWindowVisibleDisplayFrame(rect);
					winObj.x 		= rect.left;
					winObj.y 		= rect.top; 
					winObj.width 	= rect.width(); 
					winObj.height 	= rect.height();
					winObj.IsDesktopView = true;
					OrgDesktop.setTag(ContainerView.Tag_WindowObj, winObj);
					
					synchronized (ViewMapHandle) {
						
						ViewMapHandle.notify();
					}
				}
			};
			MainThreadHandler.post(MsgPump);
			
			try
	        {
				ViewMapHandle.wait();
	        }
	        catch (InterruptedException e)
	        {
	            e.printStackTrace();
	            
	            return 0;
	        }
		}
		
		// Back on the calling thread, the tag is cleared after use and the window records this
		// thread's id, which is also stored as a tag on the view.
		ContainerView OrgDesktopWindowView = (ContainerView)ViewMapHandle.GetFirstObject();
		AMWindow winObj = (AMWindow)OrgDesktopWindowView.getTag(ContainerView.Tag_WindowObj);
		OrgDesktopWindowView.setTag(ContainerView.Tag_WindowObj, null);
		winObj.ThreadID = NDKAppFunction.JavaGetCurrentThreadId();
		OrgDesktopWindowView.setTag(ContainerView.Tag_ThreadID, winObj.ThreadID);
		OrgDesktopWindowView.SetDesktopFlag();
		
		// The view's hashCode is both the window table key and the returned desktop handle.
		windowsGather.put(ViewMapHandle.new Index(OrgDesktopWindowView.hashCode()), winObj);
		
		int hashCode = OrgDesktopWindowView.hashCode();
		((WindowActionProvider)mActsProvider[0]).SetDesktopWindow(hashCode);
		MobServiceApp.Instance().SetAWSDesktopWindow(winObj);
		
		return hashCode;
	}
}
