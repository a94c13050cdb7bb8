package com.jaltatra.mobile.amp.wnd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatra.mobile.amp.gdi.GDI;
import com.jaltatra.mobile.amp.inf.ActionProvider;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.ObjectToIndexMap;

import java.util.HashMap;

// SKELETON: to be written (issue 4)
public class WindowActionProvider implements ActionProvider {
	public WindowActionProvider(Activity activity, MemoryBlock mb, HashMap<ObjectToIndexMap.Index, AMWindow> windowsGather, ObjectToIndexMap viewMapHandle) {}
	public void setGdiActionObject(GDI gdi) {}
	public void SetDragBitmap(Bitmap bitmap) {}
	public void SetDesktopWindow(int handle) {}
	public View GetDesktopWindow() { return null; }
	public int ActionDispatch(int MinActId) { return 0; }
	public void Release() {}
	public class TouchMessager implements View.OnTouchListener {
		public WindowActionProvider winProvider;
		public boolean onTouch(View v, MotionEvent event) { return false; }
	}
}
