// Stand-in for the host's screen manager service; the project only obtains it, screens open through the application.
package com.melbevan.etis.runtime.services.ui.screens;

public class ScreenManagerService {
}
