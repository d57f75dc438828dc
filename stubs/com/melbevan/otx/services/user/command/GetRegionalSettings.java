// Stand-in for the host platform's command that gives the user's regional settings (language and country).
package com.melbevan.otx.services.user.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.config.RegionalSettings;

import standin.StandInHost;

/** Answers the regional settings of {@code StandInHost.userSettings}. */
public class GetRegionalSettings implements Command<RegionalSettings> {

    /** What to answer when the user has no regional settings. */
    public enum Mode {
        DEFAULT_TO_EN_US
    }

    private final Mode mode;
    private final boolean useCache;

    public GetRegionalSettings(Mode mode, boolean useCache) {
        this.mode = mode;
        this.useCache = useCache;
    }

    @Override
    public RegionalSettings execute() {
        RegionalSettings regionalSettings =
                StandInHost.userSettings == null ? null : StandInHost.userSettings.getRegionalSettings();
        if (regionalSettings == null) {
            throw new UserServiceException("No regional settings (mode " + mode + ", cache " + useCache + ")");
        }
        return regionalSettings;
    }
}
