/*
 * Follows one BusyScreen through its life. showBusyScreen opens a screen recorded in
 * StandInHost.screens, and updateBusyScreen rewrites its BUSY_TITLE and BUSY_MESSAGE arguments.
 * Showing a second screen or calling closeBusyScreen closes the current one, and a BusyScreen
 * without an application opens nothing.
 */
package com.melbevan.fdt.application.core.busyscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** The busy screen as a tool shows it while it works: opened, updated live, closed. */
class BusyScreenTest {

    @BeforeEach
    void setUp() {
        HostFixture.setUp();
    }

    @Test
    void busyScreenOpensUpdatesAndCloses() {
        BusyScreen busy = new BusyScreen(new HmiComplexToolApplication());

        busy.showBusyScreen("Reading", "Module 1 of 2");
        Screen first = StandInHost.screens.get(0);
        // Each name starts with FDT_HOST_BUSY_SCREEN@ followed by a part that differs per screen.
        assertTrue(first.getName().startsWith("FDT_HOST_BUSY_SCREEN@"));
        busy.updateBusyScreen("Reading", "Module 2 of 2");
        assertEquals(List.of("BUSY_TITLE=Reading", "BUSY_MESSAGE=Module 2 of 2"), values(first));
        assertFalse(first.isClosed());

        // a second busy screen closes the first; each has its own name
        busy.showBusyScreen("Writing", "Please wait");
        Screen second = StandInHost.screens.get(1);
        assertTrue(first.isClosed());
        // Because the names differ, closing the first screen cannot be mistaken for closing the
        // second.
        assertFalse(second.getName().equals(first.getName()));
        busy.closeBusyScreen();
        assertTrue(second.isClosed());

        // once closed, updates go nowhere; without an application nothing opens
        busy.updateBusyScreen("Late", "Late");
        assertEquals(List.of("BUSY_TITLE=Writing", "BUSY_MESSAGE=Please wait"), values(second));
        new BusyScreen(null).showBusyScreen("Reading", "x");
        assertEquals(2, StandInHost.screens.size());
    }

    /**
     * Lists each argument as name=value in argument order, to compare against expected lists.
     */
    private static List<String> values(Screen screen) {
        List<String> values = new ArrayList<>();
        for (Argument argument : screen.getArguments()) {
            // The argument value holds an object whose own getValue gives the shown text.
            values.add(argument.getName() + "=" + argument.getValue().getValue());
        }
        return values;
    }
}
