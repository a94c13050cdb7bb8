/*
 * Holds the native-side description of one window or control: geometry, colors, style flags, edit
 * settings and a list of child handles. The view-based constructor snapshots the view's position,
 * size, alpha, enabled and visible state. It also records the parent's hashCode as the parent
 * handle and the creating thread's id. ChildrenHandle keeps child handles as ints in stacking
 * order, with the top child last.
 */
package com.jaltatra.mobile.amp.wnd;

import android.graphics.Color;
import android.graphics.Path;
import android.view.View;

import com.jaltatra.mobile.amp.runtime.ContainerView;

import de.sf.sf.R;

import java.util.ArrayList;

public class AMWindow {

	public static final int Tag_DesktopWindowObj = R.string.fingerprint_auth_dialog_title;

	public float fFontSize;
	public boolean bIsSpinView;
	public String text;
	public String strFontName;
	public int iFontType;
	public int bModify = 0;
	public boolean bShowBorder = false;
	public boolean bReadOnly = false;
	public boolean IsDesktopView;
	public int nTextColor = Color.BLACK;
	public int nBorderColor = Color.BLACK;
	public int nBackgroundColor = Color.WHITE;
	public AMEdit.EonButtonPos eButtonPos = AMEdit.EonButtonPos.NONE;
	public AMEdit.EonTextAlign eTextAlign = AMEdit.EonTextAlign.TEXTLEFT;
	public AMEdit.EonEditInputType eInputType = AMEdit.EonEditInputType.NORMAL;
	public AMEdit.EonShowType eShowType = AMEdit.EonShowType.NORMAL;
	public Path viewRgn;
	public int iMaxLength;
	public EonCtrlType eCtrlType;
	public int iBorderWeight; // edit mask flatEdge
	public long nStyle; // window flag
	public long nExStyle; // edit mask desktop/phone style
	public ChildrenHandle Children;
	public long ThreadID;
	public int iSelStart; // MLE
	public int iSelEnd; // MLE

	public int x;
	public int y;
	public int width;
	public int height;
	public int parent;
	public float alpha;
	public boolean visible;
	public boolean enabled;
	public ContainerView view;
	public int backgroundColor;

	/**
	 * v must already have a parent, or getParent().hashCode() throws. For example, left 10 and
	 * right 110 give width 100.
	 */
	public AMWindow(ContainerView v, int color, boolean IsDesktop) {
		x = v.getLeft();
		y = v.getTop();
		width = v.getRight() - v.getLeft();
		height = v.getBottom() - v.getTop();
		alpha = v.getAlpha();
		view = v;
		parent = v.getParent().hashCode();
		backgroundColor = color;
		enabled = v.isEnabled();
		visible = v.getVisibility() == View.VISIBLE;
		IsDesktopView = IsDesktop;
		Children = new ChildrenHandle();
		ThreadID = Thread.currentThread().getId();
		bIsSpinView = false;
	}

	/**
	 * Geometry, colors and flags keep their field defaults; only the child list and thread id are
	 * set.
	 */
	public AMWindow() {
		Children = new ChildrenHandle();
		ThreadID = Thread.currentThread().getId();
	}

	class ChildrenHandle {
		/**
		 * Ordered bottom to top: index 0 is the bottom, and the last entry is the top child.
		 */
		private ArrayList<Integer> childViews;

		public ChildrenHandle() {
			childViews = new ArrayList<Integer>(12);
		}

		public void AddChild(int childHandle) {
			// Inserts at index 0, which places the child at the bottom of the order, not the top.
			childViews.add(0, childHandle);
		}

		/**
		 * Returns 0 both for a child at the bottom and for a handle that is not in the list.
		 */
		public int GetChildPosition(int childHandle) {
			for (int i = 0; i < childViews.size(); i++) {
				if (childViews.get(i).intValue() == childHandle) {
					return i;
				}
			}
			return 0;
		}

		public void AddChild(int childHandle, int position) {
			// -1 appends at the end, making the child the top one; any other position must lie
			// within 0..size, or add throws.
			if (position == -1) {// append the child
				position = childViews.size();
			}
			childViews.add(position, childHandle);
		}

		public void RemoveChild(int childHandle) {
			childViews.remove(Integer.valueOf(childHandle));
		}

		public int GetTopChild() {
			int parentCount = childViews.size();
			if (parentCount <= 0) {
				return 0;
			}
			return childViews.get(parentCount - 1);
		}

		/**
		 * Returns the entry one step toward the bottom, or 0 when the handle is absent or already
		 * at the bottom.
		 */
		public int NextChild(int childHandle) {
			int index = childViews.lastIndexOf(childHandle);
			if (index <= 0) {
				return 0;
			}
			return childViews.get(index - 1);
		}

		/**
		 * Returns the entry one step toward the top, or 0 when the handle is absent or already the
		 * top child.
		 */
		public int PrevChild(int childHandle) {
			int index = childViews.lastIndexOf(childHandle);
			if (index < 0 || index >= childViews.size() - 1) {
				return 0;
			}
			return childViews.get(index + 1);
		}

		public boolean HasChild(int childHandle) {
			return childViews.contains(childHandle);
		}
	}

	public enum EonCtrlType {
		WINDOW, SINGLELINEEDIT, MULTILINEEDIT, EDITMASK, WEBVIEW
	}

}
