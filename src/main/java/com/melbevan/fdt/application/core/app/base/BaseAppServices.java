/*
 * Coordinates an application's diagnostic communications with vehicle modules. It builds and runs
 * a measurement session for rapid-rate packets and single-rate signals, enters and leaves IO
 * control on individual modules, runs tester present, retries security access, checks DTCs and
 * sends error reports. The usual order is: fill the selections and node-address sets, call
 * createCommsSession (which first tears down any old session), call startCommsSession, and end
 * with stopCommsSession, which resets diagnostic sessions and clears cached controllers. Shared
 * state includes the node-address sets, the per-address controller caches and the session, which
 * is guarded by sessionLock. The last failure code is kept in nrcOrError.
 */
package com.melbevan.fdt.application.core.app.base;

import com.bosch.vcmm.measurement.JMmApiInterface;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;
import com.melbevan.etis.jaxb.beans.JAXBSerialisable;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.ListDataResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.NegativeResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.fdrs.core.perf.Operation;
import com.melbevan.fdrs.core.perf.OperationManager;
import com.melbevan.fdt.application.core.Signal.ApplicationSignal;
import com.melbevan.fdt.application.core.dtc.DTCCheck;
import com.melbevan.fdt.application.core.dtc.NRCHandler;
import com.melbevan.fdt.application.core.dtc.NRCodeOrError;
import com.melbevan.fdt.application.core.iocontrol.SuperDidController;
import com.melbevan.fdt.application.core.iocontrol.SuperModuleController;
import com.melbevan.fdt.application.core.iocontrol.SuperSignal;
import com.melbevan.fdt.application.core.tools.framework.ModulesAndSystems;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.application.core.utils.DSPDomainComms;
import com.melbevan.fdt.application.core.utils.KeyState;
import com.melbevan.fdt.application.core.utils.OTAEventPopup;
import com.melbevan.fdt.application.core.utils.SecurityAccessErrorPopup;
import com.melbevan.fdt.application.core.utils.SimplePopupRunnable;
import com.melbevan.fdt.comms.Comms;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.measurement.MeasurementHelper;
import com.melbevan.fdt.comms.services.FunctionalModuleServices;
import com.melbevan.fdt.comms.services.TesterPresentService;
import com.melbevan.fdt.comms.types.SecurityLevel;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.application.Installation;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.remotediag.RemoteDiagManager;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.fdt.hmi.core.vehicle.GetCurrentVehicle;
import com.melbevan.fdt.hmi.core.vehicle.HmiVehicleInformation;
import com.melbevan.fdt.hmi.core.widgets.PropertyManager;
import com.melbevan.fdt.runtime.dataAcquisition.core.Session;
import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.Converter;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.command.invoker.RequestOriginator;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.deviceconnection.command.GetMeasurementConnection;
import com.melbevan.otx.services.deviceconnection.notifications.UnrecognisedCommsResponseNotification;
import com.melbevan.otx.services.manager.ServiceManagerFactory;
import com.melbevan.otx.services.manager.exception.ServiceManagerNotFoundException;
import com.melbevan.otx.services.manager.exception.ServiceNotAvailableException;
import com.melbevan.otx.services.notifier.NotifierException;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;
import com.melbevan.otx.services.notifier.command.RegisterPushNotificationListener;
import com.melbevan.otx.services.session.SessionException;
import com.melbevan.otx.services.session.command.StoreEvent;
import com.melbevan.otx.services.session.feedback.model.event.EventBuilder;
import com.melbevan.otx.services.session.feedback.model_.fdrs.Event;
import com.melbevan.otx.services.session.feedback.model_.idsfeedback.idstools.IDSTools;
import com.melbevan.otx.services.soap.client.command.ReportError;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.system.command.RequestVersionNumber;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.ViewUserData;
import com.melbevan.otx.services.user.command.GetUser;
import com.melbevan.otx.services.user.command.GetUserSettings;
import com.melbevan.otx.services.user.config.UserSettings;
import com.melbevan.otx.services.vehicle.model.Group;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.ModuleGroup;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Section;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.otx.services.vehicle.model.mdx.TransmissionModeSupported;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;
import com.melbevan.service.vehicle.topology.did.DidResponse;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAppServices {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAppServices.class);
    ////////////////////////////////////////////////////////
    //         Private and Protected Variables            //
    ////////////////////////////////////////////////////////
    private ModulesAndSystems modulesAndSystems;
    /**
     * Modules whose data goes into session comms. getModuleBasedOnAddr and getTransmissionMode
     * search only this list, so every rapid-rate node address must match one of these modules
     * before a session is created.
     */
    protected ArrayList<Module> selectedModules = new ArrayList<>();

    /**
     * Reaches the modules of each selected system through its sections. It is used only when
     * getAllSelectedModules builds its combined list.
     */
    private ArrayList<Group> selectedSystemGroups = new ArrayList<>();
    /**
     * These lists are passed straight to createSession as the packet and signal content of the
     * measurement session. clearRapidRateData replaces them with new empty lists rather than
     * emptying the old ones.
     */
    private List<Packet> rapidRatePackets = new ArrayList<>();
    private List<Signal> singleRateSignals = new ArrayList<>();
    /**
     * Node addresses sampled at rapid rate. This set decides which modules enter the extended
     * session, whether tester present starts and whether the medium or fast transmission mode is
     * chosen.
     */
    private Set<Integer> rapidRateNodeAdds = new HashSet<>();
    private Set<Integer> preRapidRateNodeAdds = new HashSet<>(); // Set up before rapid rate, so can deal with
                                                                 // any set diagnostic session updates during rapid rate
    private Set<Integer> singleRateNodeAdds = new HashSet<>();
    /**
     * Cache of one ModuleController per node address, filled lazily by getModuleController. It is
     * a concurrent map, so null controllers are never put into it. clearModuleControllerList
     * closes each entry's service factory and empties the map.
     */
    protected Map<Integer, ModuleController> moduleControllerMap = new ConcurrentHashMap<>();
    /**
     * Null while no session exists. Every create, start and stop of the session runs inside a
     * synchronized block on sessionLock.
     */
    protected Session session = null;
    /**
     * IO-control wrappers keyed by node address, built by getSuperModuleController. moduleCleanup
     * removes single-rate entries, and only clearSuperModuleControllerMap removes the rest.
     */
    protected HashMap<Integer, SuperModuleController> moduleMapIOControl = new HashMap<>();
    private ListWrapper<Converter<?>> convertersListWrapper = new ListWrapper<>();
    private Application application;
    private HmiComplexToolApplication complexToolApplication;
    private List<ModuleGroup> selectedModuleGroups;
    /**
     * Guards against starting tester present twice. There is one flag per controller address, not
     * one per module: the first flag is for address 2015 and the second for address 1792.
     */
    protected boolean testerPresentStarted = false;
    protected boolean testerPresentStarted29Bit = false;
    protected Comms commsService = null;
    /**
     * Monitor for the session field. Java monitors are reentrant, so createCommsSession can call
     * stopCommsSession while already holding it, and a retry inside startCommsSession can call
     * createCommsSession without deadlocking.
     */
    protected final Object sessionLock = new Object();
    /**
     * When true, createSession uses the overload with the extra true argument. It is set by
     * createCommsSessionSpecifyPacket, and no method here sets it back to false.
     */
    private boolean enableDidPortions = false;
    /**
     * When true, getModuleController only returns controllers already in the cache and never
     * creates new ones.
     */
    private boolean useDSPServiceCall = false;
    private DSPDomainComms dsp;

    /**
     * Application procUids for which getErrorLog leaves out the MDX data line.
     */
    private final static List<String> APPS_EXCLUDE = Arrays.asList("G1886073", "G1886074");
    /**
     * The last negative response code or error recorded by IO control or by a failed controller
     * creation. enterIOControl resets it at the start of each attempt.
     */
    private NRCodeOrError nrcOrError;
    private boolean otaNegResponse = false;
    /**
     * Set once the listener is registered, so later calls to checkUnrecognizedResponse return
     * without registering again.
     */
    private UUID unrecognizedResponseListenerId = null;
    private boolean unrecognisedResponseNotified = false;

    ////////////////////////////////////////////////////////
    //                     Getters                        //
    ////////////////////////////////////////////////////////

    /**
     * Returns the parent application. If a complex tool application is accessible then it will read the parent application
     * from the complex tool.
     *
     * @return The application instance.
     */
    public Application getApplication(){
        // Looks the application up only while none is cached. After one successful read, later
        // calls return the cached value even if the complex tool changes. On failure the error is
        // logged and null (or the earlier value) is returned.
        if (complexToolApplication != null && application == null) {
            try {
                application = complexToolApplication.getApplication();
            } catch (com.melbevan.otx.api.complextool.exceptions.ComplexToolException e) {
                LOG.error("No Application found!", e);
            }
        }
        return application;
    }

    public HmiComplexToolApplication getComplexToolApplication(){
        return this.complexToolApplication;
    }
    public boolean checkComplexToolApplication(){
        // Returns true only when a complex tool is set and its getApplication call does not throw.
        // The returned application itself is not kept.
        boolean applicationFound = false;
        if (getComplexToolApplication() == null) {
            LOG.error("No application found, stop rapid rate and exit");
            return applicationFound;
        } else {
            try {
                getComplexToolApplication().getApplication();
                LOG.trace("Application exists, continue rapid rate");
                applicationFound = true;
                return applicationFound;
            } catch (ComplexToolException e) {
                LOG.error("No application found, stop rapid rate and exit", e);
                return applicationFound;
            }
        }
    }

    public boolean isOtaNegResponse() {
        return otaNegResponse;
    }

    public void setOtaNegResponse(boolean otaNegResponse) {
        this.otaNegResponse = otaNegResponse;
    }


    public void setConverterForAppSignal(ApplicationSignal appSig){
        try {
            // If the comms service cannot build a converter, the error is logged and the signal
            // keeps its old converter.
            appSig.setConverter(getCommsService().createConverter(appSig.getDiagnosticSignal()));
        } catch (FdtCommsException e) {
            LOG.error("setConverterForAppSignal failed", e);
        }
    }

    public Session getSession() {
        return session;
    }

    public ListWrapper<Converter<?>> getConvertersListWrapper() {
        return convertersListWrapper;
    }

    public ArrayList<Group> getSelectedSystemGroups() {
        return selectedSystemGroups;
    }

    public List<ModuleGroup> getSelectedModuleGroups() {
        return selectedModuleGroups;
    }

    public List<Packet> getRapidRatePackets() {
        return rapidRatePackets;
    }

    //This returns modules that needed to be put in to session comms
    public ArrayList<Module> getSelectedModules() {
        return selectedModules;
    }

    public ArrayList<Module> getAllSelectedModules(){
        // Returns a new list: the directly selected modules first, then every module in every
        // section of every selected system group. Modules that appear in both places are not
        // deduplicated.
        ArrayList<Module> allModules = new ArrayList<>();
        allModules.addAll(selectedModules);
        for(Group sg : selectedSystemGroups){
            for(Section s : sg.getSections()){
                allModules.addAll(s.getModules());
            }
        }


        return allModules;
    }

    public Set<Integer> getSingleRateNodeAdds() {
        return singleRateNodeAdds;
    }

    public SuperModuleController getSuperModuleController(int nodeAdd){
        // Returns the cached wrapper for the address, or builds one around the cached or newly
        // created ModuleController. The wrapper is marked single-rate when the address is in
        // singleRateNodeAdds. If the controller cannot be obtained, the failure is stored in
        // nrcOrError and null is returned, so callers must check for null.
        SuperModuleController superModuleController = null;
        if(moduleMapIOControl.containsKey(nodeAdd)){
            superModuleController = moduleMapIOControl.get(nodeAdd);
        }
        else{
            try {
                boolean isSingleRate = getSingleRateNodeAdds().contains(nodeAdd);
                superModuleController = new SuperModuleController(nodeAdd, getModuleController(nodeAdd), isSingleRate);
                moduleMapIOControl.put(nodeAdd, superModuleController);
            } catch (FdtCommsException e) {
                LOG.info("Couldnt obtain ModuleController( {} ) due to {}", nodeAdd, e );
                nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
                return superModuleController;
            }
        }

        return superModuleController;

    }

    public ModulesAndSystems getModulesAndSystems() {
        // Built lazily from the complex tool's application. Without a complex tool, or when the
        // lookup throws, null is returned and the next call tries again.
        if(modulesAndSystems == null){
            if(complexToolApplication != null) {
                try {
                    modulesAndSystems = new ModulesAndSystems(complexToolApplication.getApplication());
                }
                catch (ComplexToolException e) {
                    LOG.error("Invalid parameter : null application", e);
                }
            }
        }
        return modulesAndSystems;
    }

    public Map<Integer, ModuleController> getModuleControllerMap(){
        return moduleControllerMap;
    }

    public Set<Integer> getPreRapidRateNodeAdds() {
        return preRapidRateNodeAdds;
    }

    public void setPreRapidRateNodeAdds(Set<Integer> rateNodeAdds) {
        // Copies into the existing set instead of replacing it. Any reference already obtained
        // from getPreRapidRateNodeAdds therefore sees the new addresses.
        preRapidRateNodeAdds.clear();
        for(Integer nodeAdd : rateNodeAdds){
            preRapidRateNodeAdds.add(nodeAdd);
        }
    }

    public Set<Integer> getRapidRateNodeAdds() {
        return rapidRateNodeAdds;
    }

    public List<Signal> getSingleRateSignals() {
        return singleRateSignals;
    }

    public Module getModuleBasedOnAddr(int nodeAdd){
        // Linear search over selectedModules only; it returns the first match or null. Modules
        // inside selected system groups are not searched.
        for(Module module : selectedModules){
            if(nodeAdd == module.getNodeAddress()){
                return module;
            }
        }
        return null;
    }

    public void clearSuperModuleControllerMap(){
        moduleMapIOControl.clear();
    }

    public void moduleCleanup(SuperModuleController ecu, SuperDidController didController, Signal signal){
        // Cleanup runs bottom-up: remove the signal from its DID, remove the DID once it has no
        // signals, and leave the diagnostic session once the module has no DIDs.
        didController.getSignalMap().remove(signal.getSignalId());
        if(didController.getSignalMap().isEmpty()){
            // DIDs are keyed by the signal name parsed as a decimal integer. For example, a name
            // of "61744" removes key 61744, and a name that is not a number throws
            // NumberFormatException.
            ecu.getDidMap().remove(Integer.valueOf(signal.getName()));
        }
        if(ecu.getDidMap().isEmpty()){
            ecu.exitDiagnosticSession();
            if(ecu.isSingleRate()){
                moduleMapIOControl.remove(Integer.valueOf(signal.getNodeAddress()));
            }
            // Tester present is stopped only when no IO-control modules remain in the map and no
            // rapid-rate nodes are set. Non-single-rate modules stay in the map, which keeps it
            // running for them.
            if(moduleMapIOControl.size() == 0 && getRapidRateNodeAdds().size() == 0){
                try {
                    stopTesterPresent();
                } catch (FdtCommsException e) {
                    LOG.info("stopTesterPresent failed", e);
                }
            }
        }
    }

    public boolean exitIOControl(Signal signal, boolean retainSignal){
        // When retainSignal is true, control is not handed back to the ECU, but the signal is
        // still removed from the maps. The result is that of the final exitDiagnosticSession call.
        // Looking up the wrapper may create one if none existed, and an unknown module or DID
        // returns false.
        boolean bRet = false;
        SuperModuleController ecu = getSuperModuleController(signal.getNodeAddress());
        if(ecu != null){
            SuperDidController didController = ecu.getDidController(signal);
            if(didController != null){
                SuperSignal superSignal = didController.getSignalMap().get(signal.getSignalId());

                boolean bExitAdjustment = false;
                //exit adjustment
                if(retainSignal == false) {
                    if (didController.returnControlToECU(superSignal)) {
                        bExitAdjustment = true;
                    }
                }
                else{
                    bExitAdjustment = true;
                }

                // moduleCleanup may already have left the session when the module had no DIDs
                // left. The call below then runs a second time and supplies the return value.
                if(bExitAdjustment){
                    moduleCleanup(ecu, didController, superSignal.getSignal());
                }

                //Exit extended diagnostic session
                bRet = ecu.exitDiagnosticSession();
            }
        }
        return bRet;
    }


    public boolean enterIOControl(SuperSignal nextSignal){

        // Runs the IO-control steps in order, and each step runs only if the one before it
        // succeeded: clear the DID's signals, enter the diagnostic session, start tester present,
        // confirm the tester-present flag, get security access, then make the short-term
        // adjustment. Any failure leaves nrcOrError set for the caller.
        boolean bRet = false;
        nrcOrError = null;
        Signal signal = nextSignal.getSignal();

        SuperModuleController ecu = getSuperModuleController(signal.getNodeAddress());
        if(ecu == null){
            checkIfIOControlFailed(bRet, null);
            return bRet;
        }

        SuperDidController didController = ecu.getDidController(signal);
        if (didController == null){
            checkIfIOControlFailed(bRet, ecu);
            return bRet;
        }


        // The new signal is added even when clearing fails, so the DID map holds it on the failure
        // path too.
        bRet = didController.clearDidSignals();

        didController.addSignal(nextSignal);

        if (bRet){

            bRet = ecu.enterDiagnosticSession();
            if (bRet) {
                try {
                    startTesterPresent();
                } catch (FdtCommsException e) {
                    LOG.info("enterIOControl failed", e);
                    nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
                }
                // Success is read from the flag rather than from the call, because an exception
                // from startTesterPresent is caught above and would otherwise go unnoticed.
                bRet = isTesterPresent();
                if(bRet) {
                    bRet = ecu.sendSecurityAccess();
                    if(bRet) {
                        bRet = (didController.shortTermAdjustment(nextSignal));
                        if (!bRet) {
                           // A failed adjustment may call enterIOControl again after the user
                           // chooses retry. Each retry starts the whole sequence over and clears
                           // nrcOrError again.
                           bRet = handle2FServiceFailure(nextSignal);
                        }
                        updateSignalControlState(bRet, nextSignal, didController);
                    }
                }

            }
        }

        checkIfIOControlFailed(bRet, ecu);
        return bRet;
    }

    private boolean handle2FServiceFailure(SuperSignal nextSignal) {
        // For the two application IDs matched by isEvapOrLpftApp, a popup is shown. If the user
        // declines, every tool is stopped and false is returned without author logs. If the user
        // accepts and the recursive retry succeeds, true is returned. Every other path ends by
        // writing author logs with the last 9 comms-log lines.
        Exception exc = new Exception("FAILED shortTermAdjustment - ModifyPID");
        LOG.error("Start Comms - Service 2F Returned Negative Response",exc);
        if(isEvapOrLpftApp()) {
            if (!showPopupFor2FService()) {
                this.getComplexToolApplication().stopAll();
                return false;
            } else if (enterIOControl(nextSignal)) {
                return true;
            }
        }

        generateAuthorLogsForServiceFailure(exc, 9, ApplicationStateSubtype.SERVICE_2F_ERROR);
        return false;
    }

    private void updateSignalControlState(boolean bRet, SuperSignal nextSignal, SuperDidController didController){
        // Only success marks the signal as control-enabled. On failure, the DID controller's own
        // code replaces nrcOrError.
        if (bRet){
            nextSignal.setControlEnabled(true);
        }
        else{
            nrcOrError = didController.getNrcOrError();
        }
    }

    private void checkIfIOControlFailed(boolean bRet, SuperModuleController ecu){
        // The module's code is used only when no earlier step has already set nrcOrError, so the
        // first recorded failure wins. A null ecu leaves the field as it is.
        if(bRet == false){
            LOG.trace("will Exit IO Control");
            if(nrcOrError == null){
                if(ecu != null){
                    nrcOrError = ecu.getNrcOrError();
                }
            }
        }
    }

    /**
     * Checks for DTC on selected module
     *
     * @return true, if CMP DTCs are found; false, if none found
     */
    public boolean checkForDTCs() throws FdtCommsException {
        // Only the first selected module is checked. An empty list, or a null first entry, gives
        // false as if no DTCs were found.
        ArrayList<Module> modules = getSelectedModules();
        if(!modules.isEmpty()){
        Module module = modules.get(0);
        if (module != null) {
            int nodeAddress = module.getNodeAddress();
            ModuleController moduleController = getModuleController(nodeAddress);
            if (DTCCheck.checkCmpDtcs(moduleController)) {
                LOG.info("Could not run the application since CMP DTCs are found!!!");
                return true;
            } else {
                LOG.info("No CMP DTCs are found; continuing with application execution!");
                return false;
            }
        }
        }
        return false;
    }

    /**
     * pause the comms session
     */
    public void pauseCommsSession() {
        // Stops the session but keeps the object, so startCommsSession can start it again.
        // stopCommsSession is the method that also deallocates it.
        synchronized (sessionLock) {
            if (session != null) {
                LOG.trace("Stopping session... ");
                try {
                    session.stopSession();
                } catch (IOException e) {
                    LOG.error("pauseCommsSession failed", e);
                }
            }
        }
    }

    /**
     * Plug in comms service
     *
     * @param commsService the comms service
     */
    public void setCommsService(Comms commsService) {
        this.commsService = commsService;
    }

    ////////////////////////////////////////////////////////
    //             Methods used for testing               //
    ////////////////////////////////////////////////////////

    public void setConvertersListWrapper(ListWrapper<Converter<?>> convertersListWrapper) {
        this.convertersListWrapper = convertersListWrapper;
    }

    public void setSelectedModules(ArrayList<Module> modules) {
        this.selectedModules = modules;
    }

    public void setSelectedSystemGroups(ArrayList<Group> selectedSystems) {
        // Clearing the comms service makes the next getCommsService call fetch it from the service
        // manager again.
        setCommsService(null);
        this.selectedSystemGroups = selectedSystems;
    }

    public void setSelectedModuleGroups(List<ModuleGroup> selectedModuleGroups) {
        this.selectedModuleGroups = selectedModuleGroups;
    }

    public void setSingleRateSignals(List<Signal> singleRateSignals) {
        this.singleRateSignals = singleRateSignals;
    }


    public void setComplexToolApplication(HmiComplexToolApplication complexToolApplication) {
        this.complexToolApplication = complexToolApplication;
    }

    public void setRapidRateNodeAdds(Set<Integer> rapidRateNodeAdds) {
        this.rapidRateNodeAdds = rapidRateNodeAdds;
    }

    /**
     * Sets the default diagnostic session on the modules used before rapid rate
     * and stops tester present if any of them were set.
     */
    public void setDefaultSession(){
        // getPreRapidRateNodeAdds returns the live field, so in remote diagnostics the clear below
        // empties the field itself. The addAll is then a set adding to itself and changes nothing.
        // With the set emptied, no modules return to default and the later size check skips
        // stopping tester present.
        Set<Integer> rateNodeAdds = getPreRapidRateNodeAdds();
        if (RemoteDiagManager.isRemoteDiag()){
            rateNodeAdds.clear();
        }
        else{
            rateNodeAdds.addAll(getPreRapidRateNodeAdds());
        }
        try {
            exitDiagnosticSession(rateNodeAdds);
        } catch (FdtCommsException e) {
            LOG.error("setDefaultSession failed", e);
        }
        try {
            // Tester present is stopped only if some module had been put into the extended session
            // before rapid rate. Failures in either step are logged rather than thrown.
            if(getPreRapidRateNodeAdds().size() > 0){
                stopTesterPresent();
            }
        } catch (FdtCommsException e) {
            LOG.error("stopTesterPresent failed", e);
        }
    }
    /**
     * Set diagnostic session for a set of modules
     * <p>The extended diagnostic session is set on each ECU before the session is started</p>
     */
    public void setDiagnosticSession(Set<Integer> rateNodeAdds) throws FdtCommsException {
        // Addresses with no controller are skipped. The first exception from a controller stops
        // the loop and reaches the caller, so later modules are left unchanged.
        for (Integer nodeAdd : rateNodeAdds) {
            LOG.trace("enterExtendedDiagnosticSession on node {}", Formatters.hex4uc(nodeAdd));
            ModuleController moduleController = getModuleController(nodeAdd);
            if (moduleController != null) {
                moduleController.enterDiagnosticSession(SessionName.EXTENDED, false);
            }
        }
    }

    public void enterExtendedDiagSession() throws FdtCommsException {
        // Tester present starts only if at least one rapid-rate node exists. An empty set means no
        // session change and no tester present.
        setDiagnosticSession(getRapidRateNodeAdds());
        if (getRapidRateNodeAdds().size() > 0) {
            startTesterPresent();
        }
    }

    /**
     * Exit diagnostic session for a set of modules
     * <p>The default diagnostic session is set on each ECU</p>
     */
    protected void exitDiagnosticSession(Set<Integer> rateNodeAdds) throws FdtCommsException {
        // Mirror of setDiagnosticSession that selects DEFAULT instead of EXTENDED. The first
        // exception stops the loop and leaves later modules in their current session.
        for (Integer nodeAdd : rateNodeAdds) {
            LOG.info("exitExtendedDiagnosticSession on node {}", Formatters.hex4uc(nodeAdd));
            ModuleController moduleController = getModuleController(nodeAdd);
            if (moduleController != null) {
                moduleController.enterDiagnosticSession(SessionName.DEFAULT, false);
            }
        }
    }

    /* Version of exitDiagnosticSession for single rate
     */
    public void exitDiagnosticSessionSingleRate(Set<Integer> rateNodeAdds) throws FdtCommsException {
        // Same body as exitDiagnosticSession, but public so single-rate callers outside the class
        // hierarchy can use it.
        for (Integer nodeAdd : rateNodeAdds) {
            LOG.info("exitExtendedDiagnosticSession on node {}", Formatters.hex4uc(nodeAdd));
            ModuleController moduleController = getModuleController(nodeAdd);
            if (moduleController != null) {
                moduleController.enterDiagnosticSession(SessionName.DEFAULT, false);
            }
        }
    }


    ////////////////////////////////////////////////////////
    //               Start Comms Session                  //
    ////////////////////////////////////////////////////////

    /**
     * Start all modules communications session
     */
    public boolean startCommsSession() {
        // Returns true when no session exists, since there is nothing to start. It returns false
        // on any caught failure unless the security retry brings the session up.
        boolean sessionStarted = true;
        synchronized (sessionLock) {
            try {
                if (session != null) {
                    LOG.info("Starting session.");
                    session.startSession();
                }
            }catch (DiagnosticServerException e) {
                LOG.error("Start Comms - Service 2A Returned Negative Response",e);
                sessionStarted =false;

                // The first two characters of the exception message are taken as the negative
                // response code. For example, a message starting "51..." gives "51".
                String nrcCode = e.getMessage().substring(0,2);
                // Code "51" goes through the retry path, which may rebuild the session and call
                // this method again while sessionLock is already held. Any other code shows the 2A
                // popup and writes author logs from the last 15 comms-log lines.
                if(nrcCode.equalsIgnoreCase("51")){
                    sessionStarted = startCommsSessionRetry();  // re-requested security if necessary; true if the retry started it.
                } else {
                    Common.show2ANrcPopup(this.getApplication(), e.getMessage());
                    generateAuthorLogsForServiceFailure(e, 15, ApplicationStateSubtype.SERVICE_2A_ERROR);
                }
            } catch (IOException | VciDeviceException e) {
                LOG.error("startCommsSession failed", e);
                sessionStarted =false;
            }
        }
        return sessionStarted;
    }

    private boolean startCommsSessionRetry(){

        // Only the two application IDs matched by isPBOrMMApp get a retry. If the user declines
        // the popup, every tool is stopped. If the user accepts, the session is rebuilt and
        // started again, which can repeat for as long as the user keeps choosing retry.
        if(isPBOrMMApp()){
            if(!showPopupForSecurityError()){
                this.getComplexToolApplication().stopAll();
            }else{
                try {
                    createCommsSession();
                    return startCommsSession();
                } catch (FdtCommsException e) {
                    LOG.error("FdtCommsException", e);
                }
            }
        }
        return false;
    }

    private void generateAuthorLogsForServiceFailure(Exception exc, int noOfLines, ApplicationStateSubtype type){
        // Attaches the tail of the comms log, an error snapshot and a HIGH-severity application
        // error of the given subtype to the current application.
        String commsLog = extractCommsLogForServiceFailure(noOfLines);
        AuthorLogUtil.createAuthorLogInfo(getApplication(),commsLog);
        AuthorLogUtil.createAuthorErrorLogSnapshot(getApplication(),exc.getMessage(), new ComplexToolException());
        AuthorLogUtil.storeApplicationError(getApplication(), new ComplexToolException(exc.getMessage()), ApplicationState.APP_ERROR,
                Severity.HIGH, type);
    }

    private String extractCommsLogForServiceFailure(int noOfLines) {
        // Reads fdrs-comms.log backwards one byte at a time, turning each byte into one char. The
        // collected text is reversed at the end so it reads forward. A missing file, or a
        // zero-length file (which makes seek go to -1), is caught as an IOException and gives an
        // empty string.
        File file = new File(Installation.getFDRSDirectory().toString(), "fdrs-comms.log");
        StringBuilder builder = new StringBuilder();
        try (
                RandomAccessFile fileHandler = new RandomAccessFile(file, "r");
        ) {
            // fileLength is the index of the last byte, and reading starts one byte before it, so
            // the file's final byte is never included.
            long fileLength = file.length() - 1;
            fileHandler.seek(fileLength);
            int readLines = noOfLines;
            for (long pointer = fileLength - 1; pointer >= 0; pointer--) {
                fileHandler.seek(pointer);
                char c = (char) fileHandler.read();
                // Each newline counts down from noOfLines, and the loop stops at the one that
                // reaches zero. With noOfLines 9, the result holds 8 newlines, that is, the last 9
                // lines before the skipped final byte.
                if (c == '\n' && --readLines == 0) {
                    break;
                }
                builder.append(c);
            }
            builder.reverse();
        } catch (IOException e) {
            LOG.error("failed to load comms log", e);
        }
        return builder.toString();
    }

    public void saveLastException(Exception e) {
        // Does nothing when no complex tool application is set.
        HmiComplexToolApplication hmiComplexToolApplication = getComplexToolApplication();
        if (hmiComplexToolApplication != null) {
            hmiComplexToolApplication.saveLastException(e);
        }
    }

    ////////////////////////////////////////////////////////
    //               Stop Comms Session                   //
    ////////////////////////////////////////////////////////
    /**
     * Stops all the comms session stuff. Any comms prevents
     * the instruments from being ready to close and return
     * to the IPC. So this method ensures all comms session
     * related stuff is shut down.
     */
    public void stopCommsSession() {
        synchronized (sessionLock) {
            try {
                // A stop is requested only for a live session that is not already stopping. The
                // wait loop below then yields until isStopping turns false.
                if (session != null && session.isLive() && !session.isStopping()){
                    LOG.trace("Stopping session...");
                    session.stopSession();
                }
                // stop session is non blocking so wait for it to complete.
                while (session != null && session.isStopping()) {
                    Thread.yield();
                }
            } catch (IOException e) {
                LOG.error("stopCommsSession failed", e);
            }
        }
        // Runs outside sessionLock, after the session has stopped, so modules used before rapid
        // rate go back to the default session and tester present is stopped.
        setDefaultSession();


        try{
            if(getApplication() != null){
                // A one-second pause is added only for the application with this procUid. An
                // interrupt during the pause is logged and shutdown continues.
                if (getApplication().getProcUid().equals("G1823197")){
                        Thread.sleep(1000);
                }
            }
        }catch (InterruptedException exception){
            LOG.error("Thread Interrupted", exception);
        }


        // Channels are disconnected while the session still exists, because
        // disconnectPreconnectedChannels reads the session's configuration.
        if (session != null) {
            disconnectPreconnectedChannels();
        }

        if (session != null)
            session.deallocate();
        // set the session to null so it:
        // 1) doesnt' try to access it again
        // 2) allows the session deallocate
        session = null;

        // Clearing the controllers closes their service factories and clears the tester-present
        // and functional services. Dropping the cached measurement signals then makes the next
        // session start with none.
        clearModuleControllerList();
        MeasurementHelper.clearMeasurementSignalsInSession();

        getCommsService().closeSession();
    }

    private void disconnectPreconnectedChannels() {
        // Only channels marked as preconnected are disconnected. A failure on one channel is
        // logged and the loop moves on to the next. After a successful disconnect the handle is
        // set to null so it is not used again.
        if (session==null || session.getConfiguration()==null) return;

        LOG.info("disconnect the connected channels");
        List<MeasurementSignal> measurementSignals = MeasurementHelper.getMeasurementSignalsInSession();
        // The loop holds the list's own monitor so the list cannot change under other code that
        // locks it the same way.
        synchronized (measurementSignals) {
            for (MeasurementSignal measurementSignal :measurementSignals) {
                final ChannelConfiguration ch = measurementSignal.getChannelConfig();
                if (ch.isPreconnected()) {
                    try {
                        GetMeasurementConnection getCmdConnection = new GetMeasurementConnection(true);
                        JMmApiInterface jmmInterface = CommandUtil.invokeCommand(getCmdConnection);
                        jmmInterface.JMMDisconnectChannel(ch.getChannelHandle());
                        ch.setChannelHandle(null);
                        LOG.info("Channel {} is disconnected", ch.getChannelID());
                    } catch (Exception e) {
                        LOG.error("Failed to disconnect the channel {} - "+ e, ch.getChannelID());
                    }
                }
            }
            LOG.info("measurement signals length:{}", measurementSignals.size());
        }

    }

    ////////////////////////////////////////////////////////
    //             Create Comms and Session               //
    ////////////////////////////////////////////////////////

    private void checkAndStartTesterPresentAndSetUpChannel() throws FdtCommsException{

        // call tester present if rapid rate.
        // A possible optimization would be to check if we were already in
        // extended session, and only start tester present if we should be in it
        // but then need to ensure that we return to extended if was before and
        // NOT to default.
        if (getRapidRateNodeAdds().size() > 0 && !RemoteDiagManager.isRemoteDiag()) {
            // Remote diagnostics skips both tester present and single-rate channel setup. Each
            // single-rate address needs a non-null controller here.
            startTesterPresent();
        }
        if(getSingleRateNodeAdds().size() > 0 && !RemoteDiagManager.isRemoteDiag()) {
            for (Integer nodeAdd : getSingleRateNodeAdds()) {
                getModuleController(nodeAdd).setUpChannel();
            }
        }
    }

    // Full start of comms
    public void createCommsSession() throws FdtCommsException {
        // Any existing session is torn down first, then the rapid-rate modules enter the extended
        // session unless remote diagnostics is active. Tester present and single-rate channels are
        // set up, security is sent when checkIfNewGGDS is true, and finally the session is built.
        synchronized (sessionLock) {
            stopCommsSession();
            if(!RemoteDiagManager.isRemoteDiag()) {
                setDiagnosticSession(getRapidRateNodeAdds());
            }

            // These are timing operations whose timeout comes from the dl.operation.timeout
            // property, with -1 when it is not set. The second is nested under the first by name.
            // succeed is reached only when every step before it completes without throwing.
            Operation operation = OperationManager.getOperation(BaseAppServices.class.getName(), "Create Comms Session",
                    null, PropertyManager.getIntProperty("dl.operation.timeout",-1));
            operation.start();

            Operation commsStartOp = OperationManager.getOperation(BaseAppServices.class.getName(), "Vehicle comms Start",
                    "Create Comms Session", PropertyManager.getIntProperty("dl.operation.timeout",-1));
            commsStartOp.start();
            //Start tester present

            checkAndStartTesterPresentAndSetUpChannel();
            // When the check is true, security level 3 is requested on addresses 2016 and 2017,
            // but only if they are rapid-rate nodes.
            if (checkIfNewGGDS()){
                if(getRapidRateNodeAdds().contains(2016)) {
                    sendSecurity(2016);
                }
                if(getRapidRateNodeAdds().contains(2017)) {
                    sendSecurity(2017);
                }
            }
            // The session is built last, after session, tester present and security steps, so it
            // is created on modules that are already prepared.
            createSessionRapidRate();
            commsStartOp.succeed();

            operation.succeed();
        }
    }
    // For where only want create set up session, no tester present or setting diagnostic session.
    public void createSessionOnly() throws FdtCommsException {
        synchronized (sessionLock) {
            // Builds the session without stopping an old one, changing diagnostic sessions or
            // starting tester present.
            createSessionRapidRate();
        }
    }

    private void createSessionRapidRate() throws FdtCommsException {

        // The rapid-rate set is copied at creation time so setDefaultSession knows which modules
        // to return to default even if the rapid set changes later.
        setPreRapidRateNodeAdds(getRapidRateNodeAdds());

        HashMap<Module, TransmissionModeSupported> rateMap;

        // more than one rapid rate module uses the medium rate, a single one the fast rate
        if(getRapidRateNodeAdds().size() > 1){
            rateMap = getTransmissionMode("sendAtMediumRate",(byte) 0x02,"16.2","sendAtMediumRate");
        }
        else{
            // Zero rapid-rate nodes also lands here, giving an empty map with fast rate. Both
            // branches pass the same string as mode and as description.
            rateMap = getTransmissionMode("sendAtFastRate",(byte) 0x03,"8.1", "sendAtFastRate");
        }

        try {
            createSession(rateMap);
        } catch (FdtCommsException e) {
            LOG.error("FDT Comms Exception", e);

            // Only an exception whose message names SecurityAccessDeniedException gets a retry. If
            // the retry does not succeed, the original exception is rethrown.
            if (e.getMessage()!=null && e.getMessage().contains("SecurityAccessDeniedException")
                    && createSessionRetry(rateMap)){
                return;
            }
            throw e;
        }
    }

    private boolean createSessionRetry(Map<Module, TransmissionModeSupported> rateMap){
        // Applies only to the two application IDs matched by isPBOrMMApp, with a single popup and
        // a single retry. A declined popup stops every tool, and a second failure is logged and
        // reported as false.
        if(isPBOrMMApp()){
                if(!showPopupForSecurityError()){
                    this.getComplexToolApplication().stopAll();
                }
                else{
                    try {
                        createSession(rateMap);
                        return true;
                    } catch (FdtCommsException e) {
                        LOG.error("FdtCommsException", e);
                    }
                }
        }
        return false;
    }

    public void createSession(Map<Module, TransmissionModeSupported> rateMap) throws FdtCommsException {
        synchronized (sessionLock) {
            // Both calls use a 5-second time value and the buffer size from system properties. The
            // DID-portion variant differs only by the extra true argument.
            if(!enableDidPortions) {
                session = getCommsService().createSession(getSingleRateSignals(),
                        getRapidRatePackets(),
                        new Time(5, TimeUnit.SECONDS),
                        getSteamBufferSizeFromIniFile(),
                        rateMap);
            }
            //enableDidPortion=true, it will call the alternate create session
            else{
                session = getCommsService().createSession(getSingleRateSignals(),
                        getRapidRatePackets(),
                        new Time(5, TimeUnit.SECONDS),
                        getSteamBufferSizeFromIniFile(),
                        rateMap,true);
            }
        }
    }

  // Full start of comms using the DID portion variant of createSession
  public void createCommsSessionSpecifyPacket() throws FdtCommsException {
      // enable didPortion
      enableDidPortions =true;
      // Sets the flag before the full start so createSession takes the DID-portion branch. The
      // flag stays set for later sessions built by this object.
      this.createCommsSession();
  }


  private HashMap<Module, TransmissionModeSupported> getTransmissionMode(String mode, byte id, String rate, String modeDESC){
    // Builds one map entry per rapid-rate address. Each key is a new Module copied from the
    // matching selected module but carrying the address from the set. An address with no selected
    // module makes getModuleBasedOnAddr return null and the copy throws.
    HashMap<Module, TransmissionModeSupported>rateMap = new HashMap<>();

      Set<Integer> rateNodeAdds = getRapidRateNodeAdds();
      for (Integer nodeAdd: rateNodeAdds){
          Module selectedModule = getModuleBasedOnAddr(nodeAdd);
          Module newModule = new Module(selectedModule.getMoidref(), selectedModule.getTitle(), selectedModule.getTitleref(), selectedModule.getUid(), nodeAdd,
                  selectedModule.getSpec(),
                  selectedModule.isOnCdl());
          rateMap.put(newModule, new TransmissionModeSupported(mode, id,rate,modeDESC));
      }
      return rateMap;
  }

    public int getSteamBufferSizeFromIniFile(){
        // Only an all-digit value is parsed, so "4096" gives 4096 while "-1", "4k" or an empty
        // value give 0. A digit string beyond the int range makes parseInt throw
        // NumberFormatException.
        int streamBufferSize = 0;
        String iniVal = SystemProperties.getProperty(SystemPropertyType.STREAM_BUFFER_SIZE);
        if(iniVal.matches("[0-9]+")){
            streamBufferSize = Integer.parseInt(iniVal);
        }
        return streamBufferSize;
    }



    ////////////////////////////////////////////////////////
    //                      Misc                          //
    ////////////////////////////////////////////////////////
    public void clearRapidRateData() {
        // Replaces every collection with a new instance instead of clearing it, so references
        // handed out earlier keep their old contents.
        this.rapidRatePackets = new ArrayList<>();
        this.singleRateSignals = new ArrayList<>();
        this.rapidRateNodeAdds = new HashSet<>();
        this.preRapidRateNodeAdds = new HashSet<>();
        this.singleRateNodeAdds = new HashSet<>();
        this.convertersListWrapper = new ListWrapper<>();
    }

    public Comms getCommsService(){
        // Looked up lazily from the service manager. If lookup fails, the error is logged and null
        // is returned, and the next call tries again.
        if(commsService == null){
            try {
                commsService = ServiceManagerFactory.getInstance().getServiceManager().getService(Comms.class);
            }
            catch (ServiceNotAvailableException|ServiceManagerNotFoundException e){
                LOG.error("getCommsService failed", e);
            }
        }
        return commsService;
    }

    public ModuleController getModuleController(int nodeAdd) throws FdtCommsException {
        // Returns the cached controller or asks the comms service for a new one. In data-neutral
        // mode nothing is created, so an uncached address gives null.
        ModuleController moduleController = moduleControllerMap.get(nodeAdd);
        if (moduleController == null && !useDSPServiceCall) {
            moduleController = getCommsService().createModuleController(nodeAdd);
            // A null controller is not cached, both because ConcurrentHashMap rejects null values
            // and so the next call can try again.
            if (moduleController != null) {
                moduleControllerMap.put(nodeAdd, moduleController);
            }
        }

        return moduleController;
    }


    /**
     * Closes the service factories of all module controllers and clears them.
     */
    public void clearModuleControllerList(){
        // Any exception while closing is logged and swallowed. If a close throws, the map is not
        // cleared and the static service registries are left as they are.
        try {
            LOG.debug("Clearing module controller list");
            Collection<ModuleController> moduleControllers = moduleControllerMap.values();
            for(ModuleController moduleController : moduleControllers){
                LOG.debug("Closing service factory");
                moduleController.closeServiceFactory();
            }
            moduleControllerMap.clear();
            TesterPresentService.clear(); // This will not happen if the application crashes (which should not happen)
            FunctionalModuleServices.clear();
        }catch(Exception e){
            LOG.error(e.getMessage(), e);
        }
    }


    /**
     * Starts tester present on all available modules
     * Should be called with the FDT extended session
     *
     */
    public void startTesterPresent() throws FdtCommsException {
        // Tester present always runs through the controller at address 2015, with a 4-second time
        // value. The flag makes repeat calls do nothing until stopTesterPresent resets it.
        ModuleController moduleController = getModuleController(2015);
        if (moduleController != null && !testerPresentStarted) {
            LOG.trace("startTesterPresent");
            moduleController.startTesterPresent(new Time(4, TimeUnit.SECONDS), true);
            testerPresentStarted = true;
        }
    }

    public void startTesterPresent29Bit() throws FdtCommsException {
        // Same as startTesterPresent but through the controller at address 1792, with its own
        // flag, so both can run at once.
        ModuleController moduleController = getModuleController(1792);
        if (moduleController != null && !testerPresentStarted29Bit) {
            LOG.trace("startTesterPresent");
            moduleController.startTesterPresent(new Time(4, TimeUnit.SECONDS), true);
            testerPresentStarted29Bit = true;
        }
    }

    /**
     * Stops the tester present on all modules
     */
    public void stopTesterPresent() throws FdtCommsException {
        // Does nothing unless this object started tester present. If the stop call throws, the
        // flag stays true.
        ModuleController moduleController = getModuleController(2015);
        if (moduleController != null && testerPresentStarted) {
            LOG.trace("stopTesterPresent");
            moduleController.stopTesterPresent();
            testerPresentStarted = false;
        }
    }

    public void stopTesterPresent29Bit() throws FdtCommsException {
        ModuleController moduleController = getModuleController(1792);
        if (moduleController != null && testerPresentStarted29Bit) {
            LOG.trace("stopTesterPresent");
            moduleController.stopTesterPresent();
            testerPresentStarted29Bit = false;
        }
    }

    /**
     * Reports only the flag for address 2015. The 29-bit flag is not included.
     */
    public boolean isTesterPresent(){
        return testerPresentStarted;
    }
    public void addSingleRateSignals(Signal tempSignal) {
        singleRateSignals.add(tempSignal);
    }

    /**
     * Compares the VIN of the current vehicle with the VIN read over Mode 9.
     * @return true if both VINs are equal
     */
    public boolean compareVIN() {
        // Reads info type 0xF802 from the comms service, takes the first sub-field of the first
        // DID of the first response, and decodes its bytes as US-ASCII.
        boolean bRet = false;
        Vin vinBeans = GetCurrentVehicle.getCurrentVehicle().getVehicle().getVin();
        LOG.info("Beans VIN:"+ vinBeans.getVin());
        String vinMode9 = null;

        Comms commsService = getCommsService();
        try {
            ListDataResponse listDataResponse = commsService.requestInfoType(0xF802).get(0);
            DidValue didValue = (DidValue) listDataResponse.getData().get(0);

            Did did = (Did) didValue.getSubFieldContainerObject();
            SubField subField = did.getSubField().get(0);

            ByteCollection value = didValue.getSubFieldValue(subField).getEncodedValue();
            // Each byte becomes one ASCII character. For example, bytes 0x31 0x46 0x41 give "1FA".
            vinMode9 = new String(value.toArray(), "US-ASCII");
            LOG.info("Mode9 VIN: "+ vinMode9);
            commsService.removeOBDServiceFactory();
        } catch (FdtCommsException | DataDecodingException | UnsupportedEncodingException e) {
            LOG.error("Failed Mode 9 read", e);
        }
        // If the read failed, vinMode9 is still null and equals returns false. The OBD service
        // factory is removed only on the success path.
        if(vinBeans.getVin().equals(vinMode9))
            bRet = true;
        return bRet;
    }

    public boolean checkForDTCsPCM() throws FdtCommsException {
        // Checks CMP DTCs on the controller at node address 2016. True means DTCs were found and
        // the application should not run.
        ModuleController moduleController = getModuleController(2016);

        if (DTCCheck.checkCmpDtcs(moduleController)) {
            LOG.info("Could not run the application since PCM CMP DTCs are found!!!");
            return true;
        } else {
            LOG.info("No PCM CMP DTCs are found; continuing with application execution!");
        return false;
        }
    }

    public boolean checkForStarterDTCsPCM() throws FdtCommsException {
        // Same pattern as checkForDTCsPCM, but uses DTCCheck.checkStarterDtcs on address 2016.
        ModuleController moduleController = getModuleController(2016);

        if (DTCCheck.checkStarterDtcs(moduleController)) {
            LOG.info("Could not run the application since Crank Exceeded!!!");
            return true;
        } else {
            LOG.info("No PCM CMP DTCs are found; continuing with application execution!");
        return false;
        }
    }


    /**
     * Stores the data as an IDSTools event
     * @param data the elements to store
     */
    public void storeResultData(List<JAXBElement<? extends JAXBSerialisable>> data) {
        // Wraps every element in one IDSTools container and stores it as a single event tagged
        // with the application's procUid. A session failure is logged, not thrown.
        try {
            IDSTools idsTools = new IDSTools();
            for (JAXBElement<? extends JAXBSerialisable> element : data) {
                idsTools.getContents().add(element);
            }
            Event event = new EventBuilder().setContent(idsTools).
                    setApplicationId(getApplication().getProcUid()).
                    createEvent();

            CommandUtil.invokeCommand(new StoreEvent(event));

        } catch (SessionException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public boolean readRPMvalue(boolean check){
        // Reads DID 0xF40C from address 2016. Any comms failure returns false, and when the
        // failure is a negative response carrying one of the OTA codes the otaNegResponse flag is
        // also set.
        ModuleController moduleController = null;
        try {
            moduleController = getModuleController(2016);
        } catch (FdtCommsException e) {
            LOG.info("Error creating moduleController");
            return false;
        }
        List<KeyedDataResponse> responses = null;
        try {
            responses = moduleController.readDidByIdentifier(Integer.decode("0xF40C"));
        } catch (FdtCommsException e) {
            LOG.info("Engine off");

            if(e instanceof  NegativeResponsesException){
                if (checkOTANegativeResponse(((NegativeResponsesException) e).getNegativeResponses())){
                    otaNegResponse = true;
                }
            }
            return false;
        }

        if(!responses.isEmpty()){

            for(KeyedDataResponse response : responses){
                try {
                    if (response != null && response.getDataKeys() != null) {
                        for(Did dataKey : (Set<Did>) response.getDataKeys()){
                            if(dataKey!=null){
                                DidValue value = (DidValue) response.getData(dataKey);
                                // The first two bytes are read as a big-endian signed short and
                                // then made absolute. For example, bytes 0x0B 0xB8 give 3000 and
                                // 0xFF 0x38 give 200.
                                ByteBuffer wrapped = ByteBuffer.wrap(value.getEncodedValue().toArray());
                                short num = wrapped.getShort();
                                int absNum = Math.abs(num);
                                // Only the first non-null key decides the result. With check true,
                                // the method returns whether the value is non-zero; with check
                                // false, whether it is zero. No keys, or missing data, give false.
                                if(check){
                                    if(absNum > 0){
                                        return true;
                                    }
                                    else{
                                        return false;
                                    }
                                }
                                else if (!(check)){
                                    if (absNum == 0){
                                        return true;
                                    }
                                    else{
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } catch (NoSuchDataException e){
                    return false;
                }

            }
        }
        return false;
    }

    public boolean checkOTANegativeResponse(List<NegativeResponse> negativeResponses){
        // Stops at the first response whose code checkIfOTANRC accepts. An empty list gives false.
        for (NegativeResponse negativeResponse: negativeResponses){
            LOG.info("NegativeResponse code: "+negativeResponse.getEquivalentException().getCode());
            if (checkIfOTANRC(negativeResponse.getEquivalentException().getCode())){
                return true;
            }
        }
        return false;
    }

    public boolean checkIfOTANRC(int nrc){
        boolean bRet = false;
        // Only the codes 0xF0, 0xF1 and 0xF2 are considered. For these, the result is whatever the
        // OTA popup returns, and any other code gives false without a popup.
        if ((nrc == 0xF0) || (nrc == 0xF1) || (nrc == 0xF2)){
            LOG.info("OTA Negative Response happen.");
            if (OTAEventPopup.showOTAEventInfoPopup(nrc)){
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Method to send Error Reports
     * @param procUid
     * @param e
     */

    public void configErrorReport(String appName, String procUid, Exception e, String member){
        // Sends a report with names supplied by the caller, so it works without a complex tool
        // application.
        reportErrorToFDSP(appName, procUid, e, member);
    }


    public void sendErrorReport(Exception exception, String member) throws ComplexToolException {
        // Takes the title and procUid from the complex tool application. It throws if no
        // application can be read, and a null complex tool fails before any report is sent.
        String appName = complexToolApplication.getApplication().getTitle();
        String procUid = complexToolApplication.getApplication().getProcUid();
        reportErrorToFDSP(appName, procUid, exception, member);
    }

    private void reportErrorToFDSP(String appName, String procUid, Exception exception, String member) {
        // Gathers the regional settings, tool API version, current VIN, user ID and error log,
        // then sends the report without waiting for it to finish. If the user service fails, the
        // error is logged and no report is sent.
        try {
            CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();

            UserSettings userSettings = commandInvoker.invoke(new GetUserSettings());
            CountryCode countryCode = userSettings.getRegionalSettings().getCountry();
            LanguageCode languageCode = userSettings.getRegionalSettings().getLanguage();

            String fssToolApiVersion = commandInvoker.invoke(new RequestVersionNumber());
            String vin = GetCurrentVehicle.getCurrentVehicle().getVehicle().getVin().getVin();

            String userName = getUser();
            String errorLog = getErrorLog(exception, member, procUid);

            Command reportErrorCmd = new ReportError(userName, null, countryCode, languageCode,
                    fssToolApiVersion, errorLog, appName, procUid, vin);

            // The originator only logs errors, so a failed send never reaches this class's
            // callers.
            commandInvoker.invokeAsync(reportErrorCmd,
                    new ErrorReportRequestOriginator());

        } catch (UserServiceException e) {
            LOG.error("Unable to send error report", e);
        }
    }

    private String getUser() {
        // Returns the user's ID, or an empty string if the user service fails, so a report can
        // still be built.
        try {
            CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();
            GetUser getUserCommand = new GetUser();
            ViewUserData userData = commandInvoker.invoke(getUserCommand);
            return userData.getId();
        } catch (UserServiceException e) {
            return "";
        }
    }

    private String getErrorLog(Exception exception, String member, String procUid){
        // With a non-null member, the log starts with the MDX data line (unless procUid is in
        // APPS_EXCLUDE), followed by the member, and always ends with the full stack trace. A null
        // member gives only the stack trace.
        StringBuilder errorBuilder = new StringBuilder();
        if (member != null) {
            if(!APPS_EXCLUDE.contains(procUid)) {
                errorBuilder.append(findPCMMdxAndProgramData(procUid)).append("\n");
            }
            errorBuilder.append(member).append("\n");
        }
        errorBuilder.append(ExceptionUtils.getFullStackTrace(exception));
        return errorBuilder.toString();

    }

    /**
     * Static, so pending async reports keep no reference to the service object that sent them.
     */
    private static class ErrorReportRequestOriginator implements RequestOriginator<Void> {
        @Override
        public void onCommandExecutionSuccess(Void value) {
        }

        public void onCommandExecutionError(Exception exception) {
            LOG.error("Unable to send report from Base App Services", exception);
        }
    }

    /**
     * Check if application using data neutral support
     */

    public boolean useDataNeutralSupport() {
        // The same flag also stops getModuleController from creating new controllers.
        return useDSPServiceCall;
    }

    /**
     * Set if application using data neutral support
     * @param useDNCall true implies app is using Data neutral support false implies MDX solution
     */
    public void useDataNeutralSupport(boolean useDNCall) {
        useDSPServiceCall = useDNCall;
    }

    public boolean useDataNeutralKeyState(){
        // A new KeyState is built for each call and bound to the current complex tool before it
        // checks.
        KeyState keyState = new KeyState();
        keyState.setComplexToolApplication(getComplexToolApplication());
        return keyState.keyStateCheck();
    }

    /**
     * Method to setup DSP
     * Default case used with null in default network
     */

    public void setupDSP() throws VehicleCommsException {
        // Each call replaces the held connection object. setupDSP must run before the send
        // methods, which use the field directly.
        dsp = new DSPDomainComms();
        dsp.connect();
    }

    /**** Method to setup DSP
     * * Passing specific Network specification if needed
     *
     */

    public void setupDSP(VehicleNetwork vehicleNetwork) throws VehicleCommsException {
        dsp = new DSPDomainComms();
        dsp.connect(vehicleNetwork);
    }

    public List<VehicleMessage> sendDSPDomainCommsRequest(List<VehicleMessage> messages, int nodeAddress, boolean doesExpectResponse, int timeout) throws VehicleCommsException {
        // Both send methods call the same request and differ only in the last argument, false here
        // and true in the filter-pend variant.
        return dsp.sendDSPRequest(messages, nodeAddress, doesExpectResponse, timeout, false);
    }

    public List<VehicleMessage> sendDSPDomainCommsFilterPend(List<VehicleMessage> messages, int nodeAddress, boolean doesExpectResponse, int timeout) throws VehicleCommsException {
        return dsp.sendDSPRequest(messages, nodeAddress, doesExpectResponse, timeout, true);
    }

    /**
     * method to disconnect from DSP
     * @throws VehicleCommsException
     */

    public void disconnectDSP() throws VehicleCommsException {
        // Does nothing if setupDSP was never called. The field is not cleared afterwards.
        if (dsp != null) {
            dsp.disconnect();
        }
    }
    // Reads the PCM (or BECM) MDX reference from the vehicle topology, falling back to the app manifest
    public String findPCMMdxAndProgramData(String procUid) {
        // Walks the current topology and stops at the first matching node. If the topology read
        // fails or no node matches, the application manifest is used instead.
        String mdxData = "";

        try {
            for (NodeResponse nodeResponse : GetCurrentVehicle.getCurrentVehicle().getVehicle().getTopology().getCurrentDidList()) {
                // For procUid G2444949 the node with address 402391163 is used and "-BECMA" is
                // appended. Every other procUid uses address 2016 with "-PCM". Nodes without an
                // MDX reference are skipped.
                if (procUid.equalsIgnoreCase("G2444949") && nodeResponse.getNode().getAddress() == 402391163 && nodeResponse.getNode().getMdxRef() != null) {
                    mdxData = nodeResponse.getNode().getMdxRef() + "-BECMA" + " \n" + HmiVehicleInformation.getSelectedVehicle().getDescription();
                    break;
                } else if (!procUid.equalsIgnoreCase("G2444949") && nodeResponse.getNode().getAddress() == 2016 && nodeResponse.getNode().getMdxRef() != null){
                    mdxData = nodeResponse.getNode().getMdxRef() + "-PCM" + " \n" + HmiVehicleInformation.getSelectedVehicle().getDescription();
                    break;
                }
            }
        } catch (TopologyDataException e1) {
            LOG.error("failed to read topology, try reading from AppManiest");
            mdxData = findPCMMdxAndProgramDataAppMan(procUid);
        }
        // Also catches the case where the exception fallback itself returned an empty string, in
        // which case the manifest is read a second time.
        if(mdxData.equals("")){
            mdxData = findPCMMdxAndProgramDataAppMan(procUid);
        }
        return mdxData;
    }

    // Reads the PCM (or BECM) MDX reference from the stored application manifest
    public String findPCMMdxAndProgramDataAppMan(String procUid){
        // Reads the stored base manifest for the current vehicle and language. An IOException (for
        // example, a missing file) is logged and gives an empty string.
        String mdxData = "";
        ObjectMapper mapper = new ObjectMapper();
        String baseAPPManifest = "G1906396"; //UID of the base App Manifest

        UserSettings userSettings = CommandHelper.getCommandInvoker().invoke(new GetUserSettings());
        CountryCode countryCode = userSettings.getRegionalSettings().getCountry();
        LanguageCode languageCode = userSettings.getRegionalSettings().getLanguage();
        String language = languageCode.getLanguageCode();
        String country = countryCode.getTwoCharacterCode();
        Vehicle vehicle = GetCurrentVehicle.getCurrentVehicle().getVehicle();
        Vin vin = vehicle.getVin();
        String installationDirectory = System.getProperty("installation.directory",System.getProperty("user.dir"));

        // The installation directory is joined to "data" with no separator added, so the property
        // value has to end in one. An example result is
        // <dir>data/application_manifest/G1906396/<VIN>_<lang>_<country>.json.
        StringBuilder appManJsonBuilder = new StringBuilder(installationDirectory).append("data")
                .append(File.separator).append("application_manifest").append(File.separator)
                .append(baseAPPManifest).append(File.separator)
                .append(vin.getVin()).append("_")
                .append(language).append("_")
                .append(country).append(".json");

        try(InputStream inJson = Files.newInputStream(Paths.get(appManJsonBuilder.toString()))){
            JsonNode rootNode = mapper.readTree(inJson);
            JsonNode nodeToMdxMapping = rootNode.path("nodeToMdxMappings");

            if (procUid.equalsIgnoreCase("G2444949")){
                // Takes the second element of nodeToMdxMappings, finds the value under the address
                // key and strips its quotes. The suffixes here use "+", while the topology path
                // uses "-".
                mdxData = nodeToMdxMapping.get(1).findValue("402391163").toString().replaceAll("\"", "") + "+BECMA" + " \n" + HmiVehicleInformation.getSelectedVehicle().getDescription();
            }

            else{
                mdxData = nodeToMdxMapping.get(1).findValue("2016").toString().replaceAll("\"", "") + "+PCM" + " \n" + HmiVehicleInformation.getSelectedVehicle().getDescription();
            }
            inJson.close();

        } catch (IOException e) {
            LOG.error("Fail read appMan file");
        }
        return mdxData;
    }

    /**
     * When security.rr.first is set, checks whether the PCM reports "04" for DID F163
     * @return true if the PCM reports "04"; false otherwise
     */

    public boolean checkIfNewGGDS(){
        // Unless the security.rr.first property is "true", the topology is never read and false is
        // returned.
        boolean bypass = Boolean.parseBoolean(System.getProperty("security.rr.first", "false"));
        if (bypass) {

            Vehicle vehicle = GetCurrentVehicle.getCurrentVehicle().getVehicle();

            try {
                for (NodeResponse nodeResponse : vehicle.getTopology().getCurrentDidList()) {
                    // Integer.toHexString gives lowercase digits, so address 2016 becomes "0x7e0".
                    // That is why equalsIgnoreCase is used.
                    String current_addr = "0x" + Integer.toHexString(nodeResponse.getNode().getAddress());
                    if (current_addr.equalsIgnoreCase("0x7E0")){
                        for(DidResponse didResponse : nodeResponse.getDidResponses()){
                           if(didResponse.getDid().getIdentifier().equals("F163") && didResponse.getResponse() != null){
                             // The first node with this address decides the result. Without an
                             // F163 response that node gives false. A topology failure is logged
                             // and also gives false.
                             return didResponse.getResponse().getResponseAsString().equals("04");
                           }
                        }
                        return false;
                    }
                }
            } catch (TopologyDataException ex) {
                LOG.error("failed to read topology");
            }
        }
        return false;
    }

    /**
     * Method to get security on any rapidrate nodes.
     * @param nodeAddress
     */

    private void sendSecurity(int nodeAddress){

        try {

            // Requests security level 3 on the address. A failure for the application IDs matched
            // by isPBOrMMApp or isRCApp shows a popup: declining stops every tool, and accepting
            // repeats the request recursively for as long as the user keeps retrying. For other
            // applications the failure is only logged.
            ModuleController moduleController = getModuleController(nodeAddress);
            moduleController.requestSecurityAccess((SecurityLevel.LEVEL_3));

        } catch (FdtCommsException e) {
            LOG.error("Security Request failed for module", e);

            if(isPBOrMMApp() || isRCApp()){
                if(!showPopupFor27Service()){
                    this.getComplexToolApplication().stopAll();
                }
                else{
                       sendSecurity(nodeAddress);
                }
            }

        }
    }

    private boolean showPopupFor27Service(){
        // Each popup returns the user's choice, and true is read as "retry" by the callers. The
        // three popups differ only in their translated heading and body text.
        String heading = Translator.getMessage("iocontrolfailure.securityAccessDenied");
        String[] lines = {
                Translator.getMessage("neg.response.security")
        };
        return SecurityAccessErrorPopup.showSecurityAccessErrorPopup(heading, lines);
    }

    private boolean showPopupForSecurityError(){
        String heading = Translator.getMessage("iocontrolfailure.securityAccessDenied");
        String[] lines = {
                Translator.getMessage("current.tool.stopped")};
        return SecurityAccessErrorPopup.showSecurityAccessErrorPopup(heading,lines);
    }

    private boolean showPopupFor2FService(){
        String heading = Translator.getMessage("iocontrolfailure.generalReject");
        String[] lines = {
                Translator.getMessage("iocontrolfailure.retry")};
        return SecurityAccessErrorPopup.showSecurityAccessErrorPopup(heading,lines);
    }

    private boolean isPBOrMMApp(){
        // If the application lookup throws, the ID stays empty and none of the app checks match.
        String applicationID = "";

        try {
            applicationID = getComplexToolApplication().getApplication().getProcUid();
        } catch (ComplexToolException e) {
            LOG.error("Application Not Found", e);
        }

        if(applicationID.equalsIgnoreCase("G1823199") || applicationID.equalsIgnoreCase("G1913058")){
            return true;
        }

        return false;
    }

    private boolean isEvapOrLpftApp(){
        String applicationID = "";

        try {
            applicationID = getComplexToolApplication().getApplication().getProcUid();
        } catch (ComplexToolException e) {
            LOG.error("Application Not Found", e);
        }

        if(applicationID.equalsIgnoreCase("G2123875") || applicationID.equalsIgnoreCase("G1828988")){
            return true;
        }

        return false;
    }

    private boolean isRCApp(){
        String applicationID = "";

        try {
            applicationID = getComplexToolApplication().getApplication().getProcUid();
        } catch (ComplexToolException e) {
            LOG.error("Application Not Found", e);
        }

        return applicationID.equalsIgnoreCase("G1823200");
    }

    /**
     * Holds whatever the most recent IO-control attempt or controller lookup recorded. It may be
     * null after a success.
     */
    public NRCodeOrError getNrcOrError() {
        return nrcOrError;
    }

    public void setNrcOrError(NRCodeOrError nrcOrError) {
        this.nrcOrError = nrcOrError;
    }

    public void checkUnrecognizedResponse() {
        // The listener only ever sets the flag to true. Resetting it is left to callers through
        // setUnrecognisedResponseNotified. If registration fails, a warning is logged and the ID
        // stays null, so the next call tries again.
        if (unrecognizedResponseListenerId != null) {
            return;
        }
        CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();
        try {
            unrecognizedResponseListenerId = commandInvoker.invoke(new RegisterPushNotificationListener(
                    PushNotificationType.UNRECOGNIZED_COMMS_RESPONSE,
                    new PushNotificationListener<UnrecognisedCommsResponseNotification>() {
                        @Override
                        public void notify(UnrecognisedCommsResponseNotification notification) {
                            LOG.info("Received Unrecognized Comms Response notification.");
                            // The flag is checked first so repeat notifications do not rewrite the
                            // value.
                            if (!isUnrecognisedResponseNotified()) {
                                setUnrecognisedResponseNotified(true);
                            }
                        }
                    }));
        } catch (NotifierException e) {
            LOG.warn("Unable to notify Unrecognized Response", e);
        }
    }

    public boolean showUnrecognizedPopup(){
        // Shows three translated message lines with exit and retry choices, and returns the
        // popup's boolean result unchanged.
        boolean bRet = false;

        String heading = Translator.getMessage("tools.datalogger");
        String[] body = {
                Translator.getMessage("datalogger.unrecognized.response.message1"),
                Translator.getMessage("datalogger.unrecognized.response.message2"),
                Translator.getMessage("datalogger.unrecognized.response.message3")};
        String cancel = "fdt.exit";
        String retry = "fdt.retry";

        bRet = SimplePopupRunnable.showPopup(heading, body, cancel, retry, true);

        return bRet;
    }

    /**
     * Set by the listener from checkUnrecognizedResponse. Callers read it to decide whether to
     * show showUnrecognizedPopup.
     */
    public boolean isUnrecognisedResponseNotified() {
        return unrecognisedResponseNotified;
    }

    public void setUnrecognisedResponseNotified(boolean unrecognisedResponseNotified) {
        this.unrecognisedResponseNotified = unrecognisedResponseNotified;
    }
}
