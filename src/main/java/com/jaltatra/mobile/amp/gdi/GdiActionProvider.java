package com.jaltatra.mobile.amp.gdi;

import android.app.Activity;

import com.jaltatra.mobile.amp.inf.ActionProvider;
import com.jaltatra.mobile.amp.runtime.MemoryBlock;
import com.jaltatra.mobile.amp.runtime.ObjectToIndexMap;

// SKELETON: to be written (issue 5)
public class GdiActionProvider implements ActionProvider {
	public GdiActionProvider(Activity activity, MemoryBlock mb, ObjectToIndexMap viewMapHandle) {}
	public void setGdiObject(GDI gdi) {}
	public int ActionDispatch(int MinActId) { return 0; }
	public void Release() {}
}
