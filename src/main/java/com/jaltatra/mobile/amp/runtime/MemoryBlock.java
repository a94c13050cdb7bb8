package com.jaltatra.mobile.amp.runtime;

/**
 * Carries one action's arguments and results between the engine and a provider: the engine
 * fills the slots, calls ActionDispatch, and reads the results back from the same slots.
 */
public class MemoryBlock {

	/**
	 * Slots 0 to 15 in each array; the window actions use at most iData[0..4].
	 */
	public static final int SIZE = 16;

	public final int[] iData = new int[SIZE];
	public final float[] fData = new float[SIZE];
	public final Object[] oData = new Object[SIZE];
}
