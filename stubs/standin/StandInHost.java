// Stand-in for the host platform's state: what the real host, its back-end servers and the vehicle would hold.
package standin;

import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;
import com.melbevan.otx.services.user.ViewUserData;
import com.melbevan.otx.services.user.config.UserPreferences;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.ModuleGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The one place that holds the stand-in host's state. The example and the tests fill it; the stand-in commands,
 * services, screens and the simulated vehicle read and write it. Nothing in it is fixed.
 */
public final class StandInHost {

    /** The current vehicle as the host's vehicle service knows it (VIN, manufacturer, program). */
    public static VehicleData vehicleData;
    /** The modules of the current vehicle, as the host hands them to the running application. */
    public static final List<Module> modules = new ArrayList<>();
    /** The vehicle's module groups. */
    public static final List<ModuleGroup> moduleGroups = new ArrayList<>();
    /** The vehicle's systems. */
    public static final List<com.melbevan.otx.services.vehicle.model.System> systems = new ArrayList<>();
    /** The signals the host reads from each module's data (MDX/MDL), by node address; none = data not readable. */
    public static final Map<Integer, List<com.melbevan.otx.services.vehicle.model.Signal>> moduleSignals =
            new HashMap<>();
    /** The diagnostic commands of each module, by node address. */
    public static final Map<Integer, List<com.melbevan.otx.services.vehicle.model.Command>> moduleCommands =
            new HashMap<>();
    /** The host's services by class, as ServiceManagerFactory hands them out (made on first request). */
    public static final Map<Class<?>, Object> services = new HashMap<>();
    /** The vehicle files the vehicle service holds, by VIN: each file and where its content is stored. */
    public static final Map<String, Map<com.melbevan.otx.services.vehicle.file.VehicleFile, java.nio.file.Path>>
            vehicleFiles = new LinkedHashMap<>();

    /** The running application (the baton owner). */
    public static Application application;
    /** The logged-in user. */
    public static ViewUserData user;
    /** Host system properties by name. */
    public static final Map<String, String> systemProperties = new HashMap<>();
    public static UserSettings userSettings;
    public static UserPreferences userPreferences;
    /** Whether the host works on line with the back end or off line. */
    public static com.melbevan.otx.services.system.ConnectivityMode connectivityMode =
            com.melbevan.otx.services.system.ConnectivityMode.ONLINE;
    /** Translations by key; a key with no text comes back as the key. */
    public static final Map<String, String> translations = new HashMap<>();
    /** Hook-up screen XML by hook-up id. */
    public static final Map<String, String> hookupScreens = new HashMap<>();

    /** Answers queued for popups (the button pressed), taken in order. */
    public static final Deque<Integer> popupAnswers = new ArrayDeque<>();
    /** Answers queued for screens (the user action written back), taken in order. */
    public static final Deque<String> screenAnswers = new ArrayDeque<>();
    /** Screens the running application opened, in order; each is closed once answered or by CloseScreen. */
    public static final List<com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen> screens =
            java.util.Collections.synchronizedList(new ArrayList<>());
    /** Author-log lines written through AuthorLogUtil, in order. */
    public static final List<String> authorLog = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The host's module toolbox: the vehicle's networks and the module addresses on each. */
    public static final List<com.melbevan.fdt.hmi.host.moduletoolbox.ToolboxDataSet> toolboxData = new ArrayList<>();

    /** What the back-end stand-ins were sent (error reports, stored events, token requests), in order. */
    public static final List<Object> sent = new ArrayList<>();
    /** Makes the VW ECU-token service refuse. */
    public static boolean refuseEcuToken;
    /** Makes the key-from-seed security service refuse. */
    public static boolean refuseKeyFromSeed;
    /** The data-neutral (DSP) service's subfield definitions: node address -> signal id -> subfield. */
    public static final Map<Integer, Map<String, com.melbevan.dsp.domain.vehicle.module.did.Subfield>> dspSubfields =
            new HashMap<>();

    /** The MDX data of each module by node address (GetMdxHelper); a node without one has no MDX. */
    public static final Map<Integer, com.melbevan.otx.services.mdx.MdxHelper> mdxHelpers = new HashMap<>();
    /** The MDX data of the VCMM measurement module (GetVcmmMdxHelper). */
    public static com.melbevan.otx.services.mdx.MdxHelper vcmmMdxHelper;
    /** The user's unit system: imperial (mph, °F...) when true, metric when false (UnitService). */
    public static boolean imperialUserUnits;

    /** The vehicle behind the device. */
    public static final SimulatedVehicle vehicle = new SimulatedVehicle();
    /** The OSGi framework the host runs in (its system bundle), once started; null before. */
    public static volatile org.osgi.framework.Bundle framework;

    /** Push-notification listeners registered per type. */
    public static final Map<PushNotificationType, Map<UUID, PushNotificationListener<?>>> listeners =
            new HashMap<>();

    private StandInHost() {
    }

    public static String translate(String key) {
        return translations.getOrDefault(key, key);
    }

    public static UUID register(PushNotificationType type, PushNotificationListener<?> listener) {
        UUID id = UUID.randomUUID();
        listeners.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(id, listener);
        return id;
    }

    /** Pushes a notification to every listener registered for its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void push(PushNotificationType type, Object notification) {
        for (PushNotificationListener listener : new ArrayList<>(
                listeners.getOrDefault(type, new HashMap<>()).values())) {
            listener.notify(notification);
        }
    }

    /** The next queued popup answer, or the default button when none is queued. */
    public static int nextPopupAnswer(int defaultButton) {
        Integer answer = popupAnswers.poll();
        if (answer == null) {
            java.lang.System.out.println("[stand-in popup] no answer queued: default button " + defaultButton);
            return defaultButton;
        }
        java.lang.System.out.println("[stand-in popup] answered " + answer);
        return answer;
    }

    /** The next queued screen answer, or the default action when none is queued. */
    public static String nextScreenAnswer(String defaultAction) {
        String answer = screenAnswers.poll();
        if (answer == null) {
            java.lang.System.out.println("[stand-in screen] no answer queued: default " + defaultAction);
            return defaultAction;
        }
        java.lang.System.out.println("[stand-in screen] answered " + answer);
        return answer;
    }

    /** Empties the state, for a new run. */
    public static void reset() {
        vehicleData = null;
        modules.clear();
        moduleGroups.clear();
        systems.clear();
        moduleSignals.clear();
        moduleCommands.clear();
        services.clear();
        vehicleFiles.clear();
        application = null;
        user = null;
        systemProperties.clear();
        userSettings = null;
        userPreferences = null;
        connectivityMode = com.melbevan.otx.services.system.ConnectivityMode.ONLINE;
        translations.clear();
        hookupScreens.clear();
        popupAnswers.clear();
        screenAnswers.clear();
        screens.clear();
        authorLog.clear();
        toolboxData.clear();
        sent.clear();
        refuseEcuToken = false;
        refuseKeyFromSeed = false;
        dspSubfields.clear();
        mdxHelpers.clear();
        vcmmMdxHelper = null;
        imperialUserUnits = false;
        vehicle.reset();
        framework = null;
        listeners.clear();
    }
}
