package com.melbevan.fdt.application.core.databufferreader;

import static org.junit.jupiter.api.Assertions.*;

import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.StreamVariable;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.Signal.ApplicationSignal;
import com.melbevan.fdt.application.core.Signal.GenericConverterProvider;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.Comms;
import com.melbevan.fdt.comms.GenericSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.Session;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.*;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.*;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.stream.Stream;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.event.MeasurementSampleImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.trigger.TriggerEvent;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** DataBufferReaderWorker pumps a session's stream to an application's AppDataBufferProcessor. */
class DataBufferReaderTest {

    private Module pcm;

    /** An application's processor: records what reaches each handler and shows comms samples on its signals. */
    private static final class App extends AppDataBufferProcessor {
        /**
         * Written by the worker thread and read by the test thread, hence the synchronized list
         * and the volatile counters.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        volatile int writeOnly;
        volatile int cleared;

        @Override public void processMeasurementSample(MeasurementSample s) { calls.add("measurement"); }
        @Override public void processError(ErrorEvent e) { calls.add("error " + e.getClassName()); }
        @Override public void processNegativeResponse(NegativeResponseEvent e) { calls.add("negative"); }
        @Override public void processNoResponse(NoResponseEvent e) { calls.add("no response"); }
        @Override public void processRecording(RecordingEvent e) { calls.add("recording"); }
        @Override public void processTrigger(TriggerEvent e) { calls.add("trigger"); }
        @Override public void processRapidDataStopEvent(RapidDataStopEvent e) { calls.add("rapid stop"); }
        @Override public void updateWriteOnlyData() { writeOnly++; }
        @Override public void onCommsDataBufferCleared() { cleared++; }

        @Override
        public void processCommsSample(VehicleCommsSample sample) {
            calls.add("comms");
            // Hands each signal in the sample to every application signal; appSignals is
            // inherited, and the pumping case reads its decoded values from it.
            for (CommsSignal signal : sample.getSignals()) {
                appSignals.forEach(appSignal -> appSignal.updateSignal(sample, signal));
            }
        }
    }

    /**
     * A checked exception other than IOException, used to tell apart how MEASUREMENT_ERROR events
     * with different causes are routed.
     */
    private static final class ProbeMeasurementException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        Common.clearMdxHelperCache();
        // VSS subfield: 16 bits, unsigned, with factors 1 and 4, which the decoding cases rely on.
        StandInHost.dspSubfields.put(HostFixture.PCM, Map.of("VSS", new Subfield(new Did(0xF40D, 2), "VSS", 0, 15,
                DataType.UNSIGNED, new NumericDidParameter("km/h", 1, 4, 0))));
    }

    private Signal sig(String id, int did) {
        // Builds a 16-bit GGDS signal on the PCM; its bit range 0 to 15 matches the VSS subfield.
        return new Signal(1, did, id, 0, 15, "GGDS", pcm, null, id, null);
    }

    private static Converter<?> bind(ApplicationSignal appSignal, Converter<?>... convs) {
        // Returns the converter setConverterAppSignals picks for the app signal from those given,
        // or null when none fits.
        return AppDataBufferProcessor.setConverterAppSignals(StandInHost.application, appSignal, List.of(convs));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts, so a condition that
        // never holds fails the case instead of hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void pumpsSessionEventsToListeners() throws Exception {
        // The simulated PCM answers 0xF40D with 0x01 0x90. On this stream path the app signal is
        // expected to hold 400.0, the two bytes read as one number without the subfield's factor
        // of 4.
        StandInHost.vehicle.module(HostFixture.PCM).did(0xF40D, 0x01, 0x90);
        Signal vss = sig("VSS", 0xF40D);
        Comms comms = new Comms();
        Session session = comms.createSession(List.of(vss), List.of(), null, 100, Map.of());
        App app = new App();
        // Binds the signal to the session's stream; the worker reads that same stream through
        // app.stream.
        app.processApplicationSignal(List.of(vss), new StreamVariable(session.getStream()));
        DataBufferReaderWorker worker = new DataBufferReaderWorker(app.stream);
        worker.addDataBufferReaderWorkerListener(app);
        session.startSession();
        worker.start();
        try {
            await(() -> app.appSignals.get(0).getAppVariable().getValue().equals(400.0));
            await(() -> app.writeOnly > 0);
            // A pause followed by a resume is expected to clear the comms data buffer exactly
            // once.
            worker.pause();
            worker.resume();
            assertEquals(1, app.cleared);
            // New bytes 0x00 0xC8 give 200.0, showing the worker keeps reading after the resume.
            StandInHost.vehicle.module(HostFixture.PCM).did(0xF40D, 0x00, 0xC8);
            await(() -> app.appSignals.get(0).getAppVariable().getValue().equals(200.0));
        } finally {
            // Stopped in finally so that a failed await does not leave the worker thread and the
            // session running.
            worker.stop();
            comms.closeSession();
        }
        // The first sleep lets any iteration in progress finish; the count must then stay the
        // same, showing the worker no longer calls updateWriteOnlyData.
        Thread.sleep(50);
        int writeOnly = app.writeOnly;
        Thread.sleep(50);
        assertEquals(writeOnly, app.writeOnly);
    }

