// Stand-in for the host's HMI application manager; the project only passes it from the popup manager to the application.
package com.melbevan.fdt.hmi.core.application;

public class HmiApplicationManager {
}
