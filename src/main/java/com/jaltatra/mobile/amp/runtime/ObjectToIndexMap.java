/*
 * Keeps objects under int handles equal to their hashCode, wrapped in Index keys that compare only
 * that int, so objects with equal hash codes share one handle and the later Put replaces the
 * earlier. The LinkedHashMap keeps insertion order for GetFirstObject, and every method locks this
 * map.
 */
package com.jaltatra.mobile.amp.runtime;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Maps handles to objects; an object's handle is its hashCode.
 */
public class ObjectToIndexMap {

	private final LinkedHashMap<Index, Object> mObjects;

	public class Index {
		private final int mHandle;

		public Index(int handle) {
			mHandle = handle;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Index && ((Index) o).mHandle == mHandle;
		}

		@Override
		public int hashCode() {
			return mHandle;
		}
	}

	public ObjectToIndexMap(int capacity) {
		mObjects = new LinkedHashMap<Index, Object>(capacity);
	}

	public synchronized int Put(Object obj) {
		int handle = obj.hashCode();
		// Putting a handle that is already held keeps its original place in the order.
		mObjects.put(new Index(handle), obj);
		return handle;
	}

	public synchronized Object Get(int handle) {
		return mObjects.get(new Index(handle));
	}

	public synchronized void Remove(int handle) {
		mObjects.remove(new Index(handle));
	}

	/** The first object put that is still held: the desktop. */
	public synchronized Object GetFirstObject() {
		Iterator<Object> it = mObjects.values().iterator();
		return it.hasNext() ? it.next() : null;
	}
}
