/*
 * Tests AMEdit as the engine builds and drives it: edit() places an AMWindow description in the
 * shared window MemoryBlock, dispatches ACT_CREATE for a handle and ACT_GETCONTROL for the AMEdit,
 * and act and set later pass that handle back in iData[0]. Tests then type keys, work an
 * InputConnection or call the edit directly. They compare three outputs: text with selection,
 * messages posted since the last check, and engine calls recorded by TestApp. edit() and posts()
 * clear ShadowLog, so each later read sees only what happened after them.
 */
package com.jaltatra.mobile.amp.wnd;

import static com.jaltatra.mobile.amp.wnd.WindowActionProvider.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.jaltatra.mobile.amp.TestApp;
import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.wnd.AMEdit.EonEditInputType;
import com.jaltatra.mobile.amp.wnd.AMWindow.EonCtrlType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AMEditTest {

	TestApp app;
	MemoryBlock mb;
	int h;
	AMEdit e;
	/**
	 * One service instance holds the shared edit status, the input manager and the clipboard.
	 */
	final MobServiceApp svc = MobServiceApp.Instance();

	@Before
	public void start() throws Exception {
		app = TestApp.start();
		mb = app.windowBlock();
	}

	/** An edit window made as the engine makes it; its edit has the focus. */
	AMEdit edit(EonCtrlType type, AMWindow o) {
		o.width = 200;
		o.height = 40;
		o.alpha = 1;
		o.visible = o.enabled = true;
		// The control type picks which edit the engine makes: single-line, multi-line or mask.
		o.eCtrlType = type;
		mb.oData[0] = o;
		// ACT_CREATE returns the handle; ACT_GETCONTROL with it in iData[0] swaps the AMEdit into
		// oData[0].
		h = app.runtime.ActionDispatch(0, ACT_CREATE);
		act(ACT_GETCONTROL);
		e = (AMEdit) mb.oData[0];
		e.requestFocus();
		// Cleared so that creation leaves nothing for the first checks.
		ShadowLog.clear();
		return e;
	}

	void act(int act) {
		mb.iData[0] = h;
		app.runtime.ActionDispatch(0, act);
	}

	void set(int modify, AMWindow p) {
		// bModify chooses which of the passed properties apply, e.g. only the char type for
		// MODIFY_CHARTYPE.
		p.bModify = modify;
		mb.oData[0] = p;
		act(ACT_SETPROPERTY);
	}

	void key(int... codes) {
		for (int c : codes) {
			// Each code gets a down and an up event, as a key press gives.
			e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c));
			e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, c));
		}
	}

	String text() {
		return e.getText() + "|" + e.getSelectionStart() + "," + e.getSelectionEnd();
	}

	/** The JavaInputCheck calls: text|start,end,input,special. */
	String checks() {
		String s = "";
		// Each call's a[2] must be this edit's handle; a[1] is the text, and a[3] to a[6] are
		// selection start, end, input and special.
		for (String[] a : TestApp.engineCalls("JavaInputCheck")) {
			assertEquals("" + h, a[2]);
			s += " " + a[1] + "|" + a[3] + "," + a[4] + "," + a[5] + "," + a[6];
		}
		return s.trim();
	}

	/** Posted since the last call: msg:wParam[:lParam] to the edit window, C the WM_COMMAND to its parent. */
	String posts() {
		String s = "";
		for (long[] m : TestApp.posted()) {
			assertEquals(Thread.currentThread().getId(), m[0]);
			if (m[2] == 0x111) {
				// The command goes to the desktop with wParam (h & 0xFFFF) | 0x3000000 and h as
				// lParam; for h = 0x1234, wParam is 0x3001234.
				assertArrayEquals(new long[] { app.desktop.hashCode(), (h & 0xFFFF) | 0x3000000, h },
						new long[] { m[1], m[3], m[4] });
				s += " C";
			} else {
				assertEquals(h, m[1]);
				// Other posts go to the edit itself, written as hex code:wParam, with :lParam only
				// when it is nonzero.
				s += " " + Long.toHexString(m[2]) + ":" + m[3] + (m[4] != 0 ? ":" + m[4] : "");
			}
		}
		ShadowLog.clear();
		return s.trim();
	}

	@Test
	public void typedKeysReachTheEngine() {
		edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		key(KeyEvent.KEYCODE_A);
		// Key A posts 100 with 65, the change command, 102 with 97 ('a'), then 101 with 65.
		assertEquals("100:65 C 102:97 101:65", posts());
		key(KeyEvent.KEYCODE_ENTER);
		// Enter changes no single-line text, so no command or 102 is posted.
		assertEquals("100:13 101:13", posts());
		key(KeyEvent.KEYCODE_DEL);
		// Backspace deletes, so the command and 102 with 8 follow, but no 101.
		assertEquals("100:8 C 102:8", posts());
		// nothing left to delete: no backspace, neither now nor with the next key
		key(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_PERIOD);
		// Period posts 190 and 46 ('.').
		assertEquals("100:190 C 102:46 101:190", posts());
	}

	@Test
	public void changesReachTheSharedStatus() {
		edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		key(KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Y);
		e.setSelectEx(0, 1);
		MobServiceApp.CAmpEditObject s = svc.getEditObject(e.getParentView());
		// The status held for the parent view has the text, the selection and type 5 for this
		// single-line edit.
		assertEquals("xy 0,1 5", s.strText + " " + s.iSelStart + "," + s.iSelEnd + " " + s.iType);
	}

	@Test
	public void compositionIsSentWhenItEnds() {
		AMEdit other = edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		InputConnection ic = edit(EonCtrlType.MULTILINEEDIT, new AMWindow())
				.onCreateInputConnection(new EditorInfo());
		ic.setComposingText("x", 1);
		ic.setComposingText("xy", 1);
		// Composing text posts nothing.
		assertEquals("", posts());
		ic.finishComposingText();
		// Finishing sends each composed character as its own key sequence: X with 88 and 120, then
		// Y with 89 and 121.
		assertEquals("100:88 C 102:120 101:88 100:89 C 102:121 101:89", posts());
		ic.beginBatchEdit();
		ic.setComposingText("q", 1);
		ic.endBatchEdit();
		// Composition inside a batch edit is not sent when the batch ends.
		assertEquals("", posts());
		other.requestFocus();
		// Moving focus to the other edit sends the pending composition.
		assertEquals("100:81 C 102:113 101:81", posts());
		assertEquals("xyq|3,3", text());
	}

	@Test
	public void inputTypesConvertCutAndPickTheKeyboard() {
		AMWindow o = new AMWindow();
		o.eInputType = EonEditInputType.UPPERCASE;
		o.iMaxLength = 3;
		InputConnection ic = edit(EonCtrlType.SINGLELINEEDIT, o).onCreateInputConnection(new EditorInfo());
		ic.commitText("abcd", 1);
		// UPPERCASE converts committed text, and the maximum length of 3 cuts "abcd" to "ABC".
		assertEquals("ABC|3,3", text());
		e.setText("");
		o.eInputType = EonEditInputType.NORMAL;
		set(MODIFY_CHARTYPE, o);
		o.eInputType = EonEditInputType.LOWERCASE;
		set(MODIFY_CHARTYPE, o);
		ic.commitText("XYZW", 1);
		// After switching to LOWERCASE through set, "XYZW" commits as "xyz".
		assertEquals("xyz|3,3", text());
		o.eInputType = EonEditInputType.NUMBER;
		// NUMBER gives input type 0x14 at creation.
		assertEquals("made so", 0x14, edit(EonCtrlType.SINGLELINEEDIT, o).getInputType());
		e.setCustomKeyboardType(0);
		// Custom keyboard type 0 sets 0x80001.
		assertEquals(0x80001, e.getInputType());
		e.setCustomKeyboardType(1);
		o.eInputType = EonEditInputType.UPPERCASE;
		set(MODIFY_CHARTYPE, o);
		// After custom type 1 the input type is 0x14 again, though the char type is now UPPERCASE.
		assertEquals(0x14, e.getInputType());
	}

	@Test
	public void maskAsksTheEngineForEachCharacter() {
		edit(EonCtrlType.EDITMASK, new AMWindow());
		key(KeyEvent.KEYCODE_A);
		// The mask checks each character with the engine: empty text, selection 0,0, input 97.
		assertEquals("|0,0,97,0", checks());
		assertEquals("100:65 C 102:97 101:65", posts());
		// The key is posted, but the edit's own text stays empty.
		assertEquals("|0,0", text());
		try (MockedStatic<NDKAppFunction> m = mockStatic(NDKAppFunction.class, CALLS_REAL_METHODS)) {
			// The engine is made to refuse 'b' with -1, while every other call runs for real.
			m.when(() -> NDKAppFunction.JavaInputCheck(anyLong(), any(), anyInt(), anyInt(), anyInt(), eq('b'), anyChar()))
					.thenReturn(-1);
			ShadowLog.clear();
			key(KeyEvent.KEYCODE_B);
		}
		// With 'b' refused, the only recorded check has input 0 and special 12, and nothing is
		// posted.
		assertEquals("|0,0,0,12", checks());
		assertEquals("", posts());

		e.setText("ab");
		// Start -1 places the cursor at the end, 2,2.
		e.setSelectEx(-1, 0);
		key(KeyEvent.KEYCODE_DEL);
		assertEquals("ab|2,2,8,0", checks());
		// Unlike in a plain edit, backspace in the mask also posts 101.
		assertEquals("100:8 C 102:8 101:8", posts());
		InputConnection ic = e.onCreateInputConnection(new EditorInfo());
		ic.deleteSurroundingText(1, 0);
		// Deleting one character before the cursor is checked with selection 1,2 and posted with
		// lParam 65538.
		assertEquals("ab|1,2,8,0", checks());
		assertEquals("100:8:65538 C 102:8", posts());
		e.setText("ab");
		e.setSelectEx(1, 1);
		ic.commitText("xy", 1);
		// Each committed character is checked in turn, the second against "axb", yet the edit ends
		// as "ab" with the cursor at 1.
		assertEquals("ab|1,1,120,0 axb|2,2,121,0", checks());
		assertEquals("ab|1,1", text());
	}

	@Test
	public void clipboardAndSelection() {
		edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		e.setText("hello");
		e.setSelectEx(1, 3);
		e.Copy();
		// Copy takes the selected characters 1 to 3.
		assertEquals("el", clip());
		e.Cut();
		// Cut removes "el" but the selection stays 1,3; only the cut posts the command.
		assertEquals("el hlo|1,3 C", clip() + " " + text() + " " + posts());
		e.setSelectEx(-1, 0);
		// Start -1 moves to the end, so paste appends.
		e.Paste();
		assertEquals("hloel|5,5 C", text() + " " + posts());
		e.setSelectEx(0, 2);
		e.clearText();
		// clearText removes the selected "hl" and keeps the selection 0,2.
		assertEquals("oel|0,2 C", text() + " " + posts());
		e.setText("abcd");
		// setText keeps the old selection.
		assertEquals("abcd|0,2", text());
		e.replaceSelection("Z");
		// The replacement leaves the cursor after "Z".
		assertEquals("Zcd|1,1 C", text() + " " + posts());
		e.setSelectEx(0, -1);
		// End -1 selects to the end.
		assertEquals("Zcd|0,3", text());
		e.setSelectEx(1, 1);
		e.setSelectAll();
		assertEquals("Zcd|0,3", text());
		e.setSelectEx(2, 9);
		e.Cut();
		// An end past the text is cut at its length, 3.
		assertEquals("d Zc|2,2", clip() + " " + text());
		e.setSelectEx(2, 2);
		e.Cut();
		// With an empty selection, Cut takes the whole text.
		assertEquals("Zc |0,0", clip() + " " + text());
	}

	@Test
	public void focusFollowsTheEngine() {
		AMEdit other = edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		edit(EonCtrlType.SINGLELINEEDIT, new AMWindow());
		// Taking the focus shows the soft keyboard.
		assertTrue(e.setFocus());
		assertTrue(shadowOf(svc.getInputManager()).isSoftInputVisible());
		e.setFocus();
		other.CheckFocusChange();
		String sw = "";
		for (String[] a : TestApp.engineCalls("JavaSwitchFocusToWnd")) {
			sw += a[1];
		}
		// JavaSwitchFocusToWnd is called once, with this edit's handle, and JavaIsFocusWnd three
		// times.
		assertEquals(h + " 3", sw + " " + TestApp.engineCalls("JavaIsFocusWnd").size());
		e.killFocus();
		// killFocus hides the keyboard.
		assertFalse(shadowOf(svc.getInputManager()).isSoftInputVisible());
		// a changed edit that is released loses the focus with no status to send
		e.requestFocus();
		key(KeyEvent.KEYCODE_A);
		e.Release();
		other.requestFocus();
		assertFalse(e.isFocused());
	}

	@Test
	public void lookReadOnlyAndEnabled() {
		AMWindow o = new AMWindow();
		o.bReadOnly = o.bIsSpinView = true;
		o.eButtonPos = AMEdit.EonButtonPos.BUTTONLEFT;
		o.eShowType = AMEdit.EonShowType.PASSWORD;
		o.eTextAlign = AMEdit.EonTextAlign.TEXTRIGHT;
		o.nTextColor = 0xFF00FF00;
		o.nBackgroundColor = 0xFF0000FF;
		o.strFontName = "monospace";
		o.iFontType = android.graphics.Typeface.BOLD;
		o.fFontSize = 20;
		edit(EonCtrlType.SINGLELINEEDIT, o);
		// The spin button sits beside the edit as the parent's second child.
		View spin = ((ViewGroup) e.getParent()).getChildAt(1);
		// With the button on the left, the edit's left padding is 41.
		assertEquals(41, e.getPaddingLeft());
		assertTrue(e.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(Gravity.RIGHT | Gravity.TOP, e.getGravity());
		assertEquals(0xFF0000FF, ((ColorDrawable) e.getBackground()).getColor());
		assertEquals(android.graphics.Typeface.BOLD, e.getTypeface().getStyle());
		assertEquals(20, e.getTextSize(), 0);
		key(KeyEvent.KEYCODE_A);
		// While read-only, typing changes nothing and the spin button is disabled.
		assertEquals("|0,0 false", text() + " " + spin.isEnabled());

		mb.iData[1] = 0;
		act(ACT_ENABLE);
		// Disabling grays the text to 0xFF888888.
		assertEquals(0xFF888888, e.getCurrentTextColor());
		o.bReadOnly = false;
		o.eInputType = EonEditInputType.LOWERCASE;
		set(MODIFY_READONLY | MODIFY_CHARTYPE, o);
		// Properties set while disabled do not enable the edit or its button.
		assertFalse(spin.isEnabled() || e.isEnabled());
		mb.iData[1] = 1;
		act(ACT_ENABLE);
		// Enabling restores the text color that was set.
		assertEquals(0xFF00FF00, e.getCurrentTextColor());
		key(KeyEvent.KEYCODE_A);
		// Now writable and lowercase, typing A gives "a", and the spin button is enabled.
		assertEquals("a|1,1 true", text() + " " + spin.isEnabled());
		assertTrue("password kept", e.getTransformationMethod() instanceof PasswordTransformationMethod);

		e.setCornerRadius(6);
		o.bShowBorder = true;
		o.iBorderWeight = 2;
		set(MODIFY_BORDER, o);
		GradientDrawable d = (GradientDrawable) e.getBackground();
		// With a border set after setCornerRadius, the background becomes a rounded shape with
		// radius 6 in the background color.
		assertEquals(6, d.getCornerRadius(), 0);
		assertEquals(0xFF0000FF, d.getColor().getDefaultColor());
	}

	String clip() {
		ClipData c = svc.getClipManager().getPrimaryClip();
		// The text of the first item in the primary clip.
		return c.getItemAt(0).getText().toString();
	}
}
