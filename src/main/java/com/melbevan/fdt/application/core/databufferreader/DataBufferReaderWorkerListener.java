package com.melbevan.fdt.application.core.databufferreader;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.otx.services.vci.exception.VCIException;

/**
 * <code>DataBufferReaderWorkerListener</code> is an interface used to listen to the data buffer
 * updates
 * 
 */
public interface DataBufferReaderWorkerListener {

    /**
     * Notification of new data on the buffer
     * 
     * @param event the new DaqEvent coming from the data buffer reader
     * @throws VCIException
     */
    void updateData(DaqEvent event) throws VCIException;

    /**
     * Notification of new data on the buffer
     * 
     * @param eventBuffer the DaqEvents buffer
     * @param bufferCount number of DaqEvents on the buffer
     * @throws VCIException
     */
    void updateData(DaqEvent[] eventBuffer, int bufferCount) throws VCIException;
    
    /**
     * Notification that a write-only data update occurred
     * Separated from the reading thread to allow write-only
     * data consumers to process more quickly
     */
    void updateWriteOnlyData();
    
    /**
     * Notification that the comms data buffer was cleared
     */
    void onCommsDataBufferCleared();
    
    /**
     * Called on the worker thread that caught the exception, after the stream is cleared and the
     * worker is stopping. The listener list lock is held throughout.
     */
    void handleRuntimeException(Exception ex);
}
