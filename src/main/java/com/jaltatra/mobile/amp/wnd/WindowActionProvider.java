package com.jaltatra.mobile.amp.wnd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaltatra.mobile.amp.gdi.GDI;
import com.jaltatra.mobile.amp.inf.ActionProvider;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.runtime.ObjectToIndexMap;
import com.jaltatra.mobile.amp.wnd.AMWindow.EonCtrlType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the engine's window actions. The engine calls ActionDispatch on its own threads; every
 * action runs on the main thread, directly when called there, otherwise posted to the main looper
 * while the calling thread waits.
 */
public class WindowActionProvider implements ActionProvider {
	// Minor action ids. Arguments and results travel in the MemoryBlock: iData, fData, oData.
	public static final int ACT_CREATE = 1;          // oData[0] the AMWindow; parent 0 is the desktop -> the handle
	public static final int ACT_DESTROY = 2;         // iData[0] handle -> 1, 0 for an unknown handle or the desktop (0); its child windows go with it
	public static final int ACT_MOVE = 3;            // iData[0] handle, iData[1..4] x, y, width, height
	public static final int ACT_SHOW = 4;            // iData[0] handle, iData[1] 1 show, 0 hide
	public static final int ACT_ENABLE = 5;          // iData[0] handle, iData[1] 1 enable, 0 disable
	public static final int ACT_SETTEXT = 6;         // iData[0] handle, oData[0] the text
	public static final int ACT_GETTEXT = 7;         // iData[0] handle -> oData[0] the text, returns its length
	public static final int ACT_SETPROPERTY = 8;     // iData[0] handle, oData[0] an AMWindow with the changed edit properties (bModify: MODIFY_*)
	public static final int ACT_GETTOPCHILD = 9;     // iData[0] parent -> the top child's handle, 0 for none
	public static final int ACT_GETNEXT = 10;        // iData[0] parent, iData[1] child -> the next child's handle or 0
	public static final int ACT_GETPREV = 11;        // iData[0] parent, iData[1] child -> the previous child's handle or 0
	public static final int ACT_ISCHILD = 12;        // iData[0] parent, iData[1] child -> 1 or 0
	public static final int ACT_SETZORDER = 13;      // iData[0] handle, iData[1] position among its siblings, 0 the bottom, -1 the top
	public static final int ACT_SETCAPTURE = 14;     // iData[0] handle -> the handle that held capture before, or 0
	public static final int ACT_RELEASECAPTURE = 15;
	public static final int ACT_SETSCALEGESTURE = 16;// iData[0] handle, 0 for none
	public static final int ACT_GETCONTROL = 17;     // iData[0] handle -> oData[0] the control: AMEdit, AMWebView or AMMapViewContainer
	public static final int ACT_CREATEMAP = 18;      // as ACT_CREATE, for a window that holds an AMMapViewContainer

	// AMWindow.nStyle bits: the window only fills its background colour (no render request to the
	// engine), and draws a border when it does.
	public static final long STYLE_FILLCOLORONLY = 0x00000001L;
	public static final long STYLE_BORDER = 0x00800000L;

	// AMWindow.bModify bits for ACT_SETPROPERTY: which edit properties the AMWindow carries.
	public static final int MODIFY_TEXT = 0x0001;      // text
	public static final int MODIFY_FONT = 0x0002;      // strFontName, iFontType, fFontSize (0 keeps the size)
	public static final int MODIFY_TEXTCOLOR = 0x0004; // nTextColor
	public static final int MODIFY_BACKCOLOR = 0x0008; // nBackgroundColor
	public static final int MODIFY_BORDER = 0x0010;    // bShowBorder, nBorderColor, iBorderWeight
	public static final int MODIFY_READONLY = 0x0020;  // bReadOnly
	public static final int MODIFY_MAXLENGTH = 0x0040; // iMaxLength
	public static final int MODIFY_CHARTYPE = 0x0080;  // eInputType
	public static final int MODIFY_SHOWTYPE = 0x0100;  // eShowType
	public static final int MODIFY_ALIGN = 0x0200;     // eTextAlign
	public static final int MODIFY_CTRLTYPE = 0x0400;  // eCtrlType, one of the edit types
	public static final int MODIFY_SELECTION = 0x0800; // iSelStart, iSelEnd (0, -1 selects all)
	/**
	 * 0x07FF is every bit from 0x0001 to 0x0400, so MODIFY_SELECTION (0x0800) lies outside it.
	 */
	public static final int MODIFY_ALL = 0x07FF;       // what a new edit gets: all but the selection

