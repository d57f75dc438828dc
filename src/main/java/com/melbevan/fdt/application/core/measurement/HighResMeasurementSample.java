package com.melbevan.fdt.application.core.measurement;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.MeasurementSample;

/**
 * Class to hold a measurement sample and a picosecond time stamp.
 */
public class HighResMeasurementSample {
    private MeasurementSample measurementSample;
    /**
     * In picoseconds, 1 ms is 1,000,000,000, so a long covers about 106 days.
     */
    private long timestampPicoSeconds;

    /**
     * Constructor.
     *
     * @param measurementSample MeasurementSample object.
     * @param timestampPicoSeconds Picosecond time stamp.
     */
    public HighResMeasurementSample(MeasurementSample measurementSample, long timestampPicoSeconds) {
        // The sample is kept by reference, as passed.
        this.measurementSample = measurementSample;
        this.timestampPicoSeconds = timestampPicoSeconds;
    }

    /**
     * @return the MeasurementSample object.
     */
    public MeasurementSample getMeasurementSample() {
        return measurementSample;
    }

    /**
     * @return the timestamp.
     */
    public long getTimestampPicoSeconds() {
        return this.timestampPicoSeconds;
    }
}
