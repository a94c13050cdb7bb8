package com.jaltatra.mobile.amp.inf;

/**
 * A provider of one major action group; the engine's arguments and results travel in the
 * provider's MemoryBlock.
 */
public interface ActionProvider {

	/**
	 * MinActId picks the action within the group. The answer is that action's result.
	 */
	int ActionDispatch(int MinActId);

	/**
	 * Frees what the provider still holds.
	 */
	void Release();
}
