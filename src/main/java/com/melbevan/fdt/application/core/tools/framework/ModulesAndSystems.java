package com.melbevan.fdt.application.core.tools.framework;

import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListVariable;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.otx.api.complextool.command.GetModuleGroups;
import com.melbevan.otx.api.complextool.command.GetModulesForComplexTool;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.masterlists.mml.MmlServiceException;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.System;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite class representing list of Modules and Systems.
 * 
 */
public class ModulesAndSystems {
	
	/**
	 * Reference to logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ModulesAndSystems.class);

	/**
	 * List of all the system Variable.
	 */
	private ListVariable<System> allSystems;

	/**
	 * list of all modules Variable.
	 */
	private ListVariable<Module> allModules;
	
	/**
     * Application instance.
     */
    protected Application application;

	/**
	 * An empty list means "not loaded yet". A fetch replaces it, and an empty fetch result is
	 * fetched again on the next call.
	 */
	private List<System> systems = Collections.emptyList();
	private List<Module> modules = Collections.emptyList();
	private Map<String, String> testAndSubtestMap = new HashMap<String, String>();

	public Map<String, String> getTestAndSubtestMap() {
		return testAndSubtestMap;
	}

	public void setTestAndSubtestMap(Map<String, String> testAndSubtestMap) {
		this.testAndSubtestMap = testAndSubtestMap;
	}

	/**
	 * Constructor for ModulesAndSystems.
	 *
	 * @param application
	 *            the application
	 */
	public ModulesAndSystems(final Application application) {
		this.application = application;
	}

	/**
	 * Gets the all systems.
	 *
	 * @return the allSystems
	 */
	public ListVariable<System> getAllSystems() {
		LOG.trace("Reading all systems.");
		// Rebuilt whenever systems is still empty, so the cached variable is also rebuilt on each
		// call until systems are loaded.
		if (allSystems == null || systems.isEmpty()) {
			List<System> systemList = this.getSystems();
			LOG.debug("LIST OF SYSTEMS LOADED.. : {} ", systemList.size());
			for(System system:systemList){
				LOG.debug("SYSTEM [{}, {}]",system.getTitle(),system.getUid());
			}
			allSystems = new ListVariable<System>(System.class);
			allSystems.addAll(systemList.toArray(new System[systemList.size()]));
		}
		return allSystems;
	}

	/**
	 * It returns all the systems for the vehicle plan.
	 * @return the systems
	 */
	public List<System> getSystems() {
		LOG.trace("Reading all systems.");
		// In offline mode no fetch happens and the empty list is returned. On failure the error is
		// logged and the current list is kept. If the command returns null, the null check stops
		// any later fetch.
		if (systems!= null && systems.isEmpty() && !Common.checkOfflineMode()) {
			// Get list of all systems from the service
			try {
				systems = CommandUtil.invokeCommand(
        				new GetModuleGroups(this.application),true);
			} catch (Exception e) {
				LOG.error("DataLogger : Command failed to get moduleGroup ", e);
			}
			
		}
		return systems;
	}

	/**
	 * Gets the all modules.
	 *
	 * @return the allModules
	 */
	public ListVariable<Module> getAllModules() {
		LOG.trace("Reading all modules.");
		// Built once and then cached, even if the module list changes later. If getModules returns
		// null, this stays null and is tried again on the next call.
		if (allModules == null) {
			List<Module> modules = getModules();

			if(modules != null){
				// Get list of all modules from the service
				allModules = new ListVariable<Module>(Module.class);
				allModules.addAll(modules.toArray(new Module[modules.size()]));

			}
		}
		return allModules;
	}

	/**
	 * It returns the list of modules.
	 * 
	 * @return the modules
	 */
	public List<Module> getModules() {
		LOG.trace("Reading all modules.");
		List<Module> modulesForDataLogger = new ArrayList<Module>();
		// Loaded only while the list is empty, so a failed or empty load is retried on the next
		// call.
		if (modules != null && modules.isEmpty()) {
			// Get list of all modules from the service
			loadModules();
		}
		// for the G1906396 plan keep only modules with TOOL_ENABLE set to TRUE
		if(modules != null && application.getMoidref().equalsIgnoreCase("G1906396")) {
			// Only for the G1906396 plan. The filtered list is rebuilt on every call. Every module
			// must carry a TOOL_ENABLE parameter, and only "TRUE" in any case is kept.
			for(Module module: modules){
				if(module.getParameter("TOOL_ENABLE").getValue().equalsIgnoreCase("TRUE")) {
					modulesForDataLogger.add(module);
				}
			}
			return modulesForDataLogger;
		}
		return modules;
	}

	private void loadModules() {
		try {
			modules = CommandUtil.invokeCommand(
    				new GetModulesForComplexTool(this.application),true);
        } catch (ComplexToolException e) {
			// The MML error snapshot and application error are stored only when the cause two
			// levels down is an MmlServiceException. The log line below is written in every case,
			// and modules is left unchanged.
			if(e.getCause() != null
					&& e.getCause().getCause() != null
					&& e.getCause().getCause() instanceof MmlServiceException) {
						AuthorLogUtil.createAuthorErrorLogSnapshot(this.application, "MmlServiceException: MML is not available", e);
						AuthorLogUtil.storeApplicationError(this.application, e, ApplicationState.DATA_ERROR, Severity.HIGH, ApplicationStateSubtype.MML);
			}
        	LOG.error("Datalogger : Command failed to get module groups ", e);
        }
	}