	private Activity mActivity;
	private MemoryBlock mMB;
	private HashMap<ObjectToIndexMap.Index, AMWindow> mWindowsGather;
	private ObjectToIndexMap mViewMapHandle;
	private GDI mGdi;
	/**
	 * Set by SetDesktopWindow and read inside actions on the main thread.
	 */
	private volatile int mDesktopHandle;
	/**
	 * SetDragBitmap is not bound to the main thread; DragTo reads this once into a local.
	 */
	private volatile Bitmap mDragBitmap;
	private ImageView mDragView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public WindowActionProvider(Activity activity, MemoryBlock mb, HashMap<ObjectToIndexMap.Index, AMWindow> windowsGather, ObjectToIndexMap viewMapHandle) {
		mActivity = activity;
		mMB = mb;
		mWindowsGather = windowsGather;
		mViewMapHandle = viewMapHandle;
	}

	public void setGdiActionObject(GDI gdi) {
		mGdi = gdi;
	}

	/** The bitmap follows the finger from the next touch on a window until the finger is lifted. */
	public void SetDragBitmap(Bitmap bitmap) {
		mDragBitmap = bitmap;
	}

	public void SetDesktopWindow(int handle) {
		mDesktopHandle = handle;
	}

	public View GetDesktopWindow() {
		return (View) mViewMapHandle.Get(mDesktopHandle);
	}

