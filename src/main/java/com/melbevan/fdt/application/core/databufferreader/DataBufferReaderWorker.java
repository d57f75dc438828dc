package com.melbevan.fdt.application.core.databufferreader;

import com.melbevan.fdrs.core.perf.Operation;
import com.melbevan.fdrs.core.perf.OperationManager;
import com.melbevan.fdt.application.core.utils.SimplePopupRunnable;
import com.melbevan.fdt.hmi.core.FdtConfiguration;
import com.melbevan.fdt.hmi.core.HmiThread;
import com.melbevan.fdt.hmi.core.widgets.PropertyManager;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.stream.BufferOverflowException;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.stream.Stream;
import com.melbevan.otx.services.vci.exception.VCIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DataBufferReaderWorker is the reader thread for any DAQ ojects that must be updated with new
 * data events from the stream
 * 
 */
public class DataBufferReaderWorker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(DataBufferReaderWorker.class);
    private Thread daqReadThread;
    private Thread bufferReadThread;
    private volatile boolean running;
    private Stream stream;
    /**
     * Iteration must hold this list's lock, as the notify methods do. Adding or removing a
     * listener blocks while a callback runs.
     */
    private List<DataBufferReaderWorkerListener> listeners = Collections.synchronizedList(new ArrayList<DataBufferReaderWorkerListener>());
    /**
     * Only the DAQ thread updates these counters, without synchronisation. Getters called from
     * other threads may see stale values.
     */
    private int numOfBufferOverflow;
    private int numIndexOutofBound;
    private volatile boolean pauseFlag = false;
    private Object pauseObject = new Object();
    /**
     * -1 makes the first check always post an update.
     */
    private long lastWriteOnlyUpdateTimeMs = -1;

    /**
     * This is both the sleep between batch hand-offs and the minimum gap between write-only
     * updates.
     */
    private static final long WRITE_ONLY_DATA_UPDATE_PERIOD_MS = 16;

    private boolean isSimulation;

    /**
     * This is the capacity of each of the two event buffers. At most this many events are handed
     * over per cycle, e.g. 100 per 16 ms caps throughput near 6,250 events/s.
     */
    private static final int DEFAULT_MAX_DAQ_EVENTS_PER_CYCLE = 100;
    private int maxDaqEventsPerCycle;
    private int numDaqReadEvents = 0;
    private int numDaqWriteEvents = 0;
    /**
     * This is double buffering. The DAQ thread fills the read buffer while the buffer thread hands
     * the write buffer to listeners. They swap only when the write buffer is fully handed off.
     */
    private int readBufferIndex = 0;
    private int writeBufferIndex = 1;
    private DaqEvent[][] daqEventsBuffers;
    private static final String DATABUFFER_READER = "DATA_BUFFER_READER";
    private static final String DAQ_READER = "DAQ_READER";
    private static final String CAUGHT_RUNTIME_EXCEPTION = "DataBufferReaderWorker Runtime Exception caught..";
    private static final String CAUGHT_IO_EXCEPTION = "Data buffer empty (number out of bound) = ";
    private static final String CAUGHT_BUFFER_OVERFLOW_EXCEPTION = "Data buffer overflow";
    private static final String CAUGHT_VCI_EXCEPTION = "DataBufferReaderWorker VCIException caught..possible USB issue";

    /**
     * Constructor
     * 
     * @param reader the data buffer reader instance
     */
    public DataBufferReaderWorker(final Stream reader) {
        this.isSimulation = FdtConfiguration.isSimulationMode();
        this.maxDaqEventsPerCycle = PropertyManager.getIntProperty("DataBufferReaderWorker.maxDaqEventsPerCycle", DEFAULT_MAX_DAQ_EVENTS_PER_CYCLE);
        // A value of zero would create zero-length buffers that can never take an event.
        if (this.maxDaqEventsPerCycle <= 0) {
            LOG.warn("DataBufferReaderWorker.maxDaqEventsPerCycle must be greater than zero!");
            this.maxDaqEventsPerCycle = DEFAULT_MAX_DAQ_EVENTS_PER_CYCLE;
        }
        this.stream = reader;
    }

    /**
     * Constructor
     * 
     * @param reader the data buffer reader instance
     * @param maxDaqEventsPerCycle max DAQ events to process per cycle
     */
    public DataBufferReaderWorker(final Stream reader, int maxDaqEventsPerCycle) {
        this.isSimulation = FdtConfiguration.isSimulationMode();
        this.maxDaqEventsPerCycle = maxDaqEventsPerCycle;
        if (this.maxDaqEventsPerCycle <= 0) {
            LOG.warn("DataBufferReaderWorker.maxDaqEventsPerCycle must be greater than zero!");
            this.maxDaqEventsPerCycle = DEFAULT_MAX_DAQ_EVENTS_PER_CYCLE;
        }
        this.stream = reader;
    }

    public void addDataBufferReaderWorkerListener(final DataBufferReaderWorkerListener listener) {
        listeners.add(listener);
    }

    public void removeDataBufferReaderWorkerListener(final DataBufferReaderWorkerListener listener) {
        listeners.remove(listener);
    }

    private void notifyUpdateData() throws VCIException {
        synchronized (listeners) {
            for (final DataBufferReaderWorkerListener listener : listeners) {
                // This runs without the buffer lock, so the DAQ thread keeps filling the other
                // buffer. That holds only while the swap waits for numDaqWriteEvents to reach 0.
                listener.updateData(daqEventsBuffers[writeBufferIndex], numDaqWriteEvents);
            }
        }
        
        // The count is reset only after every listener returns. If a listener throws, it stays set
        // and the thread stops.
        numDaqWriteEvents = 0;
    }

    /**
     * If there is data in the write buffer, do nothing.
     * If there is no data in the write buffer (all processed),
     * switch buffers and post them for processing
     */
    private void checkUpdateData() throws VCIException {
        boolean doNotify = false;
        synchronized (daqEventsBuffers) {
            // The swap needs the last batch handed off and new events waiting. An empty read
            // buffer is never posted.
            if (numDaqWriteEvents == 0 && numDaqReadEvents > 0) {
                // Swap buffers
                readBufferIndex = 1 - readBufferIndex;
                writeBufferIndex = 1 - writeBufferIndex;
                // numDaqReadEvents becomes numWriteEvents
                //  0 for numDaqReadEvents
                numDaqWriteEvents = numDaqReadEvents;
                numDaqReadEvents = 0;
                doNotify = true;
            }
        }

        if (doNotify) {
            notifyUpdateData();
        }
    }

    private void notifyUpdateWriteOnlyData() {
        synchronized (listeners) {
            for (final DataBufferReaderWorkerListener listener : listeners) {
                listener.updateWriteOnlyData();
            }
        }
    }

    private void checkWriteOnlyData() {
        long currentTimeMs = System.currentTimeMillis();
        // This uses wall-clock time. If the clock is set back, updates stop until the difference
        // exceeds 16 ms again.
        if ((currentTimeMs - lastWriteOnlyUpdateTimeMs) > WRITE_ONLY_DATA_UPDATE_PERIOD_MS) {
            notifyUpdateWriteOnlyData();
            lastWriteOnlyUpdateTimeMs = currentTimeMs;
        }
    }

    private void notifyCommsDataBufferCleared() {
        synchronized (listeners) {
            for (final DataBufferReaderWorkerListener listener : listeners) {
                listener.onCommsDataBufferCleared();
            }
        }
    }
    
    private void notifyUnhandledException(final Exception ex) {
        // The popup is shown first, then each listener is told, on the thread that caught the
        // exception.
        String exceptionMessage =  "fdt.exception.unhandled.message2{: '" +  ex.getClass().getSimpleName() + "'}";
        String[] args = { "fdt.exception.unhandled.message1{:\n", exceptionMessage };
        SimplePopupRunnable.showPopup("fdt.exception.unhandled.title", args, "fdt.close");
        synchronized (listeners) {
            for (final DataBufferReaderWorkerListener listener : listeners) {
                listener.handleRuntimeException(ex);
            }
        }
    }

    /**
     * Start the worker thread
     */
    public void start() {
        // This must be set before the threads start or both loops exit at once. The buffers must
        // exist before either thread locks on them.
        running = true;
        initBuffer();
  
        // DAQ Reader Thread's purpose is to get data from hardware and pass to Control Workers (listeners), at hardware speeds
        // Task for control worker can take a LONG time while we have a limited buffer. That buffer can overflow.
        // Create a separate buffer reading thread to return unused buffers and allow buffer to remain empty
        daqReadThread = new HmiThread(this, DAQ_READER);
        daqReadThread.start();
        bufferReadThread = new HmiThread(new Runnable() {
            @Override
            public void run() {
                bufferReadWorker();
            }
        }, DATABUFFER_READER);
        bufferReadThread.start();
    }

    /**
     * Pause the worker thread
     */
    public void pause() {
        // synch on the pause object so the reader cannot flip the flag whilst we are trying to stop it 
        synchronized (pauseObject) {
            // This only sets the flag. The DAQ thread checks it after its current read, so one
            // more read may happen.
            pauseFlag = true;
        }
    }
    
    /**
     * Resume the worker thread
     */
    public void resume() {
        // Clear the buffer to make sure old comms packets streamed while paused do not get processed
        // synch on the pause object so we cannot clear the buffer at the sametime as the reader 
        synchronized (pauseObject) {
            LOG.info("Clearing comms data buffer...");
            // Events already copied into the two DAQ buffers are not cleared and still reach
            // listeners.
            stream.clear();
            notifyCommsDataBufferCleared();
            pauseFlag = false;
            pauseObject.notifyAll();
        }       
    }

    /**
     * Stop the worker thread
     */
    public void stop() {
        if (bufferReadThread != null) {
            // The threads are not joined. Both end only once they next see running false.
            bufferReadThread = null;
        }
        if (daqReadThread != null) {
            // synch on the pause object so a paused reader wakes and sees the stop
            synchronized (pauseObject) {
                // Setting the flag under the same lock as the wait check means a paused reader
                // cannot miss the stop.
                running = false;
                pauseObject.notifyAll();
            }
            daqReadThread = null;
        }
    }

    /**
     * Every cycle hands the filled DAQ event buffer to the listeners and posts write-only data
     * updates, until stopped or an exception occurs.
     */
    private void bufferReadWorker() {
        Operation perfTracker = OperationManager.getOperation(DataBufferReaderWorker.class.getName(), "Data buffer reading started", "DL-Perf-LiveDisplay");
        perfTracker.start();
        String error = null;
        LOG.info("Data buffer reader thread has been started...");

        while (running) {
            try {
                // An interrupt here is caught below as a generic exception. It shows the popup and
                // stops both threads.
                Thread.sleep(WRITE_ONLY_DATA_UPDATE_PERIOD_MS);

                checkUpdateData();
                
            } catch (VCIException e) {
                error = CAUGHT_VCI_EXCEPTION;
                LOG.error(CAUGHT_VCI_EXCEPTION, e);
                // Both threads share running, so an error here also stops the DAQ reader.
                running = false;
                stream.clear();
            } catch (Exception e) {
                error = CAUGHT_RUNTIME_EXCEPTION;
                LOG.error(CAUGHT_RUNTIME_EXCEPTION, e);
                running = false;
                stream.clear();
                notifyUnhandledException(e);
            }
            
            // If running - check for and post write-only data
            if (running) {
                checkWriteOnlyData();
            }
        }
        if (null == error) {
            perfTracker.succeed();
        } else {
            perfTracker.fail(error);
        }
        LOG.debug("Data buffer reader thread has been ended.");
    }
    
    /**
     * Reads the available events from the stream into the free space of the read buffer.
     * 
     * @return an error description, or null if reading succeeded
     */
    private String readDaqEvents() {
        String error = null;
        try {
            int numberOfEvents = stream.getAvailable();
            // Excess events are only logged. They stay in the stream for later cycles.
            if (numberOfEvents > maxDaqEventsPerCycle) {
                LOG.debug("Event overflow : {}", numberOfEvents);
            }
            synchronized (daqEventsBuffers) {
                // If there are events and the read buffer has space,
                // try to fill it up
                numberOfEvents = Math.min(numberOfEvents, daqEventsBuffers[readBufferIndex].length - numDaqReadEvents);
                if (numberOfEvents > 0) {
                    if (isSimulation) {
                        // Simulation reads one event into slot 0 and sets the count to 1. Any
                        // unposted event in that slot is overwritten, not appended.
                        daqEventsBuffers[readBufferIndex][0] = stream.read();
                        numDaqReadEvents = 1;
                    } else {
                        // The count relies on read returning the number actually stored, never
                        // more than requested.
                        numDaqReadEvents += stream.read(daqEventsBuffers[readBufferIndex], numDaqReadEvents, numberOfEvents);
                    }
                }
            }
        } catch (BufferOverflowException e) {
            error = CAUGHT_BUFFER_OVERFLOW_EXCEPTION;
            LOG.error(CAUGHT_BUFFER_OVERFLOW_EXCEPTION, e);
            numOfBufferOverflow++;
        } catch (IOException e) {
            numIndexOutofBound++;
            error = CAUGHT_IO_EXCEPTION + numIndexOutofBound;
            LOG.error(CAUGHT_IO_EXCEPTION, numIndexOutofBound, e);
        } catch (Exception e) {
            error = CAUGHT_RUNTIME_EXCEPTION;
            LOG.error(CAUGHT_RUNTIME_EXCEPTION, e);
            stream.clear();
            notifyUnhandledException(e);
        }
        
        return error;
    }    

    /**
     * Initialize buffers
     */
    private void initBuffer() {
        // New arrays are created on each start, so events not yet handed over are discarded on
        // restart.
        daqEventsBuffers = new DaqEvent[2][maxDaqEventsPerCycle];
        numDaqReadEvents = 0;
        numDaqWriteEvents = 0;
        readBufferIndex = 0;
        writeBufferIndex = 1;
    }
    
    /**
     * Reads DAQ events from the stream until stopped or a runtime exception occurs,
     * waiting while paused.
     */
    @Override
    public void run() {
        Operation perfTracker = OperationManager.getOperation(DataBufferReaderWorker.class.getName(), "DAQ reading started", "DL-Perf-LiveDisplay");
        perfTracker.start();
        String error = null;
        LOG.debug("DAQ reader thread has been started...");

        LOG.info("Max DAQ Events per Cycle is set to: {}", maxDaqEventsPerCycle);

        resetCounters();
        while (running) {
            String readError = readDaqEvents();
            // Only set the first error
            if (error == null && readError != null) {
                error = readError;
            }

            // Fatal errors are recognised by this exact string. The other error strings must stay
            // distinct from it.
            if (readError != null && readError.equals(CAUGHT_RUNTIME_EXCEPTION)) {
                running = false;
            } else {
                try {
                    // If pausing, stay here until resume or stop is called
                    synchronized (pauseObject) {
                        // Checking running too means a stop issued before the pause does not leave
                        // the thread waiting. After a wakeup, the flag is not checked again until
                        // after the next read.
                        if (pauseFlag && running) {
                            pauseObject.wait();
                        }
                    }
                    // yield this thread to free up CPU time
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and reading continues.
                    LOG.info("Data buffer pause was interrupted");
                }
            }
        }
        if (null == error) {
            perfTracker.succeed();
        } else {
            perfTracker.fail(error);
        }
        LOG.debug("DAQ reader thread has been ended.");
    }

    public int getNumOfBufferOverflow() {
        return numOfBufferOverflow;
    }

    public int getNumIndexOutofBound() {
        return numIndexOutofBound;
    }

    /**
     * Reset the number of buffer overflows and index out of bound
     */
    public void resetCounters() {
        numOfBufferOverflow = 0;
        numIndexOutofBound = 0;
    }
}
