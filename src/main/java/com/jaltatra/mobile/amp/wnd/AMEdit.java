/*
 * An Android EditText that mirrors a native edit control, reporting its text, selection and
 * keystrokes to the native application through NDKAppFunction messages and MobServiceApp status
 * updates. Each edit passes through beforeTextChanged, the InputFilter methods and
 * afterTextChanged, which work out whether characters were inserted, deleted or are still being
 * composed by the input method. They then send the whole text as a status object and replay
 * inserted characters or backspaces as posted messages to the window's thread. The shared flag
 * m_bSetTextChanged marks changes made by code (setText, replaceSelection, setShowTpe,
 * setCtrlType), so filters let the text through and no keystrokes are replayed. In edit-mask mode
 * each typed character is checked by native code and dropped from the view itself. Init binds the
 * window provider and resets every field so an instance can be reused, and Release detaches them
 * again.
 */
package com.jaltatra.mobile.amp.wnd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jaltatra.mobile.amp.inf.NDKAppFunction;
import com.jaltatra.mobile.amp.runtime.ContainerView;
import com.jaltatra.mobile.amp.runtime.MobServiceApp;
import com.jaltatra.mobile.amp.runtime.MobServiceApp.CAmpEditObject;
import com.jaltatra.mobile.amp.wnd.AMWindow.EonCtrlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * AMEdit dealing with view of type - Edit
 */
@SuppressLint("DefaultLocale")
public class AMEdit extends EditText implements TextWatcher, InputFilter {
	/**
	 * Static, so it is shared by every AMEdit and filled only by the first Init call that finds it
	 * empty.
	 */
	private static HashMap<String, Integer> m_KeyMap = new HashMap<String, Integer>();
	public static final String EDITTAG = "EONEDIT";

	public interface OnKeyEventListener {
		void onKeyEvent(View view, int keyCode, int action);
	}

	public interface OnMouseEventListener {
		void onLButtonDown(View view, int x, int y);

		void onLButtonUp(View view, int x, int y);

		void onMouseMove(View view, int x, int y);
	}

	public OnKeyEventListener mOnKeyEventListener;
	public OnMouseEventListener mOnMouseEventListener;
	/**
	 * Spin button views drawn beside the edit; their enabled state follows the edit's enabled and
	 * read-only flags.
	 */
	private ArrayList<View> m_SpinViews = new ArrayList<View>();
	private boolean m_bKeyEnter = false;
	/**
	 * Deleted range used by the next sendBackKey, packed into its message and reset to 0 right
	 * after sending.
	 */
	private int m_nDelStartPos = 0;
	
	private int m_nDelEndPos = 0;
	
	public float m_fFontSize;
	
	private EonButtonPos m_pSpinAlign = EonButtonPos.BUTTONRIGHT;
	private boolean m_bEnableScroll = true;
	/**
	 * Static, so begin/endChangeViewLevel on any instance affect all of them, and every Init
	 * resets it.
	 */
	private static boolean m_bChangeViewLevel = false;
	private boolean m_bInit = false;
	private boolean m_bCanCheckFocus = true;
	private boolean m_bLastCanCheckFocus = true;
	/**
	 * Recorded by beforeTextChanged as start, inserted count and replaced count. afterTextChanged,
	 * onEndBatchEdit and onFocusChanged read them to locate the text just typed or deleted.
	 */
	private int m_iIndexStart;
	private int m_iCharCount;
	private int m_iSelCount;
	/**
	 * m_bIsCandidate is set while the input method still holds a composing range.
	 * m_bIsEnterTxtChange records that a text change began inside the current batch edit.
	 */
	private boolean m_bIsCandidate, m_bIsEnterTxtChange;
	private String m_strLastText;
	/**
	 * True while a change is made by code rather than typing. The filters then pass text through,
	 * checkInput skips the native check, and afterTextChanged sends no key events.
	 */
	public boolean m_bSetTextChanged = false;
	/**
	 * Cleared while setText or replaceSelection rewrite the text, so onSelectionChanged does not
	 * overwrite the stored selection during the rewrite.
	 */
	private boolean m_bNeedUpdateSel = true;
	/**
	 * Text as it was before the current change, compared with the new text to detect deletions.
	 */
	private String m_strOriText;
	private int m_iCornerRadius;
	private boolean m_bReadOnly = false;
	private boolean m_bIsInSetText = false;

	/**
	 * Queues one backspace report for the next afterTextChanged; sendBackKey clears it when it
	 * runs.
	 */
	private boolean m_bNeedSendBackKey;
	/**
	 * Set by a select-all request. onTouchEvent turns select-on-focus on for the next touch down
	 * and off again on touch up.
	 */
	private boolean m_bSelectAll = false;
    public boolean m_IsCache;
    public boolean m_IsUsed;	

	public boolean m_bEnable = true;
	public boolean m_bShowBorder = false;
	/**
	 * m_iSelStart and m_iSelEnd cache the last selection reported by onSelectionChanged; Copy,
	 * Cut, clearText and replaceSelection work on this cached range.
	 */
	public int m_iMaxLength, m_iSelStart=0, m_iSelEnd=0,
			m_iBorderWeight;
	public String m_strFontName;
	public int m_nTextColor = Color.BLACK;
	public int m_nBorderColor = Color.BLACK;
	public int m_nBackgroundColor = Color.WHITE;
	public int m_eFontTypeface = Typeface.NORMAL;
	public EonButtonPos m_eButtonPos = EonButtonPos.NONE;
	public EonTextAlign m_eTextAlign = EonTextAlign.TEXTLEFT;
	public EonEditInputType m_eInputType = EonEditInputType.NORMAL;
	/**
	 * -1 means no custom keyboard type; 1 forces NUMBER and any other value forces NORMAL, in both
	 * setCustomKeyboardType and setCharType.
	 */
	public int m_eCustomInputType = -1;
	public EonShowType m_eShowType = EonShowType.NORMAL;
	public EonCtrlType m_eEditCtrlType = EonCtrlType.SINGLELINEEDIT;
	public EonTextVerticalAlign m_vTextVerticalAlign = EonTextVerticalAlign.TEXTTOP;

	public enum EonShowType {
		NORMAL, PASSWORD;
	}

	public enum EonTextVerticalAlign{
		TEXTTOP,
	 	TEXTVCENTER,
		TEXTBOTTOM;
	}
	
	public enum EonFontType {

	}

	public enum EonEditInputType {
		NORMAL, UPPERCASE, LOWERCASE, NUMBER,
	}

	public enum EonButtonPos {
		NONE, BUTTONLEFT, BUTTONRIGHT,
	}

	public enum EonTextAlign {
		TEXTLEFT, TEXTCENTER, TEXTRIGHT;
	}

	/**
	 * Status object handed to MobServiceApp.setViewStatus; it is created here and replaced in
	 * Init, and Release nulls it for views that are not cached.
	 */
	public CAmpEditObject comobj = MobServiceApp.Instance().new CAmpEditObject();
	public ContainerView m_hParentView = null;
	private View m_hSpinView;
	public WindowActionProvider m_hWndActProvider = null;
	private WindowActionProvider.TouchMessager m_hTouchMsg = null;
	private boolean m_bTextChanged;
	private boolean m_bSetFilter = false;

	public static final boolean DEBUG = true;

	/**
	 * Registers itself as its own TextWatcher so beforeTextChanged and afterTextChanged run for
	 * every change; the other constructors do the same but leave the window provider unset.
	 */
	public AMEdit(Context context, WindowActionProvider hWndActProvider) {
		super(context);
		m_hWndActProvider = hWndActProvider;
		addTextChangedListener(this);
        m_IsCache = false;
        m_IsUsed = false;
	}

