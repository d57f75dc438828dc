package com.melbevan.fdt.application.core.hookup;

import com.melbevan.etis.runtime.services.common.exceptions.FordEtisRuntimeException;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.hmi.core.HmiThread;
import com.melbevan.otx.api.complextool.ComplexToolApplication;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base for all hook-up tasks: shows screen and await operator input.
 */
public abstract class Hookup extends Common implements Runnable {

    private static final transient Logger LOG = LoggerFactory.getLogger(Hookup.class);

    // Hookup instance variables
    private Thread thread = null;
    private String screenName;
    private Vector<HookupListener> listeners = new Vector<HookupListener>();
    private ComplexToolApplication complexToolApplication;
    private String applicationTag;
    private String hookupId;

    private static final String HOOKUP_DISPLAY = "HOOKUP_SCREEN";

    /**
     * Constructor for Hookup class.
     *
     * @param complexToolApplication A pre-instantiated COMPLEX TOOL APPLICATION reference
     * @param screenName             the name of the HMI SCREEN to display to the USER
     * @param applicationTag         see ComplexToolApplication
     * @param hookupID               the hook-up ID
     */
    public Hookup(ComplexToolApplication complexToolApplication, String screenName, String applicationTag, String hookupID) {
        this.complexToolApplication = complexToolApplication;
        this.screenName = screenName;
        this.applicationTag = applicationTag;
        this.hookupId = hookupID;
    }

    /**
     * Get the currently defined Thread for this Hookup.
     *
     * @return thread
     */
    public Thread getThread() {
        return thread;
    }

    /**
     * Get the screen name being used for this Hookup.
     *
     * @return screenName
     */
    public String getScreenName() {
        return screenName;
    }

    /**
     * Get the unique screen name being used for this Hookup, this is maintained by a combination of the <screen-name>@<application-tag>
     *
     * @return unique screen name
     */
    public String getUniqueScreenName() {
        // For example, screen "GeneralHookupScreen" and tag "T1" give "GeneralHookupScreen@T1".
        // Two instances with different tags therefore open distinct screens.
        return String.format("%s@%s", screenName, applicationTag);
    }

    /**
     * Get the application tag for this Hookup.
     *
     * @return applicationTag
     */
    public String getApplicationTag() {
        return applicationTag;
    }

    /**
     * Get the hook-up ID for this hook-up.
     *
     * @return hookupId
     */
    public String getHookupId() {
        return hookupId;
    }

    /**
     * Get the ComplexToolApplication reference being used for this Hookup.
     *
     * @return ComplexToolApplication
     */
    public ComplexToolApplication getComplexToolApplication() {
        return complexToolApplication;
    }

    /**
     * Return the list of HookupListener objects
     *
     * @return list of hookup listener objects
     */
    protected List<HookupListener> getHookupListeners() {
        // Returns the backing Vector itself, not a copy, so callers see later additions and
        // removals.
        return listeners;
    }

    /**
     * Add a HookupListener to listen for HookupEvent
     *
     * @param listener
     */
    public void addHookupListener(HookupListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a HookupListener from the list of HookupListeners
     *
     * @param listener
     */
    public void removeHookupListener(HookupListener listener) {
        listeners.remove(listener);
    }

    /**
     * Show the screen for this hookup.
     */
    public void showScreen() {
        LOG.info("Starting \"{}\" screen...", screenName);

        // Only the first call starts a thread. The field is never reset, so later calls do nothing
        // even after the thread has ended.
        if (thread == null) {

            LOG.info("Creating \"{}\" screen thread...", screenName);

            // A display thread to do all work for this screen
            thread = new HmiThread(this, HOOKUP_DISPLAY);
            thread.start();
        }

    }

    /**
     * Currently does nothing.
     */
    public void closeScreen() {

    }

    /**
     * Wait until the hookup thread is finished.
     */
    public void waitForThread() {
        // Returns at once if showScreen was never called.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                LOG.error("waitForThread was interrupted");
                // Restores the interrupt flag cleared when join threw, so callers can still detect
                // the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Implementation of the operational logic for the HOOK-UP.
     */
    @Override
    public void run() {
        // The checked exceptions from doHookup are logged and not rethrown. The thread then ends
        // normally, and run itself notifies no listener.
        try {
            doHookup();
        } catch (FdtCommsException e) {
            LOG.error("Comms error in doHookup", e);
        } catch (FordEtisRuntimeException e) {
            LOG.error("Exception in doHookup", e);
        } catch (InterruptedException e) {
            LOG.error("Exception in doHookup", e);
        }
    }

    /**
     * Called by the base class when we want a screen for a hookup.
     * 
     * @throws FordEtisRuntimeException
     * @throws InterruptedException 
     * @throws FdtCommsException
     */
    protected abstract void doHookup() throws FordEtisRuntimeException, InterruptedException, FdtCommsException;

    /**
     * Get hook-up data specific to this hook-up ID.
     * 
     * @return HookupData object or null if an error occurred
     */
    public HookupData loadHookupData() {

        // A new object is built on every call, so each call reloads from the source. Null is
        // returned instead of an object whose load failed.
        HookupData data = new HookupData(hookupId);

        if (!data.load()) {
            data = null;
        }

        return data;
    }
}