	/**
	 * Gets module which is having the nodeAddress passed.
	 *
	 * @param nodeAddress
	 *            the node address
	 * @return the module with address
	 */
	public Module getModuleWithAddress(final int nodeAddress) {
		// Returns the first module with a matching address, or null if none matches.
		LOG.info("Reading module for node : {}", Formatters.hex4uc(nodeAddress));

		final List<Module> allModuleList = getModules();

		for (final Module module : allModuleList) {
			if (module.getNodeAddress() == nodeAddress) {
				return module;
			}

		}
		return null;
	}
	
	/**
	 * Method to get selected modules from Modules.
	 *
	 * @param nodeAddressList
	 *            the node address list
	 * @return the modules
	 */
	public List<Module> getModules(final List<Integer> nodeAddressList) {
		// Results follow the module order, not the address order. A repeated address adds the same
		// module again, so [0x10, 0x10] returns that module twice. A null or empty address list
		// returns an empty list.
		List<Module> selectedModuleList = new ArrayList<Module>();
		LOG.info("Reading selected modules.");
		if (nodeAddressList != null && !nodeAddressList.isEmpty()) {
			final List<Module> allModuleList = getModules();
			if (allModuleList != null) {
				for (Module module : allModuleList) {

					for (int nodeAddress : nodeAddressList) {
						if (module.getNodeAddress() == nodeAddress) {
							selectedModuleList.add(module);
						}
					}				
				}
			}
		}
		return selectedModuleList;
	}
	
	/**
	 * Update list of test ids(ie CMDTCs etc)and its corresponding sub-tests to be executed for a selected ECU.
	 * Returns value as test ids concatenated, using a ~ (Eg 'CMDTCs~PMDTCs~CurrentSession').
	 * @param selectedModule 
	 */
	public String getValidModuleTestIds(Module selectedModule) {
		// When the map is set, it is replaced on every call so entries from a previous module do
		// not carry over.
		if(testAndSubtestMap!=null){
			testAndSubtestMap = new HashMap<String, String>();
		}
		StringBuffer selectedModuleTestIds = new StringBuffer();
		String keyToGet = "SELF_TEST_PRIMARY_MENU_SELECTIONS";
		String concatenator="~";

		if(selectedModule != null && selectedModule.getParameter(keyToGet)!=null){
			// Whitespace around "~" is dropped, so "CMDTCs ~ PMDTCs" gives [CMDTCs, PMDTCs].
			List<String> selfTestsList = Arrays.asList(selectedModule.getParameter(keyToGet).getValue().split("\\s*"+concatenator+"\\s*"));
			for(String testId : selfTestsList){
				String keyToCheckForTest = "SELF_TEST_"+testId;
				StringBuffer concatenatedLabel = new StringBuffer();

				if(selectedModule.getParameter(keyToCheckForTest)!=null){

					String subTest = selectedModule.getParameter(keyToCheckForTest).getValue();
					if(subTest != null && subTest.length()>0 && !subTest.equalsIgnoreCase("NULL")){

						// Map keys build up. With valid tests A then B, the keys are "A" and
						// "A~B". If A is invalid, B's key is just "B".
						if(selectedModuleTestIds.length() > 0){
							selectedModuleTestIds.append(concatenator+testId);
							concatenatedLabel.append(selectedModuleTestIds);
						}
						else{
							selectedModuleTestIds.append(testId);
							concatenatedLabel.append(testId);
						}
						testAndSubtestMap.put(concatenatedLabel.toString(), subTest);
					}
				}

			}

			// If the module has no valid selftest then execute default test
			if(selectedModuleTestIds.length()==0){
				// The CMDTCs default applies only when the module has the menu parameter. A null
				// module or a missing parameter returns "".
				LOG.info("No valid Test ID is present for module ::{} Setting default test Id as ::CMDTCs", selectedModule.getAcronym());
				selectedModuleTestIds.append("CMDTCs");
			}
		}

		return selectedModuleTestIds.toString();
	}

	/**
	 * Method to return different tests of a particular id.
	 * A test id is represented in tspec as
	 * key="SELF_TEST_"+testId, value="subtest1~subtest2~..s.." eg: "SELF_TEST_CMDTCs", value="Snapshot~ConfirmedCodes"
	 * @param selectedModule 
	 * @param testId
	 * @return the list of tests, or CONT and Snapshot if none is valid
	 */
	public List<String> getValidListOfTests(Module selectedModule, String testId){
		// Sub-tests are trimmed, and empty entries and "NULL" in any case are dropped. For
		// example, "Snapshot ~ NULL ~ ConfirmedCodes" gives [Snapshot, ConfirmedCodes]. The
		// CONT/Snapshot default needs a non-null module. A null module or null testId with a null
		// module returns an empty list.
		List<String> streamList = new ArrayList<String>();
		if(testId!=null){
			String testIdKey = "SELF_TEST_"+testId;
			if(selectedModule != null && selectedModule.getParameter(testIdKey)!=null){
				String subTestVal = selectedModule.getParameter(testIdKey).getValue();
				List<String> subTestList = Arrays.asList(subTestVal.split("\\s*~\\s*"));
				for(String s:subTestList) {
					if(s != null && !s.equalsIgnoreCase("NULL") && s.trim().length()>0){
						streamList.add(s.trim());
					}
				}
				
			}


		}
		if(streamList.size()==0 && selectedModule!=null) {
			// Default test of Snapshot and CONT will be performed.
			LOG.info("No valid list of tests is present for module ::{} Setting default tests as ::CONT~Snapshot", selectedModule.getAcronym());
			streamList.add("CONT");
			streamList.add("Snapshot");
		}
		return streamList;
	}

}
