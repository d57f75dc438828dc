// Stand-in for the host platform's command that gives the (translated) hook-up screen for a hook-up id.
package com.melbevan.otx.services.i18n.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.i18n.TranslationException;
import com.melbevan.otx.services.i18n.model.HookUpScreen;
import com.melbevan.otx.services.i18n.model.HookupScreenKey;

import standin.StandInHost;

/**
 * Answers the hook-up screen XML that the stand-in host holds for the key's id ({@code StandInHost.hookupScreens});
 * fails with a {@link TranslationException} when there is none.
 */
public class RequestHookUpScreen implements Command<HookUpScreen> {

    private final HookupScreenKey key;

    public RequestHookUpScreen(HookupScreenKey key) {
        this.key = key;
    }

    @Override
    public HookUpScreen execute() throws TranslationException {
        String xml = StandInHost.hookupScreens.get(key.getHookupId());
        if (xml == null) {
            throw new TranslationException("No hook-up screen for " + key.getHookupId());
        }
        return new HookUpScreen(xml);
    }
}