    @Test
    void stopEndsAPausedReader() throws Exception {
        AtomicReference<Thread> reader = new AtomicReference<>();
        // A stream that never has data and records the thread that polls it.
        DataBufferReaderWorker worker = new DataBufferReaderWorker(new Stream(1) {
            @Override public synchronized int getAvailable() { reader.set(Thread.currentThread()); return 0; }
        });
        // Paused before start: the await shows the paused loop still polls getAvailable, and stop
        // must then end that thread within two seconds.
        worker.pause();
        worker.start();
        await(() -> reader.get() != null);
        worker.stop();
        reader.get().join(2000);
        assertFalse(reader.get().isAlive());
    }

    @Test
    void routesEventsByType() throws Exception {
        App app = new App();
        // An ERROR with IOException and a MEASUREMENT_ERROR with the probe exception both reach
        // processError, while the MEASUREMENT_ERROR with IOException reaches no handler.
        DaqEvent[] events = {new MeasurementSampleImpl(1), new VehicleCommsSample(2),
            new ErrorEvent(EventType.ERROR, 3, new IOException()), new NegativeResponseEvent(4, 0x7E0, 0x22, 0x31),
            new NoResponseEvent(5, 0x7E0), new RecordingEvent(6, true), new TriggerEvent(7, true),
            new RapidDataStopEvent(8, 0x7E0), new ErrorEvent(EventType.MEASUREMENT_ERROR, 9, new ProbeMeasurementException()),
            new ErrorEvent(EventType.MEASUREMENT_ERROR, 10, new IOException()), new RecordingEvent(11, false)};
        // Only the first 10 of the 11 entries are processed, so the last RecordingEvent never
        // arrives and a single recording call is expected.
        app.updateData(events, 10);
        assertEquals(List.of("measurement", "comms", "error java.io.IOException", "negative", "no response", "recording",
                "trigger", "rapid stop", "error " + ProbeMeasurementException.class.getName()), app.calls);
    }

    @Test
    void bindsSignalsToConverters() throws Exception {
        Signal vss = sig("VSS", 0xF40D);
        // gcw is a generic converter resolved from the VSS subfield; rpm is a comms converter for
        // another DID and must not be picked.
        Converter<?> gcw = GenericConverterProvider.getConverter(vss, StandInHost.application);
        Converter<?> rpm = new Comms().createConverter(sig("RPM", 0xF40C));
        ApplicationSignal bySubfield = new ApplicationSignal(vss);
        // Given rpm and gcw, gcw is chosen and stored on the app signal, and the units come from
        // the VSS subfield.
        assertSame(gcw, bind(bySubfield, rpm, gcw));
        assertSame(gcw, bySubfield.getConveter());
        assertEquals("km/h", bySubfield.getLiteralFormatUnits());

        Converter<?> comms = new Comms().createConverter(vss);
        ApplicationSignal bySignal = new ApplicationSignal(vss);
        // A comms converter made for the same signal is chosen instead, and its signal becomes the
        // app signal's comms signal.
        assertSame(comms, bind(bySignal, rpm, comms));
        assertSame(comms.getSignal(), bySignal.getMyCommsSignal());

        // ECT has no matching converter, so the result is null; the author log holds two entries,
        // and the later one records a high-severity data error.
        assertNull(bind(new ApplicationSignal(sig("ECT", 0xF405)), rpm, comms, gcw));
        assertEquals(2, StandInHost.authorLog.size());
        assertTrue(StandInHost.authorLog.get(1).contains("DATA_FATAL_ERROR/MDL2 severity HIGH"));
    }

    @Test
    void decodesTheBoundConverterValue() throws Exception {
        ApplicationSignal vss = new ApplicationSignal(sig("VSS", 0xF40D));
        // BaseAppServices binds a converter whose signal is a GenericSignal, and the sample below
        // is built on it.
        new BaseAppServices().setConverterForAppSignal(vss);
        GenericSignal signal = (GenericSignal) vss.getConveter().getSignal();
        // 0x0190 is 400, which with the subfield's 1 and 4 factors gives the expected 100.0;
        // likewise 0x00C8 = 200 gives 50.0.
        vss.updateSignal(new VehicleCommsSample(1).add(signal, ByteCollection.parse("0190")), signal);
        App app = new App();
        assertEquals(100.0, app.getConverterValue(vss));
        assertEquals(50.0, app.getDecodedValue((CommsConverter<?>) vss.getConveter(), ByteCollection.parse("00C8")));
        // Under fake.connection the converter value is expected to be 0.0, whatever was sampled.
        StandInHost.systemProperties.put("fake.connection", "true");
        assertEquals(0.0, app.getConverterValue(vss));
    }

    @Test
    void decodesThroughAGenericConverter() throws Exception {
        Converter<?> gcw = GenericConverterProvider.getConverter(sig("VSS", 0xF40D), StandInHost.application);
        // A generic converter decodes the same way without any sample: 0x00C8 = 200 gives 50.0.
        assertEquals(50.0, new App().getDecodedValue((CommsConverter<?>) gcw, ByteCollection.parse("00C8")));
    }
}
