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
	// Minor action ids. Arguments and results travel in the MemoryBlock: iData, fData, oData.
	public static final int ACT_CREATE = 1;          // oData[0] the AMWindow; parent 0 is the desktop -> the handle
	public static final int ACT_DESTROY = 2;         // iData[0] handle
	public static final int ACT_MOVE = 3;            // iData[0] handle, iData[1..4] x, y, width, height
	public static final int ACT_SHOW = 4;            // iData[0] handle, iData[1] 1 show, 0 hide
	public static final int ACT_ENABLE = 5;          // iData[0] handle, iData[1] 1 enable, 0 disable
	public static final int ACT_SETTEXT = 6;         // iData[0] handle, oData[0] the text
	public static final int ACT_GETTEXT = 7;         // iData[0] handle -> oData[0] the text
	public static final int ACT_SETPROPERTY = 8;     // iData[0] handle, oData[0] an AMWindow with the changed edit properties
	public static final int ACT_GETTOPCHILD = 9;     // iData[0] parent -> the top child's handle, 0 for none
	public static final int ACT_GETNEXT = 10;        // iData[0] parent, iData[1] child -> the next child's handle or 0
	public static final int ACT_GETPREV = 11;        // iData[0] parent, iData[1] child -> the previous child's handle or 0
	public static final int ACT_ISCHILD = 12;        // iData[0] parent, iData[1] child -> 1 or 0
	public static final int ACT_SETZORDER = 13;      // iData[0] handle, iData[1] position among its siblings, -1 the top
	public static final int ACT_SETCAPTURE = 14;     // iData[0] handle -> the handle that held capture before, or 0
	public static final int ACT_RELEASECAPTURE = 15;
	public static final int ACT_SETSCALEGESTURE = 16;// iData[0] handle
	public static final int ACT_GETCONTROL = 17;     // iData[0] handle -> oData[0] the control: AMEdit, AMWebView or AMMapViewContainer
	public static final int ACT_CREATEMAP = 18;      // as ACT_CREATE, for a window that holds an AMMapViewContainer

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