	/** Runs the job on the main thread and returns when it is done. */
	private void RunOnMainThread(final Runnable job) {
		// On the main thread the job must run inline: posting it and then waiting would block the
		// very looper that has to run it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			job.run();
			return;
		}
		final boolean[] done = new boolean[1];
		// The lock is held from the post until wait(), so the notify cannot come before the caller
		// waits. The loop also covers spurious wakeups.
		synchronized (done) {
			mMainHandler.post(new Runnable() {
				public void run() {
					try {
						// The finally wakes the caller even when the job throws.
						job.run();
					} finally {
						synchronized (done) {
							done[0] = true;
							done.notify();
						}
					}
				}
			});
			try {
				// An interrupt ends the wait early, and the job may still run later.
				while (!done[0]) {
					done.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int ActionDispatch(final int MinActId) {
		// A new window belongs to the engine thread that creates it.
		final long lThreadID = (MinActId == ACT_CREATE || MinActId == ACT_CREATEMAP)
				? NDKAppFunction.JavaGetCurrentThreadId() : 0;
		// Written by the job on the main thread; the lock on done makes the write visible here
		// once the wait ends.
		final int[] ret = new int[1];
		RunOnMainThread(new Runnable() {
			public void run() {
				ret[0] = DoAction(MinActId, lThreadID);
			}
		});
		return ret[0];
	}

	private ContainerView GetView(int handle) {
		return (ContainerView) mViewMapHandle.Get(handle == 0 ? mDesktopHandle : handle);
	}

	private AMWindow GetWindowObj(int handle) {
		return mWindowsGather.get(mViewMapHandle.new Index(handle == 0 ? mDesktopHandle : handle));
	}

	private int DoAction(int MinActId, long lThreadID) {
		int[] iData = mMB.iData;
		if (MinActId == ACT_CREATE || MinActId == ACT_CREATEMAP) {
			return CreateWindow((AMWindow) mMB.oData[0], lThreadID, MinActId == ACT_CREATEMAP);
		}
		if (MinActId == ACT_RELEASECAPTURE) {
			MobServiceApp.Instance().releaseCapture();
			return 1;
		}
		ContainerView view = GetView(iData[0]);
		AMWindow winObj = GetWindowObj(iData[0]);
		if (view == null || winObj == null) {
			return 0;
		}
		View ctrl = GetCtrlView(view);
		switch (MinActId) {
		case ACT_DESTROY:
			return DestroyWindow(iData[0]);
		case ACT_MOVE:
			winObj.x = iData[1];
			winObj.y = iData[2];
			winObj.width = iData[3];
			winObj.height = iData[4];
			// LayoutParams take width, height, x, y; the controls are then resized to the new
			// size.
			view.setLayoutParams(new ContainerView.LayoutParams(winObj.width, winObj.height, winObj.x, winObj.y));
			SizeControls(view, winObj);
			return 1;
		case ACT_SHOW:
			winObj.visible = iData[1] != 0;
			view.setVisibility(winObj.visible ? View.VISIBLE : View.INVISIBLE);
			return 1;
		case ACT_ENABLE:
			winObj.enabled = iData[1] != 0;
			SetEnabled(view, winObj.enabled);
			return 1;
		case ACT_SETTEXT:
			winObj.text = (String) mMB.oData[0];
			if (ctrl instanceof AMEdit) {
				((AMEdit) ctrl).setText(winObj.text);
			} else {
				view.SetWindowText(winObj.text);
			}
			return 1;
		case ACT_GETTEXT:
			String text = ctrl instanceof AMEdit ? ((AMEdit) ctrl).getText().toString() : view.GetWindowText();
			mMB.oData[0] = text;
			return text.length();
		case ACT_SETPROPERTY:
			if (!(ctrl instanceof AMEdit)) {
				return 0;
			}
			AMWindow prop = (AMWindow) mMB.oData[0];
			SetEditProperty((AMEdit) ctrl, prop, prop.bModify);
			return 1;
		case ACT_GETTOPCHILD:
			return winObj.Children.GetTopChild();
		case ACT_GETNEXT:
			return winObj.Children.NextChild(iData[1]);
		case ACT_GETPREV:
			return winObj.Children.PrevChild(iData[1]);
		case ACT_ISCHILD:
			return winObj.Children.HasChild(iData[1]) ? 1 : 0;
		case ACT_SETZORDER:
			return SetZOrder(view, iData[1]);
		case ACT_SETCAPTURE:
			return MobServiceApp.Instance().setCapture(view);
		case ACT_SETSCALEGESTURE:
			// Handle 0 clears the scale gesture, since GetView would have turned it into the
			// desktop.
			MobServiceApp.Instance().SetScaleGestureView(iData[0] == 0 ? null : view);
			return 1;
		case ACT_GETCONTROL:
			mMB.oData[0] = ctrl;
			return ctrl != null ? 1 : 0;
		}
		return 0;
	}

	private int CreateWindow(AMWindow winObj, long lThreadID, boolean bMap) {
		// Parent 0 resolves to the desktop and is stored back, so winObj.parent is always a real
		// handle afterwards.
		int parent = winObj.parent == 0 ? mDesktopHandle : winObj.parent;
		ContainerView parentView = GetView(parent);
		AMWindow parentObj = GetWindowObj(parent);
		if (parentView == null || parentObj == null) {
			return 0;
		}
		ContainerView view = new ContainerView(mActivity);
		view.setLayoutParams(new ContainerView.LayoutParams(winObj.width, winObj.height, winObj.x, winObj.y));
		// TouchMessager reads this tag to post touch messages to the thread that created the
		// window.
		view.setTag(ContainerView.Tag_ThreadID, lThreadID);
		view.setTag(ContainerView.Tag_WindowObj, winObj);
		winObj.ThreadID = lThreadID;
		winObj.parent = parent;
		winObj.view = view;
		view.setAlpha(winObj.alpha);
		view.setBackgroundColor(winObj.backgroundColor);
		view.SetContainerViewBackgroundColor(winObj.backgroundColor);
		view.SetFillColorOnly((winObj.nStyle & STYLE_FILLCOLORONLY) != 0);
		view.SetDrawBorder((winObj.nStyle & STYLE_BORDER) != 0);
		TouchMessager msger = new TouchMessager();
		msger.winProvider = this;
		view.setTouchMsger(msger);

		if (bMap) {
			AMMapViewContainer map = new AMMapViewContainer(mActivity);
			map.setTag(ContainerView.Tag_ThreadID, lThreadID);
			// Zero size for now; SizeControls sizes every control once they are all added.
			view.addView(map, new ContainerView.LayoutParams(0, 0, 0, 0));
			try {
				map.InitMapView(mActivity);
			} catch (Exception e) {
				// A failed map set-up is reported through the map itself, and the window is still
				// created.
				map.SendMsgAfterException();
			}
		} else if (winObj.eCtrlType == EonCtrlType.WEBVIEW) {
			AMWebView web = new AMWebView(mActivity);
			web.Init(mActivity);
			web.setTag(ContainerView.Tag_ThreadID, lThreadID);
			view.m_bContainWebView = true;
			view.addView(web, new ContainerView.LayoutParams(0, 0, 0, 0));
		} else if (IsEdit(winObj.eCtrlType)) {
			AMEdit edit = new AMEdit(mActivity, this);
			edit.Init(this);
			edit.setParentView(view);
			// The multiline edit sits in a FrameLayout; GetCtrlView and SizeControls look through
			// it to its first child.
			if (winObj.eCtrlType == EonCtrlType.MULTILINEEDIT) {
				FrameLayout frame = new FrameLayout(mActivity);
				frame.addView(edit, new FrameLayout.LayoutParams(0, 0));
				view.addView(frame, new ContainerView.LayoutParams(0, 0, 0, 0));
			} else {
				view.addView(edit, new ContainerView.LayoutParams(0, 0, 0, 0));
			}
			if (winObj.bIsSpinView) {
				// The spin buttons lie over the edit; their touches fall through to the edit,
				// which hands them on to the engine.
				View spin = new View(mActivity);
				spin.setBackgroundColor(Color.LTGRAY);
				view.addView(spin, new ContainerView.LayoutParams(0, 0, 0, 0));
				edit.AddSpinView(spin);
			}
			SetEditProperty(edit, winObj, MODIFY_ALL);
		}
		SizeControls(view, winObj);
		view.setVisibility(winObj.visible ? View.VISIBLE : View.INVISIBLE);
		SetEnabled(view, winObj.enabled);

		// A new child goes to the bottom of its siblings, in the view tree as in Children.
		parentView.addView(view, 0);
		// The handle is the view's hashCode, which is why other code compares handles with
		// view.hashCode().
		int handle = mViewMapHandle.Put(view);
		// Registered only after the view is in the tree; a create that fails returns 0 with
		// nothing registered.
		mWindowsGather.put(mViewMapHandle.new Index(handle), winObj);
		parentObj.Children.AddChild(handle);
		return handle;
	}

	private static boolean IsEdit(EonCtrlType eType) {
		return eType == EonCtrlType.SINGLELINEEDIT || eType == EonCtrlType.MULTILINEEDIT
				|| eType == EonCtrlType.EDITMASK;
	}

	/** Enables the window and its edit or map; a web view follows through ContainerView. */
	private static void SetEnabled(ContainerView view, boolean enabled) {
		view.setEnabled(enabled);
		View ctrl = GetCtrlView(view);
		if (ctrl instanceof AMEdit || ctrl instanceof AMMapViewContainer) {
			ctrl.setEnabled(enabled);
		}
	}

	/** The control a window holds: its AMEdit, AMWebView or AMMapViewContainer, or null. */
	private static View GetCtrlView(ContainerView view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (child instanceof FrameLayout) {
				child = ((FrameLayout) child).getChildAt(0);
			}
			// The first matching child wins, and spin views and child windows are passed over.
			if (child instanceof AMEdit || child instanceof AMWebView || child instanceof AMMapViewContainer) {
				return child;
			}
		}
		return null;
	}

	/** The control fills the window; spin buttons, as wide as the window is high, sit at its side. */
	private static void SizeControls(ContainerView view, AMWindow winObj) {
		int w = winObj.width;
		int h = winObj.height;
		// As wide as the window is high, but never more than half its width: 200 by 40 gives 40,
		// and 60 by 40 gives 30.
		int iSpinW = Math.min(h, w / 2);
		AMEdit edit = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			// Child windows carry the window-object tag and keep their own layout.
			if (child.getTag(ContainerView.Tag_WindowObj) != null) {
				continue;
			}
			ContainerView.LayoutParams lp;
			if (child instanceof AMEdit || child instanceof FrameLayout || child instanceof ContainerView) {
				lp = new ContainerView.LayoutParams(w, h, 0, 0);
				if (child instanceof FrameLayout) {
					child = ((FrameLayout) child).getChildAt(0);
					child.setLayoutParams(new FrameLayout.LayoutParams(w, h));
				}
				if (child instanceof AMEdit) {
					edit = (AMEdit) child;
				}
			} else {
				// Anything else is the spin view, placed at the left edge or the right.
				lp = new ContainerView.LayoutParams(iSpinW, h,
						winObj.eButtonPos == AMEdit.EonButtonPos.BUTTONLEFT ? 0 : w - iSpinW, 0);
			}
			// Set on the child itself: for a wrapped edit this is the FrameLayout, not the edit
			// inside it.
			view.getChildAt(i).setLayoutParams(lp);
		}
		if (edit != null) {
			edit.UpdateSpinView();
		}
	}

	private static void SetEditProperty(AMEdit edit, AMWindow prop, int bModify) {
		// First, since leaving read-only puts back a text input type.
		if ((bModify & MODIFY_READONLY) != 0) {
			edit.setReadonly(prop.bReadOnly);
		}
		if ((bModify & MODIFY_CTRLTYPE) != 0) {
			edit.setCtrlType(prop.eCtrlType);
		}
		if ((bModify & MODIFY_CHARTYPE) != 0) {
			edit.setCharType(prop.eInputType);
		}
		if ((bModify & MODIFY_MAXLENGTH) != 0) {
			edit.setMaxLength(prop.iMaxLength);
		}
		if ((bModify & MODIFY_SHOWTYPE) != 0) {
			edit.setShowTpe(prop.eShowType);
		}
		if ((bModify & MODIFY_FONT) != 0) {
			edit.setFontTypeFace(prop.iFontType);
			edit.setFontName(prop.strFontName);
			if (prop.fFontSize > 0) {
				edit.setFontSize(prop.fFontSize);
			}
		}
		if ((bModify & MODIFY_TEXTCOLOR) != 0) {
			edit.setFontColor(prop.nTextColor);
		}
		if ((bModify & MODIFY_BORDER) != 0) {
			edit.setBorderWeight(prop.iBorderWeight);
			edit.setBorderColor(prop.nBorderColor);
			edit.showBorder(prop.bShowBorder);
		}
		if ((bModify & MODIFY_BACKCOLOR) != 0) {
			// Uses the edit's current control type, which MODIFY_CTRLTYPE may have just changed.
			edit.setBgColor(prop.nBackgroundColor, edit.m_eEditCtrlType);
		}
		if ((bModify & MODIFY_ALIGN) != 0) {
			edit.setTextAlign(prop.eTextAlign, edit.m_vTextVerticalAlign);
		}
		// A null text is skipped even when MODIFY_TEXT is set.
		if ((bModify & MODIFY_TEXT) != 0 && prop.text != null) {
			edit.setText(prop.text);
		}
		if ((bModify & MODIFY_SELECTION) != 0) {
			// Last, so the selection applies to the text just set.
			edit.setSelectEx(prop.iSelStart, prop.iSelEnd);
		}
	}

	private int DestroyWindow(int handle) {
		ContainerView view = GetView(handle);
		AMWindow winObj = GetWindowObj(handle);
		// The desktop is never destroyed; handle 0 resolves to it and is refused as well.
		if (view == null || winObj == null || handle == 0 || handle == mDesktopHandle) {
			return 0;
		}
		int child;
		// Children go first, depth first. Each child leaves the list before its own destroy, so
		// the loop moves on even when that destroy returns 0.
		while ((child = winObj.Children.GetTopChild()) != 0) {
			winObj.Children.RemoveChild(child);
			DestroyWindow(child);
		}
		View ctrl = GetCtrlView(view);
		if (ctrl instanceof AMEdit) {
			((AMEdit) ctrl).killFocus();
		}
		// Out of its parent before the release, so that a focused edit loses its focus while it
		// still has its state.
		ViewGroup parentView = (ViewGroup) view.getParent();
		if (parentView != null) {
			parentView.removeView(view);
		}
		ReleaseWindow(view);
		AMWindow parentObj = GetWindowObj(winObj.parent);
		if (parentObj != null) {
			parentObj.Children.RemoveChild(handle);
		}
		// Unregistered last; from here on, every action on this handle returns 0.
		mWindowsGather.remove(mViewMapHandle.new Index(handle));
		mViewMapHandle.Remove(handle);
		return 1;
	}

	/** Releases the window's control and drawing, and drops capture and the scale gesture from it. */
	private static void ReleaseWindow(ContainerView view) {
		View ctrl = GetCtrlView(view);
		if (ctrl instanceof AMEdit) {
			MobServiceApp.Instance().removeFromShareEditList(view);
			((AMEdit) ctrl).Release();
		} else if (ctrl instanceof AMWebView) {
			((AMWebView) ctrl).destroyWebView();
			((AMWebView) ctrl).Release();
		} else if (ctrl instanceof AMMapViewContainer) {
			((AMMapViewContainer) ctrl).Release();
		}
		view.Release();
		MobServiceApp app = MobServiceApp.Instance();
		// Capture is held as a handle, which is the view's hashCode.
		if (app.getCapture() == view.hashCode()) {
			app.releaseCapture();
		}
		if (app.GetScaleGestureView() == view) {
			app.SetScaleGestureView(null);
		}
	}

	/** Moves the window among its siblings, then stacks their views as Children orders them. */
	private int SetZOrder(ContainerView view, int position) {
		AMWindow parentObj = GetWindowObj(((AMWindow) view.getTag(ContainerView.Tag_WindowObj)).parent);
		if (parentObj == null) {
			return 0;
		}
		int handle = view.hashCode();
		// Taken out first, so the window is listed only once when it is put back at the position.
		parentObj.Children.RemoveChild(handle);
		parentObj.Children.AddChild(handle, position);
		// Walks to the last child, then brings each view to the front going back, so the top child
		// ends up in front and the views follow Children's order.
		int child = parentObj.Children.GetTopChild();
		while (parentObj.Children.NextChild(child) != 0) {
			child = parentObj.Children.NextChild(child);
		}
		for (; child != 0; child = parentObj.Children.PrevChild(child)) {
			View childView = GetView(child);
			if (childView != null) {
				childView.bringToFront();
			}
		}
		return 1;
	}

	public void Release() {
		RunOnMainThread(new Runnable() {
			public void run() {
				// Windows are released but stay in the registry and in the view tree.
				for (AMWindow winObj : new ArrayList<AMWindow>(mWindowsGather.values())) {
					if (winObj.view != null) {
						ReleaseWindow(winObj.view);
					}
				}
				if (mDragView != null) {
					((ViewGroup) mDragView.getParent()).removeView(mDragView);
					mDragView = null;
				}
			}
		});
	}

	public class TouchMessager implements View.OnTouchListener {
		public WindowActionProvider winProvider;

		public boolean onTouch(View v, MotionEvent event) {
			ContainerView window;
			if (v instanceof AMEdit) {
				window = ((AMEdit) v).getParentView();
			} else {
				window = (ContainerView) v;
				// The edit of an edit window reports its own touches.
				if (GetCtrlView(window) instanceof AMEdit) {
					// Consumed without posting, since the edit posts these touches itself.
					return true;
				}
			}
			if (window == null) {
				return false;
			}
			MobServiceApp app = MobServiceApp.Instance();
			if (window == app.GetScaleGestureView()) {
				app.onTouchEventScaleGD(event);
			}
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			// Made relative to the activity's window, so they can be re-based to whichever window
			// gets the message.
			int x = (int) event.getX() + loc[0];
			int y = (int) event.getY() + loc[1];
			// The drag follows every action, including those not posted below.
			winProvider.DragTo(event.getActionMasked(), x, y);

			int msg;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				msg = 0x201;
				break;
			case MotionEvent.ACTION_MOVE:
				msg = 0x200;
				break;
			case MotionEvent.ACTION_UP:
				msg = 0x202;
				break;
			default:
				return true;
			}
			// While a window holds capture, it gets the touch, at its own coordinates.
			int iCapture = app.getCapture();
			// Capture counts only while its handle still maps to a ContainerView; otherwise the
			// touched window gets the touch.
			if (iCapture != 0 && winProvider.mViewMapHandle.Get(iCapture) instanceof ContainerView) {
				window = (ContainerView) winProvider.mViewMapHandle.Get(iCapture);
			}
			window.getLocationInWindow(loc);
			x -= loc[0];
			y -= loc[1];
			// The tag holds a Long; going through its string reads it back as a long.
			long lThreadID = Long.valueOf(String.valueOf(window.getTag(ContainerView.Tag_ThreadID)));
			NDKAppFunction.JavaPostThreadMessage(lThreadID, window.hashCode(), msg, 0,
					(x & 0xFFFF) | ((y & 0xFFFF) << 16), 0, 0);
			return true;
		}
	}

