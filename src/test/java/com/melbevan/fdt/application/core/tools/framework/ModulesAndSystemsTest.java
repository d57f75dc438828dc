/*
 * Tests ModulesAndSystems, which gathers an application's modules and systems from the host and
 * reads a module's self-test menu from its parameters, and the value change listeners that copy
 * the user's module, system and module group choices into the services. setUp adds an ABS module
 * at node 0x760 next to the fixture's PCM and one system whose only section holds the PCM. Module
 * lookups by address give null or skip addresses that have no module.
 */
package com.melbevan.fdt.application.core.tools.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListVariable;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.api.complextool.command.GetModulesForComplexTool;
import com.melbevan.otx.command.Command;
import com.melbevan.otx.command.invoker.CommandInvokerException;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.masterlists.mml.MmlServiceException;
import com.melbevan.otx.services.system.ConnectivityMode;
import com.melbevan.otx.services.vehicle.model.Group;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.ModuleGroup;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Section;
import com.melbevan.otx.services.vehicle.model.System;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInCommandInvoker;
import standin.StandInHost;

/** The application's modules and systems, a module's self-test menu, and the user's selections. */
class ModulesAndSystemsTest {

    private Module pcm;
    private Module abs;
    private System powertrain;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        abs = HostFixture.addModule(0x760, "ABS", "GGDS");
        powertrain = new System("Powertrain", "S1", List.of(new Section("Engine", List.of(pcm))));
        StandInHost.systems.add(powertrain);
    }

    @Test
    void modulesAndSystemsOfTheApplication() {
        ModulesAndSystems mas = new ModulesAndSystems(StandInHost.application);

        // getModules and getAllModules list the same modules in host order; the getAll forms come
        // as a ListVariable.
        assertEquals(List.of(pcm, abs), mas.getModules());
        assertEquals(List.of(powertrain), mas.getSystems());
        assertEquals(List.of(pcm, abs), list(mas.getAllModules()));
        assertEquals(List.of(powertrain), list(mas.getAllSystems()));
        assertSame(abs, mas.getModuleWithAddress(0x760));
        assertNull(mas.getModuleWithAddress(0x7E8));
        // Addresses with no module, such as 0x7E8, are skipped; an empty address list gives an
        // empty list.
        assertEquals(List.of(abs), mas.getModules(List.of(0x760, 0x7E8)));
        assertEquals(List.of(), mas.getModules(List.of()));
    }

    @Test
    void dataLoggerKeepsToolEnabledModulesAndOfflineHasNoSystems() {
        pcm.setParameters(Set.of(new Parameter("TOOL_ENABLE", "STRING", "true")));
        abs.setParameters(Set.of(new Parameter("TOOL_ENABLE", "STRING", "FALSE")));
        StandInHost.connectivityMode = ConnectivityMode.OFFLINE;

        ModulesAndSystems mas = new ModulesAndSystems(new Application("G1906396", "P", "U", "Data logger"));

        // TOOL_ENABLE true keeps PCM and FALSE drops ABS for this data logger application.
        assertEquals(List.of(pcm), mas.getModules());
        // Offline mode gives no systems in either form.
        assertEquals(List.of(), mas.getSystems());
        assertEquals(List.of(), list(mas.getAllSystems()));
    }

    @Test
    void mmlFailureIsWrittenToTheAuthorLog() {
        // GetModulesForComplexTool now throws with an MML exception inside; other commands still
        // reach the usual invoker.
        CommandHelper.initialize(new StandInCommandInvoker() {
            @Override
            public <T> T invoke(Command<T> command) {
                if (command instanceof GetModulesForComplexTool) {
                    throw new CommandInvokerException("MML", new MmlServiceException("MML not loaded"));
                }
                return super.invoke(command);
            }
        });

        // The failure is not thrown on: the module list is empty and two author log lines are
        // written, an ERROR and an APP_ERROR of severity HIGH.
        assertEquals(List.of(), new ModulesAndSystems(StandInHost.application).getModules());
        assertEquals(2, StandInHost.authorLog.size());
        assertTrue(StandInHost.authorLog.get(0).startsWith("ERROR G1000002: MmlServiceException: MML is not available"));
        assertTrue(StandInHost.authorLog.get(1).startsWith("APP_ERROR G1000002: DATA_ERROR/MML severity HIGH"));
    }

    @Test
    void selfTestMenuFromMmlParameters() {
        // Menu fields are split on ~ with spaces trimmed; KOEO's sub-tests are NULL, so KOEO drops
        // out of the valid ids.
        pcm.setParameters(Set.of(param("SELF_TEST_PRIMARY_MENU_SELECTIONS", "CMDTCs ~ KOEO ~ PMDTCs"),
                param("SELF_TEST_CMDTCs", "Snapshot ~ ConfirmedCodes"), param("SELF_TEST_KOEO", "NULL"),
                param("SELF_TEST_PMDTCs", "Snapshot")));
        ModulesAndSystems mas = new ModulesAndSystems(StandInHost.application);

        assertEquals("CMDTCs~PMDTCs", mas.getValidModuleTestIds(pcm));
        assertEquals(Map.of("CMDTCs", "Snapshot ~ ConfirmedCodes", "CMDTCs~PMDTCs", "Snapshot"),
                mas.getTestAndSubtestMap());
        // A menu entry's sub-tests are split the same way.
        assertEquals(List.of("Snapshot", "ConfirmedCodes"), mas.getValidListOfTests(pcm, "CMDTCs"));
    }

    @Test
    void selfTestMenuDefaults() {
        ModulesAndSystems mas = new ModulesAndSystems(StandInHost.application);
        // no menu parameter: no tests; a menu of empty or NULL tests: CMDTCs
        assertEquals("", mas.getValidModuleTestIds(pcm));
        pcm.setParameters(Set.of(param("SELF_TEST_PRIMARY_MENU_SELECTIONS", "KOEO~KOER"),
                param("SELF_TEST_KOEO", ""), param("SELF_TEST_KOER", "null")));
        // KOEO is empty and KOER is null in lower case, so neither counts and the default CMDTCs
        // is used.
        assertEquals("CMDTCs", mas.getValidModuleTestIds(pcm));
        // This instance now holds no sub-test map entries.
        assertEquals(Map.of(), mas.getTestAndSubtestMap());
        // missing, empty or NULL sub-tests: CONT and Snapshot
        assertEquals(List.of("CONT", "Snapshot"), mas.getValidListOfTests(pcm, "KOER"));
        assertEquals(List.of("CONT", "Snapshot"), mas.getValidListOfTests(pcm, "CMDTCs"));
        // A null module gives an empty list, not the defaults.
        assertEquals(List.of(), mas.getValidListOfTests(null, "CMDTCs"));
    }

    @Test
    void selectionsReachTheServices() {
        // The listeners below write into this services object as their lists change.
        BaseAppServices base = new BaseAppServices();
        ListVariable<Module> modules = new ListVariable<>(Module.class);
        ModulesValueChangeListener modulesListener = new ModulesValueChangeListener(base);
        modules.addValueChangeListener(modulesListener);
        modules.addAll(List.of(pcm, abs));
        assertEquals(List.of(pcm, abs), base.getSelectedModules());
        // The services hold the listener's own list, not a copy.
        assertSame(modulesListener.getSelectedModules(), base.getSelectedModules());

        ListVariable<Group> groups = new ListVariable<>(Group.class);
        SystemGroupsValueChangeListener groupsListener = new SystemGroupsValueChangeListener(base);
        groups.addValueChangeListener(groupsListener);
        groups.listAppendItems(powertrain);
        assertEquals(List.of(powertrain), base.getSelectedSystemGroups());
        // All selected modules are the selected modules followed by those of the selected systems,
        // duplicates kept, so PCM appears twice.
        assertEquals(List.of(pcm, abs, pcm), base.getAllSelectedModules());

        ListVariable<ModuleGroup> moduleGroups = new ListVariable<>(ModuleGroup.class);
        ModuleGroup brakes = new ModuleGroup("Brakes", List.of(abs));
        moduleGroups.addValueChangeListener(new ModuleGroupsValueChangeListener(base));
        moduleGroups.listAppendItems(brakes);
        assertEquals(List.of(brakes), base.getSelectedModuleGroups());
    }

    @Test
    void selectedModulesAreWrittenToTheAuthorLogOfTheRunningApplication() {
        CommsServices comms = new CommsServices();
        comms.setComplexToolApplication(new HmiComplexToolApplication());
        ListVariable<Module> modules = new ListVariable<>(Module.class);
        modules.addValueChangeListener(new ModulesValueChangeListener(comms));

        // Each change logs every module then in the list: after addAll only ABS, after the append
        // ABS and PCM, so ABS is logged twice.
        modules.addAll(new Module[] {abs});
        modules.listAppendItems(pcm);

        assertEquals(List.of(abs, pcm), comms.getSelectedModules());
        assertEquals(List.of("INFO G1000002: Selected Module is ::Module{ABS, node 760, GGDS}",
                "INFO G1000002: Selected Module is ::Module{ABS, node 760, GGDS}",
                "INFO G1000002: Selected Module is ::Module{PCM, node 7E0, GGDS}"), StandInHost.authorLog);
    }

    private static Parameter param(String name, String value) {
        return new Parameter(name, "STRING", value);
    }

    /**
     * Copies a ListVariable's items into a plain list so they can be compared with List.of.
     */
    private static List<Object> list(ListVariable<?> variable) {
        List<Object> items = new ArrayList<>();
        variable.getValue().forEach(items::add);
        return items;
    }
}