	public AMEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(this);
        m_IsCache = false;
        m_IsUsed = false;

	}

	public AMEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);
        m_IsCache = false;
        m_IsUsed = false;
	}

	/**
	 * Hides the keyboard first if this edit holds focus, because the window token is still valid
	 * at that point.
	 */
	public void Release() {
		Activity activity = MobServiceApp.Instance().getMainActivity();
		if (activity.getCurrentFocus() == this || this.hasFocus()) {
			showKeyboard(false);
		}
		m_SpinViews.clear();
        // After release a non-cached edit has null comobj and m_SpinViews; calling Init or spin
        // methods afterwards throws.
        if(!m_IsCache)           // a cached view keeps its state objects
        {
            comobj = null;
            m_SpinViews = null;
        }
		// Dropping the password transformation and typeface lets a cached view start plain when
		// Init reuses it.
		if(m_eShowType == EonShowType.PASSWORD)
			super.setTransformationMethod(null);
		this.setTypeface(null);
		
		// Dropping the provider, parent and listener references leaves the view with no links to
		// its former window.
		m_hWndActProvider = null;
		m_hTouchMsg = null;
		m_hParentView = null;
		m_hSpinView = null;
		mOnKeyEventListener = null;
		mOnMouseEventListener = null;
	}

	public void setParentView(ContainerView v) {
		m_hParentView = v;
	}

	public ContainerView getParentView() {
		return m_hParentView;
	}

    /**
     * Resets every field to its default so a cached view behaves like a new one; call it before
     * the view handles input, since it also creates the touch messenger used by onTouchEvent.
     */
    public void Init(WindowActionProvider hWndActProvider) {
		m_hWndActProvider = hWndActProvider;
		// The TouchMessager is an inner class of the provider, so it is bound to this provider and
		// must be recreated whenever the provider changes.
		m_hTouchMsg = m_hWndActProvider.new TouchMessager();
		m_hTouchMsg.winProvider = m_hWndActProvider;
		
        m_fFontSize = this.getTextSize();
        this.setPadding(0, 0, 0, 0);
        // A fresh status object is made here, so status from a former window never carries into
        // the next one.
        comobj = MobServiceApp.Instance().new CAmpEditObject();
        m_iMaxLength = 0;
        m_bEnable = true;
        m_bShowBorder = false;
        m_iBorderWeight = 0;
        m_fFontSize = 0;
        m_nTextColor = Color.BLACK;
        m_nBorderColor = Color.BLACK;
        m_nBackgroundColor = Color.WHITE;
        m_iSelStart = 0;
        m_iSelEnd = 0;
        m_strFontName = "";
        m_eFontTypeface = Typeface.NORMAL;
        m_eButtonPos = EonButtonPos.NONE;
        m_eTextAlign = EonTextAlign.TEXTLEFT;
        m_eInputType = EonEditInputType.NORMAL;
        m_eShowType = EonShowType.NORMAL;
        
        m_eEditCtrlType = EonCtrlType.SINGLELINEEDIT;
        m_hParentView = null;
        m_bNeedSendBackKey = false;
        m_bKeyEnter = false;
        m_hSpinView = null;
        m_pSpinAlign = EonButtonPos.BUTTONRIGHT;
        m_bEnableScroll = true;
        m_bInit = true;
        m_bCanCheckFocus = true;
        m_bLastCanCheckFocus = true;
        m_iIndexStart = 0;
        m_iCharCount = 0;
        m_iSelCount = 0;
        m_strLastText = "";
        m_bIsCandidate = false;
        m_bIsEnterTxtChange = false;
        m_bTextChanged = false;
        m_bSetTextChanged=false;
        m_bNeedUpdateSel = true;
        m_strOriText = "";
        m_iCornerRadius = 0;
        m_bReadOnly = false;
        m_bChangeViewLevel = false;
        m_bIsInSetText = false;
        m_bSetFilter = false;
        m_bSelectAll = false;
        
        m_SpinViews.clear();

        setFontColor(Color.BLACK);
        setGravity(Gravity.TOP | Gravity.LEFT);
        super.setEnabled(true);
        super.setVisibility(View.VISIBLE);
        super.setText("");
        // Passing false enables every registered spin view.
        DisableAllSpin(false);
        setRawInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setLongClickable(true);
        setClickable(true);
        // Installs this object as the only filter, so filter() sees every insertion; setMaxLength,
        // setCtrlType and setCharType later rebuild this array.
        setFilters(new InputFilter[] { this });

        // Characters mapped to the virtual-key code of the key that produces them.
        if (m_KeyMap.isEmpty()) {
            m_KeyMap.put(" ", 32);

            m_KeyMap.put("!", 49);
            m_KeyMap.put("\uFF01", 49);
            m_KeyMap.put("@", 50);
            m_KeyMap.put("#", 51);
            m_KeyMap.put("$", 52);
            m_KeyMap.put("%", 53);
            m_KeyMap.put("^", 54);
            m_KeyMap.put("&", 55);
            m_KeyMap.put("*", 56);
            m_KeyMap.put("(", 57);
            m_KeyMap.put("\uFF08", 57);
            m_KeyMap.put(")", 48);
            m_KeyMap.put("\uFF09", 48);

            m_KeyMap.put("~", 192);
            m_KeyMap.put("`", 192);
            m_KeyMap.put("\u3001", 192);
            m_KeyMap.put("-", 189);
            m_KeyMap.put("_", 189);
            m_KeyMap.put("+", 187);
            m_KeyMap.put("=", 187);
            m_KeyMap.put("|", 220);
            m_KeyMap.put("\\", 220);
            m_KeyMap.put("[", 219);
            m_KeyMap.put("{", 219);
            m_KeyMap.put("]", 221);
            m_KeyMap.put("}", 221);
            m_KeyMap.put(";", 186);
            m_KeyMap.put(":", 186);
            m_KeyMap.put("\uFF1B", 186);
            m_KeyMap.put("\uFF1A", 186);
            m_KeyMap.put("'", 222);
            m_KeyMap.put("\"", 222);
            m_KeyMap.put("\uFF02", 222);
            m_KeyMap.put(",", 188);
            m_KeyMap.put("\uFF0C", 188);
            m_KeyMap.put("<", 188);
            m_KeyMap.put(".", 190);
            m_KeyMap.put("\u3002", 190);
            m_KeyMap.put(">", 190);
            m_KeyMap.put("/", 191);
            m_KeyMap.put("?", 191);
            m_KeyMap.put("\uFF1F", 191);

        }
    }

	public void setOnKeyEventListener(OnKeyEventListener mOnKeyEventListener) {
		this.mOnKeyEventListener = mOnKeyEventListener;
	}

    /**
     * Letters and digits map to their uppercase character code, for example 'a' and 'A' both give
     * 65 and '7' gives 55. Other characters come from m_KeyMap, and anything not listed yields
     * 10000.
     */
    public int GetKeyValue(char cKey) {
        int iRet = 10000;

        if ((cKey >= '0' && cKey <= '9') || (cKey >= 'a' && cKey <= 'z')
                || (cKey >= 'A' && cKey <= 'Z'))
            iRet = Character.toUpperCase(cKey);
        else {
            Integer iValue = m_KeyMap.get(String.valueOf(cKey));
            if (iValue != null) {
                iRet = iValue;
            }
        }

        return iRet;
    }

	public void setOnMouseEventListener(OnMouseEventListener mOnMouseEventListener) {
		this.mOnMouseEventListener = mOnMouseEventListener;
	}

    /**
     * Runs when a batch edit from the input method ends. If a composing candidate was pending and
     * the batch made no text change, the recorded range is taken as committed text: the text is
     * reported and its characters are replayed as key events.
     */
    public void onEndBatchEdit() {
        if (!m_bIsEnterTxtChange && m_bIsCandidate) {
        	log("onEndBatchEdit trackKeyEvent");
            m_bIsCandidate = false;
            Editable str = this.getText();
            // The bounds check keeps subSequence inside the current text, for example start 3 with
            // count 2 needs a length of at least 5.
            if (m_iIndexStart >= 0 && m_iCharCount >= 0
                    && str.length() >= m_iIndexStart + m_iCharCount) {
                CharSequence lastInputChar = str.subSequence(m_iIndexStart, m_iIndexStart
                        + m_iCharCount);
                setTextChanged();
                TrackKeyEvent(lastInputChar);
            }
        }
        
        // Cleared on every batch end, so the flag only covers changes that began inside the batch
        // just finished.
        m_bIsEnterTxtChange = false;
    }

    /*
     * Registers a spin button view; it starts disabled when the edit is
     * read-only or disabled.
     */
	public void AddSpinView(View view) {
		m_SpinViews.add(view);
		if (m_bReadOnly || !m_bEnable) {
			view.setEnabled(false);
		}
	}

	public void RemoveSpinView(View view) {
		m_SpinViews.remove(view);
	}

	/**
	 * Sets the text padding so text does not run under the first spin view. When the edit or spin
	 * view has not been laid out yet (width 0), sizes are taken from the layout params instead.
	 */
	public void UpdateSpinView() {
		int iViewX, iViewWidth, iWidth;

		if (IsSpinViewsVisible()) {
			m_hSpinView = m_SpinViews.get(0);

			iWidth = this.getWidth();
			iViewX = (int) m_hSpinView.getX();
			iViewWidth = m_hSpinView.getWidth();

			// Multi-line edits sit in a FrameLayout and the others in a ContainerView, so each
			// layout-params class is cast accordingly.
			if (iWidth <= 0 || iViewWidth <= 0) {
				if (m_eEditCtrlType == EonCtrlType.MULTILINEEDIT) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
					iWidth = lp.width;
				} else {
					ContainerView.LayoutParams lp = (ContainerView.LayoutParams) this
							.getLayoutParams();
					iWidth = lp.width;
				}

				ContainerView.LayoutParams lpSpin = (ContainerView.LayoutParams) m_hSpinView
						.getLayoutParams();
				if (lpSpin != null) {
					iViewX = lpSpin.x;
					iViewWidth = lpSpin.w;
				}
			}

			// A spin view on the right half pads the right side, for example width 200 and spin x
			// 170 gives a right padding of 31. One on the left pads by its right edge plus 1, for
			// example x 0, width 30 gives 31.
			if (iViewX > iWidth / 2) {
				this.setPadding(3, 0, iWidth - iViewX + 1, 0);
			} else {
				this.setPadding(iViewX + iViewWidth + 1, 0, 3, 0);
			}
		} else {
			this.setPadding(3, 0, 3, 0);
		}
	}

	/**
	 * The flag is inverted: true disables every spin view and false enables them all.
	 */
	public void DisableAllSpin(boolean bEnable) {
		for (View view : m_SpinViews) {
			view.setEnabled(!bEnable);
		}
	}

	/*
	 * True if any of the registered spin button views is visible.
	 */
	public boolean IsSpinViewsVisible() {
		for (View view : m_SpinViews) {
			if (view.getVisibility() == View.VISIBLE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * x and y must be in the same coordinate space as the spin views' getX and getY; onTouchEvent
	 * adds this view's own position to the touch point before calling it.
	 */
	public boolean InSpinView(int x, int y) {
		int iSpinX, iSpinY;

		for (View view : m_SpinViews) {
			iSpinX = (int) view.getX();
			iSpinY = (int) view.getY();
			if (x >= iSpinX && y >= iSpinY && x <= (iSpinX + view.getWidth())
					&& y <= (iSpinY + view.getHeight())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Any disabled ancestor between the parent view and the desktop window makes the edit
        // ignore the touch, returning false so the event is not consumed.
        if (m_hParentView != null) {
			View hParentWindow = m_hParentView;

			while (hParentWindow != null && hParentWindow != m_hWndActProvider.GetDesktopWindow()) {
                hParentWindow = (View) hParentWindow.getParent();
                if (hParentWindow != null && !hParentWindow.isEnabled())
                    return false;
			}
		}
		
		int x = (int) event.getX();
		int y = (int) event.getY();

        // Touches over a visible spin view are passed only to the touch messenger and return
        // false, leaving the text cursor alone.
        if (IsSpinViewsVisible() && InSpinView((int) this.getX() + x, (int) this.getY() + y)) {
			if(m_hTouchMsg != null) m_hTouchMsg.onTouch(this, event);
			return false;
        } else {
			// A pending select-all becomes select-on-focus for this touch and is switched off
			// again on touch up, so only one tap selects everything.
			if (m_bSelectAll && event.getAction() == MotionEvent.ACTION_DOWN) {
				this.setSelectAllOnFocus(true);
			}

			// A read-only edit skips the base handling, so taps neither move the caret nor change
			// the selection, yet the touch is still forwarded and consumed.
			if (!this.m_bReadOnly) {
				super.onTouchEvent(event);
			}

			if (m_bSelectAll && event.getAction() == MotionEvent.ACTION_UP) {
				m_bSelectAll = false;
				this.setSelectAllOnFocus(false);
			}
			if(m_hTouchMsg != null) m_hTouchMsg.onTouch(this, event);
		}
		
		return true;
    }

	/**
	 * Reports a new selection when updates are allowed or the stored selection lies beyond the new
	 * end. In edit-mask mode a collapsed caret at either stored bound is not reported; for stored
	 * 2..5, a caret at 5 is ignored but one at 3 is sent.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		
		if((m_bNeedUpdateSel || m_iSelEnd > selEnd || m_iSelStart > selEnd)
				&& (m_eEditCtrlType != EonCtrlType.EDITMASK || selStart != selEnd
						|| (selStart != m_iSelStart && selStart != m_iSelEnd))) {
            m_iSelStart = selStart;
            m_iSelEnd = selEnd;

			if (comobj != null) {
				comobj.bStatus = true;
				comobj.iType = MobServiceApp.iTextSelChanged;
				comobj.iSelStart = m_iSelStart;
				comobj.iSelEnd = m_iSelEnd;

				// Status is only sent after Init, so selection changes during construction stay
				// local.
				if (m_bInit) {
					MobServiceApp.Instance().setViewStatus(this.getParentView(), comobj);
				}
			}
		}
	}

    /**
     * Runs before every change, including those made by setText. It marks that a change is under
     * way and saves the old text and the change position for afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        m_bKeyEnter = true;
        m_bIsEnterTxtChange = true;
        m_strOriText = s.toString();
        // For typing "x" at position 4 this gives start 4, count (replaced) 0 and after (inserted)
        // 1.
        m_iIndexStart = start;
        m_iCharCount = after;
        m_iSelCount = count;
    }

	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/**
	 * Saves the previous value so revertCanCheckStatus can restore it; the two calls are meant as
	 * a pair.
	 */
	public void setCanCheckFocus(boolean bCanCheck) {
		m_bLastCanCheckFocus = m_bCanCheckFocus;
		m_bCanCheckFocus = bCanCheck;
	}

    public void revertCanCheckStatus(){
        m_bCanCheckFocus = m_bLastCanCheckFocus;
    }
	
	/**
	 * On losing focus, a still-composing candidate is treated as committed, exactly as in
	 * onEndBatchEdit.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (!focused && m_bIsCandidate) {
			log("onFocuschange trackKeyEvent");
			m_bIsCandidate = false;
			Editable str = this.getText();
			if (m_iIndexStart >= 0 && m_iCharCount >= 0
					&& str.length() >= m_iIndexStart + m_iCharCount) {
                CharSequence lastInputChar = str.subSequence(m_iIndexStart, m_iIndexStart
                        + m_iCharCount);
                setTextChanged();
                TrackKeyEvent(lastInputChar);
			}			
		}

		// Once any change has been recorded, every focus change re-sends the full text;
		// m_bTextChanged is never cleared by the code shown. A released edit has no status to send.
		if (m_bTextChanged && comobj != null) {
			comobj.bStatus = true;
			comobj.iType = MobServiceApp.iTextChanged;
			comobj.strText = this.getText().toString();
			MobServiceApp.Instance().setViewStatus(this.getParentView(), comobj);
		}

		// Gaining focus redraws the parent's container, so the native window shows the new focus
		// state.
		if (focused) {
			View view = (View) this.getParentView().getParent();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	/**
	 * Decides whether the change just made was an insertion, a deletion or input still being
	 * composed, then reports the text and replays matching key events to the native window.
	 */
	@Override
    public void afterTextChanged(Editable s) {
        if (this.getParentView() == null)
            return;

        // m_bKeyEnter pairs this call with the preceding beforeTextChanged; without it only the
        // set-text flag is reset.
        if (!m_bKeyEnter) {
            m_bSetTextChanged = false;
            return;
        } else
            m_bKeyEnter = false;
        
		// Determine whether it is in the candidate
        CharSequence lastInputChar = null;
        int iStart = 0, iEnd = 0;
        // Spans whose string form contains "ComposingText" mark the range the input method is
        // still composing; a non-empty one makes the change a candidate, not committed text.
        Object obj[] = getText().getSpans(0, getText().length(), Object.class);
        for (int i = 0; i < obj.length; i++) {
            if (obj[i].toString().indexOf("ComposingText") > 0) {
                iStart = getText().getSpanStart(obj[i]);
                iEnd = getText().getSpanEnd(obj[i]);
                if (iEnd - iStart > 0) {
                    m_bIsCandidate = true;
                }

            }
        }

        boolean bNeedSendKeyEvent = false;
        // Insertion path: characters were added, the text was set by code, or a candidate is being
        // composed.
        if (m_iCharCount > 0 || m_bSetTextChanged || m_bIsCandidate) {
            // Send key event for android IME System.
            if (m_eEditCtrlType != EonCtrlType.EDITMASK) {
                if (iEnd - iStart > 0 || m_bSetTextChanged) {
                    // Do nothing
                } else {
                    m_bIsCandidate = false;
                }

                // Only committed, typed characters are replayed; for "ab" becoming "abc" the range
                // is start 2, count 1, so "c" is sent.
                if (!m_bIsCandidate && !m_bSetTextChanged && m_iIndexStart >= 0
                        && m_iCharCount >= 0
                        && s.length() >= m_iIndexStart + m_iCharCount) {
                    lastInputChar = s.subSequence(m_iIndexStart, m_iIndexStart
                            + m_iCharCount);
                    if (m_bSetTextChanged) {
                        if (m_strLastText.compareTo(s.toString()) != 0) {
                            bNeedSendKeyEvent = true;
                        } else {
                            bNeedSendKeyEvent = false;
                        }
                    } else {
                        bNeedSendKeyEvent = true;
                    }
                }
            }
            
            // A pending candidate keeps its recorded range so onEndBatchEdit or onFocusChanged can
            // replay it once committed.
            if (!m_bIsCandidate) {
                m_iIndexStart = 0;
                m_iCharCount = 0;
                m_iSelCount = 0;
            }

            if (!m_bSetTextChanged) {
                setTextChanged();
            }

            if (bNeedSendKeyEvent && m_eEditCtrlType != EonCtrlType.EDITMASK) {
                TrackKeyEvent(lastInputChar);
            }

			// Sends a backspace queued earlier, for example by onKeyDown while the base key
			// handling ran.
			if (m_bNeedSendBackKey) {
				sendBackKey();
			}

			m_bSetTextChanged = false;
		} else {
			// Deletion path: nothing was inserted, so a shorter text means characters were
			// removed.
			m_bIsCandidate = false;
			// A text that became empty is reported and a backspace is queued, then sent just
			// below.
			if (m_strOriText.length() > this.getText().length()) {
				if (this.getText().length() <= 0) {
					setTextChanged();
					m_bNeedSendBackKey = true;

					View view = (View) this.getParentView().getParent();
					if (view != null) {
						view.invalidate();
					}
				} else {
					String szLeft, szRight;

					// For "abcd" with "c" deleted (start 2, replaced 1), szLeft is "ab" and
					// szRight is "d".
					szLeft = m_strOriText.substring(0, m_iIndexStart);
					szRight = m_strOriText
							.substring(m_iIndexStart + m_iSelCount);
					if (m_strOriText.contains(this.getText().toString())
							|| (m_strOriText.startsWith(szLeft) && m_strOriText
									.endsWith(szRight))) {
						// Mask edits report the exact deleted range with the backspace and let
						// native code check the deletion; other edits report the text and queue a
						// plain backspace.
						if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
							m_nDelStartPos = m_iIndexStart;
							m_nDelEndPos = m_iIndexStart + m_iSelCount;

							sendBackKey();
							doDeleteChar(m_strOriText, m_iIndexStart, m_iIndexStart + m_iSelCount);
						} else {
							setTextChanged();
							m_bNeedSendBackKey = true;
						}
					}
				}
			}

			if (m_bNeedSendBackKey) {
				sendBackKey();
			}
			
			m_iIndexStart = 0;
			m_iCharCount = 0;
			m_iSelCount = 0;
			m_bSetTextChanged = false;
		}
	}

	/**
	 * Marks the text as changed and sends the full text with the cached selection to
	 * MobServiceApp; onFocusChanged later re-sends the text because m_bTextChanged stays set.
	 */
	public void setTextChanged() {
		m_bTextChanged = true;
		if (comobj != null) {
			comobj.bStatus = true;
			comobj.iType = MobServiceApp.iTextChanged;

			comobj.iSelStart = m_iSelStart;
			comobj.iSelEnd = m_iSelEnd;
			comobj.strText = this.getText().toString();
			MobServiceApp.Instance().setViewStatus(this.getParentView(), comobj);
		}
	}

	/*
	 * Notify Application that the change event of EditText take place.
	 */
	public void TrackChangeEvent() {
		// Posts a single WM_COMMAND to the parent window's thread; the window ids are the hash
		// codes of the parent view and its own parent.
		View view = this.getParentView();
		if (view == null)
			return;

		// The parent view's Tag_ThreadID tag must hold the numeric thread id; a missing or
		// non-numeric tag makes Long.valueOf throw.
		long lThreadId = Long.valueOf(String.valueOf(view
				.getTag(ContainerView.Tag_ThreadID)));
		int iWndObj = 0;
		int iParentWndObj = 0;

		if (view != null) {
			View ParentView = (View) view.getParent();
			iWndObj = view.hashCode();
			if (ParentView != null) {
				iParentWndObj = ParentView.hashCode();
			}
		}

		// Packs the low 16 bits of the window hash with 3 in the top byte, for example hash
		// 0x12345678 gives 0x03005678.
		int lp = (iWndObj & 0xFFFF) | (0x3 << 24);

		// WM_COMMAND (0x111) to the parent window.
		NDKAppFunction.JavaPostThreadMessage(lThreadId, iParentWndObj, 0x111, lp, iWndObj, 0, 0);
	}

	/*
	 * Notify Application that the key event of EditText take place.
	 */
	public void TrackKeyEvent(CharSequence s) {
		View view = this.getParentView();
		if (view == null)
			return;

		long lThreadId = Long.valueOf(String.valueOf(view
				.getTag(ContainerView.Tag_ThreadID)));
		int iWndObj = 0;
		int iParentWndObj = 0;

		if (view != null) {
			View ParentView = (View) view.getParent();
			iWndObj = view.hashCode();
			if (ParentView != null) {
				iParentWndObj = ParentView.hashCode();
			}
		}

        // Text set by code is reported with one WM_COMMAND; typed text is replayed character by
        // character.
        if (m_bSetTextChanged) {
            int lp = (iWndObj & 0xFFFF) | (0x3 << 24);
            NDKAppFunction.JavaPostThreadMessage(lThreadId, iParentWndObj,
                    0x111, lp, iWndObj, 0, 0);
        } else {
            // Strings of 10 or more characters, such as a large paste, send no key events at all.
            if(s.length() >= 10)
                return ;
            for(int i = 0; i < s.length(); i++){
                char sChar = s.charAt(i);
                // The same virtual-key code is used for key down and key up, while the char
                // message carries the character itself.
                int iKeyValue = GetKeyValue(sChar);
                /* 
                 * Per character:
                 *  key down (0x100) --> WM_COMMAND (0x111) --> char (0x102) --> key up (0x101)
                 */
                NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x100,
                        iKeyValue, 0, 0, 0);
                
                int lp = (iWndObj & 0xFFFF)
                        | (0x3 << 24);
                NDKAppFunction.JavaPostThreadMessage(lThreadId, iParentWndObj,
                        0x111, lp, iWndObj, 0, 0);
                
                NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x102, sChar,
                        0, 0, 0);
                NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x101,
                        iKeyValue, 0, 0, 0);
                
                log("KeyEvent__" + String.format("%s - %d", sChar, iKeyValue));
            }
        }
    }

    public void log(String str) {
        Log.i(EDITTAG, str);
    }

	/*
	 * Notify Application that a backspace was entered.
	 */
	protected void sendBackKey() {
		// Cleared first, so a backspace is sent at most once for each time it is queued.
		m_bNeedSendBackKey = false;

		View view = this.getParentView();
		long lThreadId = Long.valueOf(String.valueOf(view
				.getTag(ContainerView.Tag_ThreadID)));
		int iWndObj = 0;
		int iParentWndObj = 0;

		if (view != null) {
			View ParentView = (View) view.getParent();
			iWndObj = view.hashCode();
			if (ParentView != null) {
				iParentWndObj = ParentView.hashCode();
			}
		}

		// Send backspace (8) to the EditText, with the deleted range packed into the parameter.
		int nDelPos = (m_nDelEndPos & 0xFFFF) | ((m_nDelStartPos & 0xFFFF) << 16);
		// The packed range for start 2, end 5 is 0x00020005; it is 0 for a plain backspace, since
		// the range fields are reset after each send.
		NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x100,
				8, nDelPos, 0, 0);
		m_nDelStartPos = 0;
		m_nDelEndPos = 0;

		// The same WM_COMMAND packing as TrackChangeEvent follows the key-down, then the char
		// message carries the backspace.
		int lp = (iWndObj & 0xFFFF) | (0x3 << 24);
		NDKAppFunction.JavaPostThreadMessage(lThreadId, iParentWndObj, 0x111, lp, iWndObj, 0, 0);
		NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj,
				0x102, 8, 0, 0, 0);
	}

	/**
	 * Edits without a parent view consume the key and do nothing. Every key press clears
	 * m_bSetTextChanged, so the change it causes counts as typing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
        if (this.getParentView() == null) {
            return ret;
        }

        m_bSetTextChanged = false;        
        // Mask edits report the backspace and ask native code to check deleting the current
        // selection, skipping the base handling so the view text is not changed directly.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
				sendBackKey();
				doDeleteChar(this.getSelectionStart(), this.getSelectionEnd());
				ret = true;
			} else {
				// Held true only during the base handling, so a deletion it triggers reports a
				// backspace from afterTextChanged.
				m_bNeedSendBackKey = true;
				ret = super.onKeyDown(keyCode, event);
				m_bNeedSendBackKey = false;	// nothing deleted: none is left queued for the next change
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		// Enter is forwarded as key-down code 13 to the edit's own window in addition to the
		// normal handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			View view = this.getParentView();
			long lThreadId = Long.valueOf(String.valueOf(view
					.getTag(ContainerView.Tag_ThreadID)));
			int iWndObj = 0;

			if (view != null) {
				iWndObj = view.hashCode();
			}
			NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x100,
					13, 0, 0, 0);
			log("KeyEvent__Enter");
		}
		
		return ret;
	}

	/**
	 * Pairs with onKeyDown: mask edits send key-up 8 for Back or Delete instead of the base
	 * handling, and Enter also sends key-up 13.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;

        if (this.getParentView() == null) {
            return ret;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_DEL)
                && m_eEditCtrlType == EonCtrlType.EDITMASK) {
            View view = this.getParentView();
            long lThreadId = Long.valueOf(String.valueOf(view
                    .getTag(ContainerView.Tag_ThreadID)));
            int iWndObj = 0;

            if (view != null) {
                iWndObj = view.hashCode();
            }
            NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x101,
                    8, 0, 0, 0);
        } else {
			ret = super.onKeyUp(keyCode, event);
		}
		
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			View view = this.getParentView();
			long lThreadId = Long.valueOf(String.valueOf(view
					.getTag(ContainerView.Tag_ThreadID)));
			int iWndObj = 0;

			if (view != null) {
				iWndObj = view.hashCode();
			}
			NDKAppFunction.JavaPostThreadMessage(lThreadId, iWndObj, 0x101,
					13, 0, 0, 0);
			log("KeyEvent__Enter2");
		}
		
		return ret;
	}

	/**
	 * Pads the side holding the spin view by its width plus 3; with no spin view both sides get 3.
	 */
	public void SetSpinButton(final View SpinView, EonButtonPos eBtnPos) {
		m_hSpinView = SpinView;
		if (SpinView != null) {
			if (eBtnPos == EonButtonPos.BUTTONLEFT) {
				this.setPadding(SpinView.getWidth() + 3, 0, 3, 0);
			} else {
				this.setPadding(3, 0, SpinView.getWidth() + 3, 0);
			}
		} else {
			this.setPadding(3, 0, 3, 0);
		}
	}

	/*
	 * Selects the given range; (0, -1) selects all and a start of -1 puts the
	 * caret at the end.
	 */
	public void setSelectEx(int iStart, int iEnd) {
        // Examples for length 5: (2, 9) becomes 2..5, (4, 1) becomes 1..1 and (-1, x) puts the
        // caret at 5.
        int iSelStart, iSelEnd;
        int iLen = this.getText().length();
        boolean bSelectall = false;

        iSelStart = iStart;
        iSelEnd = iEnd;
        if (iSelStart == 0 && iSelEnd == -1) {
            iSelStart = 0;
            iSelEnd = iLen;
            bSelectall = true;
        } else if (iSelStart == -1) {
            iSelStart = iLen;
            iSelEnd = iLen;
        } else {
            if (iSelStart < 0) {
                iSelStart = 0;
            }
            if (iSelEnd < 0) {
                iSelEnd = 0;
            }
            if (iSelEnd > iLen) {
                iSelEnd = iLen;
            }
            if (iSelStart > iSelEnd) {
                iSelStart = iSelEnd;
            }
        }
		
		boolean bHasFocus = hasFocus();

        // Focus is requested unless the call comes from setText, which restores a selection
        // without moving focus.
        if ((!this.m_bIsInSetText)&&(!bHasFocus)) {
            this.requestFocus();
        }

        // Select-all also sets m_bSelectAll, so the next tap keeps the whole text selected.
        if (bSelectall) {
            m_bSelectAll = true;
            this.setSelection(0, iSelEnd);
        } else {
            m_bSelectAll = false;
            this.setSelectAllOnFocus(false);
            this.setSelection(iSelStart, iSelEnd);
        }
    }

    /**
     * Like setSelectEx(0, -1), but it always shows the soft keyboard and never skips the focus
     * request.
     */
    public void setSelectAll() {
        boolean bHasFocus = hasFocus();

        m_bSelectAll = true;
        if (!bHasFocus) {
            this.requestFocus();
        }

        this.showKeyboard(true);

        this.setSelection(0, this.getText().length());
	}

	/*
	 * Moves the native focus to this window when the view has focus but the
	 * native side does not.
	 */
	public void CheckFocusChange() {
        View view = this.getParentView();
        long iThreadID = Long.valueOf(String.valueOf(view
                .getTag(ContainerView.Tag_ThreadID)));
        int iHwnd = 0;
        if (view != null) {
            iHwnd = view.hashCode();
        }

        // Switching is only done while the view itself has focus, so native focus follows Android
        // focus and never the reverse.
        if (NDKAppFunction.JavaIsFocusWnd(iThreadID, iHwnd) < 0) {
			if (this.hasFocus()) {
                NDKAppFunction.JavaSwitchFocusToWnd(iThreadID, iHwnd);
            }
        }

        return;
    }
    
    /**
     * beginChangeViewLevel and endChangeViewLevel write the static flag, so they act across all
     * instances.
     */
    public void beginChangeViewLevel() {
    	m_bChangeViewLevel = true;
    }
    
    public void endChangeViewLevel() {
    	m_bChangeViewLevel = false;
    }

	/**
	 * Replaces the text only when it differs, marking the change as made by code so filters let it
	 * through and no keys are replayed.
	 */
	public void setText(String str) {
		m_bSetTextChanged = true;

		// The saved selection is cleared before the replace, so selection events from the rewrite
		// do not restore stale bounds.
		m_bIsInSetText = true;
		int nStart = m_iSelStart;
		int nEnd = m_iSelEnd;
		m_iSelStart = m_iSelEnd = 0;
		m_strLastText = this.getText().toString();

		// Identical text makes no change and leaves the cached selection at 0..0.
		if (m_strLastText.compareTo(str) != 0) {
			m_bNeedUpdateSel = false;
			super.setText(str);
			m_bNeedUpdateSel = true;

			// A non-empty selection is restored, clamped to the new length: 3..8 on a 5-character
			// text becomes 3..5.
			if (nEnd - nStart > 0) {
				int nTextLen = str.length();
				if (nStart < 0) {
					nStart = 0;
				}
				if (nEnd > nTextLen) {
					nEnd = nTextLen;
				}
				if (nStart > nEnd) {
					nStart = nEnd;
				}
				setSelectEx(nStart, nEnd);
			}
		}

		m_bSetTextChanged = false;
		m_bIsInSetText = false;
	}

	/**
	 * Copies the cached selection, clamped to the text; an empty or collapsed selection copies the
	 * whole text, for example "hello" with 1..3 copies "el" and with 2..2 copies "hello".
	 */
	public void Copy() {
		if (MobServiceApp.Instance().getClipManager() == null)
			return;
		int iStart = m_iSelStart;
		int iEnd = m_iSelEnd;
		String str = this.getText().toString();
		if (iStart < 0) {
			iStart = 0;
		}
		if (iEnd < 0) {
			iEnd = 0;
		}
		if (iEnd > str.length()) {
			iEnd = str.length();
		}
		if (iStart > iEnd) {
			iStart = iEnd;
		}
		// After clamping, a selection range that is not empty is taken as the copy.
		if (iStart >= 0 && iEnd >= 0 && iEnd > iStart && iEnd <= str.length()) {
			str = str.substring(iStart, iEnd);
		} 

		MobServiceApp.Instance().getClipManager().setPrimaryClip(ClipData.newPlainText(EDITTAG, str));
	}

	/**
	 * Removes the cached selection from the text, reports the change and puts the removed part on
	 * the clipboard.
	 */
	public void Cut() {
		if (MobServiceApp.Instance().getClipManager() == null)
			return;
		int iStart = m_iSelStart;
		int iEnd = m_iSelEnd;
		String str = this.getText().toString();
		String strDest = str;
		String strOld = str;
		if (iStart < 0) {
			iStart = 0;
		}
		if (iEnd < 0) {
			iEnd = 0;
		}
		if (iEnd > str.length()) {
			iEnd = str.length();
		}
		if (iStart > iEnd) {
			iStart = iEnd;
		}
		// For "hello" with 1..3, "el" goes to the clipboard and the text becomes "hlo".
		if (iStart >= 0 && iEnd >= 0 && iEnd > iStart && str.length() > 0
				&& iEnd <= str.length()) {
			strDest = strDest.substring(iStart, iEnd);

			String strTmp = str.substring(0, iStart);
			if (iEnd < str.length()) {
				str = strTmp + str.substring(iEnd, str.length());
			} else {
				str = strTmp;
			}
            setText(str);
            // Change events are sent only when setText really altered the text.
            if (strOld.compareTo(str) != 0) {
            	setTextChanged();
            	TrackChangeEvent();
            }
        } else {
			// An empty or collapsed selection clears the whole text, and the whole text is copied
			// to the clipboard.
			setText("");
			if(!strOld.isEmpty()) {
				setTextChanged();		// notify only when the text actually changed
				TrackChangeEvent();
			}
		}

		MobServiceApp.Instance().getClipManager().setPrimaryClip(ClipData.newPlainText(EDITTAG, strDest));
	}

	/**
	 * Only the first clip item is used; clips without text are ignored.
	 */
	public void Paste() {
		if (MobServiceApp.Instance().getClipManager() == null)
			return;
		ClipData data = MobServiceApp.Instance().getClipManager().getPrimaryClip();
		if (data == null)
			return;
		if (data.getItemAt(0).getText() != null) {
			replaceSelection(data.getItemAt(0).getText().toString());
		}
	}

	/**
	 * Deletes the cached selection; unlike Cut, nothing happens when the selection is empty or
	 * collapsed.
	 */
	public void clearText() {
		int iStart = m_iSelStart;
		int iEnd = m_iSelEnd;
		String str = this.getText().toString();
		if (iStart < 0) {
			iStart = 0;
		}
		if (iEnd < 0) {
			iEnd = 0;
		}
		if (iEnd > str.length()) {
			iEnd = str.length();
		}
		if (iStart > iEnd) {
			iStart = iEnd;
		}

		if (iStart >= 0 && iEnd >= 0 && iEnd > iStart && str.length() > 0
				&& iEnd <= str.length()) {
			String strTmp = str.substring(0, iStart);
			if (iEnd < str.length()) {
				str = strTmp + str.substring(iEnd, str.length());
			} else {
				str = strTmp;
			}

			setText(str);
			setTextChanged();
			TrackChangeEvent();
		}
	}

	/**
	 * Splices str over the cached selection, reports the change and puts the caret after the
	 * inserted text. For "abcdef" with 2..4 and "XY" the result is "abXYef" with the caret at 4.
	 */
	public void replaceSelection(String str) {
		if (str.length() <= 0)
			return;
		String content = this.getText().toString();
		if (content == null)
			return;
		// Marked as a change by code before the splice, so the filters pass the whole new text
		// unchanged.
		m_bSetTextChanged = true;
		int iStart = m_iSelStart;
		int iEnd = m_iSelEnd;
		if (iStart < 0) {
			iStart = 0;
		}
		if (iEnd < 0) {
			iEnd = 0;
		}
		if (iEnd > content.length()) {
			iEnd = content.length();
		}
		if (iStart > iEnd) {
			iStart = iEnd;
		}
		m_bSetTextChanged = true;
		// An empty str has already returned above, so the change is always reported below.
		m_bNeedUpdateSel = false;
		String strLeft = content.substring(0, iStart);
		String strRight = content.substring(iEnd, content.length());
		content = strLeft + str + strRight;
		m_bNeedUpdateSel = true;
        this.setText(content);
        if (str.length() > 0) {
            setTextChanged();
            TrackChangeEvent();
        }
        // The caret is placed after setText, whose own selection handling would otherwise decide
        // the final position.
        this.setSelection(str.length() + iStart, str.length() + iStart);
        this.m_bSetTextChanged = false;
    }

    /**
     * Showing a button changes nothing here; hiding one removes all compound drawables.
     */
    public void ShowButton(EonButtonPos ePos, boolean bShow) {
        m_eButtonPos = ePos;
        if (bShow) {
            switch (m_eButtonPos) {

            default:
                break;
            }
        } else {
            this.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Multi-line edits use horizontal gravity alone; single-line edits add top or vertical-centre
     * gravity from vAlign, with every value other than TEXTVCENTER giving top.
     */
    public void setTextAlign(EonTextAlign eAlign, EonTextVerticalAlign vAlign) {
        m_eTextAlign = eAlign;
        m_vTextVerticalAlign = vAlign;
        switch (m_eTextAlign) {
        case TEXTLEFT:
            if(m_eEditCtrlType == EonCtrlType.MULTILINEEDIT){
                this.setGravity(Gravity.LEFT);
            }
            else if(vAlign == EonTextVerticalAlign.TEXTVCENTER){
                this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            else{
                this.setGravity(Gravity.LEFT | Gravity.TOP);
            }
            break;
        case TEXTCENTER:
            if(m_eEditCtrlType == EonCtrlType.MULTILINEEDIT){
                this.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else if(vAlign == EonTextVerticalAlign.TEXTVCENTER){
                this.setGravity(Gravity.CENTER);
            }
            else{
                this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            }
          
            break;
        case TEXTRIGHT:
            if(m_eEditCtrlType == EonCtrlType.MULTILINEEDIT){
                this.setGravity(Gravity.RIGHT);
            }
            else if(vAlign == EonTextVerticalAlign.TEXTVCENTER){
                this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            else{ 
                this.setGravity(Gravity.RIGHT | Gravity.TOP);
            }
            break;

        default:
            break;
        }
        // Padding is recomputed after gravity changes so text stays clear of any spin view.
        this.UpdateSpinView();
    }

    /**
     * Password masking is applied only when switching into PASSWORD, so repeated calls do not
     * replace the transformation. The set-text flag keeps the redraw from being taken as typing.
     */
    public void setShowTpe(EonShowType eType) {
        m_bSetTextChanged = true;

        if (eType == EonShowType.PASSWORD && m_eShowType != eType) {
			this.setTransformationMethod(new PasswordTransformationMethod());
		} else if (eType != EonShowType.PASSWORD) {
			this.setTransformationMethod(null);
		}

		m_eShowType = eType;
		m_bSetTextChanged = false;
	}

	/**
	 * Disabled edits draw grey text while m_nTextColor keeps the real colour for re-enabling.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_bEnable = enabled;

		if (enabled) {
			this.setTextColor(m_nTextColor);
		} else {
			this.setTextColor(0xFF888888);
		}

		super.setEnabled(enabled);
		// Spin views stay disabled while the edit is disabled or read-only.
		DisableAllSpin(!enabled || m_bReadOnly);
	}

	/**
	 * Read-only removes the key listener and click handling. Turning it off restores input through
	 * setInputType and rebuilds the filters from m_bSetFilter and m_iMaxLength.
	 */
	public void setReadonly(boolean bReadOnly) {

		m_bReadOnly = bReadOnly;

		if (bReadOnly) {
			this.setKeyListener(null);
			DisableAllSpin(true);
			this.setLongClickable(false);
			this.setClickable(false);
		} else {
			DisableAllSpin(!m_bEnable);
			// Multi-line edits need the multi-line flag back, or Enter would not insert line
			// breaks.
			if(m_eEditCtrlType==EonCtrlType.MULTILINEEDIT){
                this.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }else{
                this.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);				
            }
            this.setLongClickable(true);
            
            if (m_bEnable) {
            	this.setClickable(true);
            }
            
            // Filters are rebuilt in the same layout used by setMaxLength: this filter when
            // character or mask filtering is on, plus a length filter when a limit is set.
            if (m_bSetFilter) {
            	if (m_iMaxLength > 0) {
            		this.setFilters(new InputFilter[] { this, new APPLengthFilter(m_iMaxLength, this) });
            	} else {
            		this.setFilters(new InputFilter[] { this });
            	}
            } else {
            	if (m_iMaxLength > 0) {
            		this.setFilters(new InputFilter[] { new APPLengthFilter(m_iMaxLength, this) });
            	}
            }
		}

	}

	public void setScrollEnable(boolean bEnable) {
		m_bEnableScroll = bEnable;
	}

	public void setBorderWeight(int iWeight) {
		m_iBorderWeight = iWeight;
	}

	public void setBorderColor(int iColor) {
		m_nBorderColor = iColor;
	}

	public void setCornerRadius(int iRadius) {
		m_iCornerRadius = iRadius;
	}

	/**
	 * Multi-line edits always get a transparent background; others use the colour directly or
	 * through the border drawable.
	 */
	public void setBgColor(int iColor, EonCtrlType ctrlType) {
		m_nBackgroundColor = iColor;
		if (ctrlType != EonCtrlType.MULTILINEEDIT) {
			if (!m_bShowBorder) {
				setBackgroundColor(m_nBackgroundColor);
			} else {
				showBorder(m_bShowBorder);
			}
		} else {
			this.setBackgroundColor(0);
		}
	}

	/**
	 * A border is drawn with a GradientDrawable using the current fill, corner radius, stroke
	 * width and colour, so set those before calling it.
	 */
	@SuppressLint("NewApi")
	public void showBorder(boolean bShow) {
		m_bShowBorder = bShow;
		if (m_bShowBorder) {
			GradientDrawable drawable = new GradientDrawable();

			drawable.setColor(m_nBackgroundColor);
			drawable.setCornerRadius(m_iCornerRadius);
			drawable.setStroke(m_iBorderWeight, m_nBorderColor);
			this.setBackground(drawable);
		} else {
			setBackgroundColor(m_nBackgroundColor);
		}
	}

	public void setFontSize(float fSize) {
		m_fFontSize = fSize;
		setTextSize(fSize);
	}

	public void setFontColor(int iColor) {
		m_nTextColor = iColor;
		setTextColor(iColor);
	}

	/**
	 * A named typeface with the current style is used when it can be created; otherwise the
	 * default typeface gets the style.
	 */
	public void setFontName(String strName) {
		Typeface tf = null;
		m_strFontName = strName;

		if (strName != null) {
			tf = Typeface.create(strName, m_eFontTypeface);
			if (tf != null) {
				this.setTypeface(tf);
				return;
			}
		}

		// Reached only when strName is null or creation failed, so tf is null here.
		this.setTypeface(tf, m_eFontTypeface);
	}

	/**
	 * Rebuilds the typeface only when the style actually changes.
	 */
	public void setFontTypeFace(int iTypeface) {
		if (m_eFontTypeface != iTypeface) {
			m_eFontTypeface = iTypeface;
			Typeface tf = Typeface.create(m_strFontName, m_eFontTypeface);
			this.setTypeface(tf, iTypeface);
		}
	}

	public void setKeyboardType(int iType) {
		Log.i("JaltatraMobile", ">>>>>>>> didn't implement!");
	}

	/**
	 * Negative limits are ignored and 0 removes the limit.
	 */
	public void setMaxLength(int iLen) {
        if (iLen < 0)
            return;
		// Mask edits never get a length filter; their content is checked by native code instead.
		if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
			iLen = 0;
		}
		
		if (m_bSetFilter) {
			if (iLen > 0) {
				this.setFilters(new InputFilter[] { this, new APPLengthFilter(iLen, this) });
			} else if (m_iMaxLength > 0) {
				this.setFilters(new InputFilter[] { this });
			}
		} else {
			if (iLen > 0) {
				this.setFilters(new InputFilter[] { new APPLengthFilter(iLen, this) });
			} else if (m_iMaxLength > 0) {
				this.setFilters(new InputFilter[] { this });
			}
		}

		m_iMaxLength = iLen;
	}

	/**
	 * When the view already has focus, the check flag is cleared while focus is requested again,
	 * then re-enabled before CheckFocusChange syncs native focus.
	 */
	public boolean setFocus() {
		if (this.hasFocus()) {
			m_bCanCheckFocus = false;
		}
		
		this.requestFocus();
		this.showKeyboard(true);
		m_bCanCheckFocus = true;
		CheckFocusChange();
		
		return true;
	}

	/**
	 * Only hides the keyboard; focus itself is left where it is.
	 */
	public boolean killFocus() {
		
		if (this.hasFocus()) {
			this.showKeyboard(false);
		}
		
		return true;
	}

	/**
	 * Read-only edits never show or hide the keyboard.
	 */
	public void showKeyboard(boolean bShow) {
		if (! this.m_bReadOnly) {
			if (MobServiceApp.Instance().getInputManager() != null) {
				if (bShow == true) {
					MobServiceApp.Instance().getInputManager().showSoftInput(this, 0);
				} else {
					MobServiceApp.Instance().getInputManager().hideSoftInputFromWindow(this.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Switching to edit mask installs this filter once so every insertion is validated; mask and
	 * single-line types are single line, all others multi-line.
	 */
	public void setCtrlType(EonCtrlType eType) {
		m_eEditCtrlType = eType;
		if (m_eEditCtrlType == EonCtrlType.EDITMASK && !m_bSetFilter) {
			m_bSetFilter = true;
			if (m_iMaxLength > 0) {
				this.setFilters(new InputFilter[] { this, new APPLengthFilter(m_iMaxLength, this) });
			} else {
				this.setFilters(new InputFilter[] { this });
			}
		}
		
		m_bSetTextChanged = true;
		if (m_eEditCtrlType != EonCtrlType.EDITMASK && m_eEditCtrlType != EonCtrlType.SINGLELINEEDIT) {
			this.setSingleLine(false);
		} else {
			this.setSingleLine(true);
			// setSingleLine replaces the transformation method, so a password edit is reset to
			// NORMAL and set again to re-apply masking.
			if (m_eShowType == EonShowType.PASSWORD) {
				m_eShowType = EonShowType.NORMAL;
				this.setShowTpe(EonShowType.PASSWORD);
			}
		}
        
		m_bSetTextChanged = false;
    }

    /**
     * Stores the override and, unless it is -1, re-applies the character type mapped from it.
     */
    public void setCustomKeyboardType(int nType) {
        EonEditInputType eType = m_eInputType;

        m_eCustomInputType = nType;

        if (-1 != m_eCustomInputType) {
            if (m_eCustomInputType == 0) {
                eType = EonEditInputType.NORMAL;
            } else if (1 == m_eCustomInputType) {
                eType = EonEditInputType.NUMBER;
            } else {
                eType = EonEditInputType.NORMAL;
            }

            setCharType(eType);
        }
    }

	/**
	 * Applies the input type, with any custom keyboard type overriding eType. It ends with
	 * setCtrlType so line mode and filters match the new type.
	 */
	public void setCharType(EonEditInputType eType) {
		if (-1 != m_eCustomInputType) {
			if (m_eCustomInputType == 0) {
				eType = EonEditInputType.NORMAL;
			} else if (1 == m_eCustomInputType) {
				eType = EonEditInputType.NUMBER;
			} else {
				eType = EonEditInputType.NORMAL;
			}
		}

		m_eInputType = eType;

		switch (m_eInputType) {
		case NUMBER:
			// NUMBER uses the date variation of the datetime class for its keyboard.
			setRawInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			break;
		case LOWERCASE:
			 if (!m_bSetFilter) {
				m_bSetFilter = true;

				if (m_iMaxLength > 0) {
					this.setFilters(new InputFilter[] { this,
							new APPLengthFilter(m_iMaxLength, this) });
				} else {
					this.setFilters(new InputFilter[] { this });
				}
			}
			break;
		case UPPERCASE:
			if (!m_bSetFilter) {
				m_bSetFilter = true;

				if (m_iMaxLength > 0) {
					this.setFilters(new InputFilter[] { this,
							new APPLengthFilter(m_iMaxLength, this) });
				} else {
					this.setFilters(new InputFilter[] { this });
				}
			}
			break;
		case NORMAL:
		default:
			setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (m_iMaxLength > 0) {
                setMaxLength(m_iMaxLength);
            }
            break;
        }
		
		// Re-applying the current control type restores single-line or mask settings that the
		// input-type change may have altered.
		setCtrlType(m_eEditCtrlType);
	}

	/**
	 * Case modes convert the inserted text. Edit-mask mode checks each character with native code
	 * and returns "", so typed characters never enter the view directly. A null return keeps the
	 * input unchanged.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		char cEmpty = '\0';
        int iPos = 0;
        boolean bChecked = true;
        String strText = this.getText().toString();
        String maskstr = null;        
        boolean bNeedCheck = false;
        
        // Positions are counted by accepted characters when inserting at position 0 or when the
        // insertion would run past the current text; otherwise by source index.
        if ((dstart == dend && dend == 0) || (dstart + end - start > strText.length())) {
            bNeedCheck = true;
        }
        
		if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
			// Text set by code is passed through unchanged in mask mode.
			if (m_bSetTextChanged) {
				return source.subSequence(start, end);
			}
		}
		
		try {
			// maskstr starts as the current text with the replaced range removed and grows by each
			// accepted character, so later checks see the earlier ones in place.
			maskstr = new AMSpannableStringBuilder(strText).toString();
			if (dend - dstart > 0) {
				maskstr = new AMSpannableStringBuilder(maskstr).replace(dstart,
						dend, "").toString();
			}
			int iSelLen = this.m_iSelEnd - this.m_iSelStart;
			
			for (int j = start; j < end; j++) {
				if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
                    // Here iPos advances only on accepted characters, so a rejected one does not
                    // shift the next position.
                    if (bNeedCheck) {
                        if (!checkInput(maskstr, source.charAt(j), (dstart + iPos),
                                (dstart + iPos), cEmpty)) {
                            bChecked = false;
                        }
                        else {
                            if(dstart + iPos < maskstr.length()){
                                maskstr = new AMSpannableStringBuilder(maskstr).insert(dstart
                                        + iPos, String.valueOf(source.charAt(j))).toString();
                            }
                            else{
                                maskstr = new AMSpannableStringBuilder(maskstr).append(String.valueOf(source.charAt(j))).toString();
                            }
                            iPos++;
                        }
                    } else {
                        // Here the position follows the source index, so a rejected character
                        // still takes its slot.
                        if (!checkInput(maskstr, source.charAt(j),
                                (dstart + j), (dstart + j), cEmpty)) {
							bChecked = false;
                        } else {
                            if (dstart + j < maskstr.length()) {
                                maskstr = new AMSpannableStringBuilder(maskstr)
                                        .insert(dstart + j,
                                                String.valueOf(source.charAt(j)))
										.toString();
                            } else {
                                maskstr = new AMSpannableStringBuilder(maskstr)
                                        .append(String.valueOf(source
                                                .charAt(j))).toString();
							}
						}
					}
				} else {
					// At the first character needing conversion, the whole inserted range is
					// converted and returned with its spans copied; "aB" in lowercase mode becomes
					// "ab".
					if (m_eInputType == EonEditInputType.LOWERCASE
							&& Character.isUpperCase(source.charAt(j))) {
						char[] v = new char[end - start];
						TextUtils.getChars(source, start, end, v, 0);
						String s = new String(v).toLowerCase(Locale.getDefault());

						if (source instanceof Spanned) {
							SpannableString sp = new SpannableString(s);
							TextUtils.copySpansFrom((Spanned) source, start, end,
									null, sp, 0);
							return sp;
						} else {
							return s;
						}
					} else if (m_eInputType == EonEditInputType.UPPERCASE
							&& Character.isLowerCase(source.charAt(j))) {
						char[] v = new char[end - start];
						TextUtils.getChars(source, start, end, v, 0);
						String s = new String(v).toUpperCase(Locale.getDefault());

						if (source instanceof Spanned) {
							SpannableString sp = new SpannableString(s);
							TextUtils.copySpansFrom((Spanned) source, start, end,
									null, sp, 0);
							return sp;
						} else {
							return s;
						}
					}
				}
			}

			// An accepted, committed insertion is replayed as key events; inside a composing range
			// it is only marked as a candidate.
			if (m_eEditCtrlType == EonCtrlType.EDITMASK) {
				if (bChecked && !m_bSetTextChanged) {
					// Determine whether it is in the candidate
					int iStart = 0, iEnd = 0;
					Object obj[] = getText().getSpans(0, getText().length(),
							Object.class);
					for (int j = 0; j < obj.length; j++) {
						// Same composing-span test as afterTextChanged.
						if (obj[j].toString().indexOf("ComposingText") > 0) {
							iStart = this.getText().getSpanStart(obj[j]);
							iEnd = this.getText().getSpanEnd(obj[j]);
						}
					}

					// Only committed characters are replayed; a live composing range sets
					// m_bIsCandidate instead.
					if (iEnd - iStart <= 0 && !m_bSetTextChanged) {
						TrackKeyEvent(source);
						this.getSelectionStart();
						m_bIsCandidate = false;
					} else
						m_bIsCandidate = true;
				} else if (!bChecked) {
					// A rejected character makes native code clear the selection.
					doClearSelection();
				} else if (m_bSetTextChanged) {
					return null;
				}

				// An empty result keeps the mask text unchanged in the view.
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public boolean isEditMask() {
		if (m_eEditCtrlType == EonCtrlType.EDITMASK)
			return true;
		else
			return false;
	}

	/**
	 * In mask mode, paste and cut start with the caret collapsed at 0 before the base handling
	 * runs.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		
		if (isEditMask()) {
			if (id == android.R.id.paste) {
				this.setSelection(0, 0);
			} else if (id == android.R.id.cut)
				this.setSelection(0, 0);
		}
		
		return super.onTextContextMenuItem(id);
	}

	/**
	 * Asks native code to check a backspace over start..end of the current text.
	 */
	public boolean doDeleteChar(int start, int end) {
		char cInput = 8;
		char cEmpty = '\0';
		
		return checkInput(this.getText().toString(), cInput, start, end, cEmpty);
	}
	
	public boolean doDeleteChar(String sz, int start, int end)
	{
		char cInput = 8;
		char cEmpty = '\0';
		return checkInput(sz, cInput, start, end, cEmpty);
	}
	
	/**
	 * Sends input 0 with range 0..0 and the special character '\f'.
	 */
	public boolean doClearSelection() {		
		char cInput = 0;
		char cSpecial = '\f';
		
		return checkInput(this.getText().toString(), cInput, 0, 0, cSpecial);
	}
	
    /**
     * Native check of one edit; a negative result from JavaInputCheck means rejected. The check is
     * skipped, returning true, for text set by code or when no parent view is set.
     */
    public boolean checkInput(String strText, char cInput, int start, int end, char cSpecial) {
		boolean ret = true;

		try {
			if (!m_bSetTextChanged)
			{
				View view = this.getParentView();
				if (view == null)
					return true;
				
				long ThreadId = Long.valueOf(String.valueOf(view.getTag(ContainerView.Tag_ThreadID)));
				int iHwnd = 0;
				
				if (view != null) {
					iHwnd = view.hashCode();
				}
				
                // Call C++ Code.
                int iRet = NDKAppFunction.JavaInputCheck(ThreadId, strText, iHwnd, start, end, cInput, cSpecial);
                // Only negative results reject; zero and positive values accept.
                if (iRet < 0)
                    ret = false;
            }
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Length limit that trims insertions to fit. It is bypassed for text set by code, except in
	 * mask mode.
	 */
	public static class APPLengthFilter implements InputFilter {
		private int mMax;
		private AMEdit edit = null;

		public APPLengthFilter(int max, AMEdit parent) {
			edit = parent;
			mMax = max;
		}

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (!edit.m_bSetTextChanged
					|| edit.m_eEditCtrlType == EonCtrlType.EDITMASK) {
				// Room left after the replaced range is removed: max 10, 8 current characters
				// replacing 2 gives 4, so inserting 6 keeps only the first 4.
				int keep = mMax - (dest.length() - (dend - dstart));

				if (keep <= 0) {
					return "";
				} else if (keep >= end - start) {
					return null; // keep original
				} else {
					keep += start;
					// The cut never splits a surrogate pair; if only a high surrogate would fit,
					// nothing is inserted.
					if (Character.isHighSurrogate(source.charAt(keep - 1))) {
						--keep;
						if (keep == start) {
							return "";
						}
					}
					return source.subSequence(start, keep);
				}
			}

			// Programmatic text on edits that are not masks passes in full, even beyond the limit.
			return source;
		}
	};

	/**
	 * Assigning DONE replaces any other IME option flags, so the keyboard's action key always
	 * shows Done.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }
}