	/** Moves the drag bitmap to the finger at x, y (in the activity's window); gone on release. */
	private void DragTo(int action, int x, int y) {
		Bitmap bitmap = mDragBitmap;
		if (bitmap != null && mDragView == null) {
			mDragView = new ImageView(mActivity);
			mDragView.setImageBitmap(bitmap);
			ContainerView desktop = (ContainerView) GetDesktopWindow();
			((ViewGroup) desktop.getParent()).addView(mDragView,
					new ContainerView.LayoutParams(bitmap.getWidth(), bitmap.getHeight(), 0, 0));
		}
		if (mDragView == null) {
			return;
		}
		// A bitmap cleared with SetDragBitmap(null) removes the view at the next touch.
		if (bitmap == null || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			((ViewGroup) mDragView.getParent()).removeView(mDragView);
			mDragView = null;
			mDragBitmap = null;
			return;
		}
		int[] loc = new int[2];
		((View) mDragView.getParent()).getLocationInWindow(loc);
		// Centred on the finger: a 64 by 64 bitmap at x 300 gets left 268, less the parent's
		// offset.
		mDragView.setLayoutParams(new ContainerView.LayoutParams(bitmap.getWidth(), bitmap.getHeight(),
				x - loc[0] - bitmap.getWidth() / 2, y - loc[1] - bitmap.getHeight() / 2));
	}
}
