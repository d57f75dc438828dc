package com.melbevan.fdt.application.core.hookup;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EventObject;
import java.util.List;

/*
 * An event that encapsulates HOOK-UP SCREEN actions.
 */
public class HookupEvent extends EventObject {

	/**
	 * Serial Version UID This is only needed by objects explicitly intending to support the Java serialization framework.
	 * Changes to this value indicate a change to the class that is incompatible with previously serialized instances.
	 */
	private static final long serialVersionUID = 2581405174150167474L;
	
	/**
	 * Only the two-argument constructor sets this; otherwise it stays false.
	 */
	private boolean autoAcknowledge = false;

	/**
	 * Constructor for a HookupEvent.
	 * 
	 * @param source Source of the Event
	 */
	public HookupEvent( Object source ) {
		super( source );
	}
	
	/**
	 * Constructor for a HookupEvent with auto-acknowledgement.
	 * 
	 * @param source Source of the Event
	 * @param autoAcknowledge Auto-Acknowledge enabled or disabled
	 */
	public HookupEvent(Object source, boolean autoAcknowledge) {
		super( source );
		this.autoAcknowledge = autoAcknowledge;
	}

	/**
	 * Get the auto-acknowledgement setting.
	 * 
	 * @return auto-acknowledge enabled or disabled
	 */
	public boolean isAutoAcknowledge() {
		return this.autoAcknowledge;
	}

	/**
	 * Prevent serialization.
	 * 
	 * @param stream
	 * @throws IOException 
	 */
	private void writeObject( ObjectOutputStream stream ) throws IOException {
		// EventObject is Serializable, so these methods are what make any attempt to serialize or
		// deserialize this event fail.
		throw new NotSerializableException( this.getClass().getName() );
	}
	
	/**
	 * Prevent serialization.
	 * 
	 * @param stream
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	private void readObject( ObjectInputStream stream )
		throws IOException, ClassNotFoundException {
		throw new NotSerializableException( this.getClass().getName() );
	}
	
	// Event dispatchers:

	public static void notifyOnHookupContinue( List<HookupListener> listeners, HookupEvent hookupEvent ) {
		// Listeners run in list order on the caller's thread. An exception from one listener stops
		// the ones after it.
		for ( HookupListener listener : listeners ) {
			listener.onHookupContinue( hookupEvent );
		}
	}
	
	public static void notifyOnHookupCancel( List<HookupListener> listeners, HookupEvent hookupEvent ) {
		for ( HookupListener listener : listeners ) {
			listener.onHookupCancel( hookupEvent );
		}
	}

	public static void notifyOnHookupApplicationAbort( List<HookupListener> listeners, HookupEvent hookupEvent ) {
		for ( HookupListener listener : listeners ) {
			listener.onHookupApplicationAbort( hookupEvent );
		}
	}
}
