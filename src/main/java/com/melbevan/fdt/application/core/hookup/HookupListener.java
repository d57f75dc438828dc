package com.melbevan.fdt.application.core.hookup;

/**
 * Interface for listeners that need to be notified of HOOK-UP related actions.
 * 
 */

public interface HookupListener {

	// Callback methods:

	/**
	 * Notify listener that the hook-up CONTINUE button was selected.
	 * 
	 * @param hookupEvent HookupEvent instance related to this event notification
	 */
	public void onHookupContinue( HookupEvent hookupEvent );

	/**
	 * Notify listener that the hook-up CANCEL was selected.
	 * 
	 * @param hookupEvent HookupEvent instance related to this event notification
	 */
	public void onHookupCancel( HookupEvent hookupEvent );

	/**
	 * Notify listener that a user has aborted the whole application from the Hookup Screen
	 * 
	 * @param hookupEvent HookupEvent instance related to this event notification
	 */
	public void onHookupApplicationAbort( HookupEvent hookupEvent );
}
