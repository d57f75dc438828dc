// Stand-in for the host's complex-tool application interface: what a running tool can ask of the host's UI.
package com.melbevan.otx.api.complextool;

import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.etis.runtime.services.ui.screens.exceptions.ScreenNotAvailableException;

public interface ComplexToolApplication {

    /**
     * Opens the screen whose type is the part of {@code uniqueName} before '@', and returns at once; the screen
     * works on its own from then on.
     */
    Screen openScreen(String uniqueName, Argument[] arguments) throws ScreenNotAvailableException;
}
