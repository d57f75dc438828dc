package standin;

import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.model.Module;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Sets up the stand-in host as an application finds it: the invoker, the running application, a Ford with a PCM. */
public final class HostFixture {

    /**
     * Node address of the PCM, and the key tests use in StandInHost.mdxHelpers.
     */
    public static final int PCM = 0x7E0;
    public static final String VIN = "1FADP3F20FL000001";

    private HostFixture() {
    }

    /** Resets the host and returns the vehicle's PCM module. */
    public static Module setUp() {
        // The reset comes first; everything below fills the fresh host.
        StandInHost.reset();
        CommandHelper.initialize(new StandInCommandInvoker());
        StandInHost.application = new Application("G1000001", "G1000002", "G1000003", "Test application");
        StandInHost.vehicleData = new VehicleData(new Vehicle(new Vin(VIN, "Test vehicle")),
                VehicleManufacturer.FORD, VehicleProgram.UNKNOWN);
        // Gives the simulated vehicle the same VIN as the vehicle data.
        StandInHost.vehicle.vin = VIN;
        StandInHost.systemProperties.put("stream.buffer.size", "1000");
        return addModule(PCM, "PCM", "GGDS");
    }

    /** Adds a module to the application's module list and to the simulated vehicle. */
    public static Module addModule(int nodeAddress, String acronym, String spec) {
        // The ids are built from the decimal node address: 0x7E0 = 2016 gives "G2016" and "U2016".
        Module module = new Module("G" + nodeAddress, acronym, acronym, "U" + nodeAddress, nodeAddress, spec, true);
        module.setAcronym(acronym);
        StandInHost.modules.add(module);
        StandInHost.vehicle.module(nodeAddress);
        return module;
    }

    /** What the stand-in screens and popups print while the action runs. */
    public static String shownOnScreen(Runnable action) {
        // System.out is swapped for a buffer and put back in finally, even when the action throws.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        // Uses the platform default charset, as the PrintStream above does.
        return shown.toString();
    }
}
