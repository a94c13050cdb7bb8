/*
 * Every call names its work by a major and a minor action id, while the two memory-block objects
 * carry the arguments and results; share windows are handled in register/unregister and
 * attach/detach pairs.
 */
package com.jaltatra.mobile.amp.inf;

import android.graphics.Bitmap;

/**
 * The calls the native engine makes on the runtime.
 */
public interface RuntimeService {

	int ActionDispatch(int MajActId, int MinActId);

	Object GetMemoryBlockObject();

	Object GetGDIMemoryBlockObject();

	int CreateDesktopWindow();

	void onAppLoaded();

	void SetDragBitmap(Bitmap bitmap);

	boolean RegisterShareWindow(int WinHandle);

	void UnregisterShareWindow(int WinHandle);

	boolean AttachShareWindow(int WinHandle);

	void DetachShareWindow(int WinHandle);
}
