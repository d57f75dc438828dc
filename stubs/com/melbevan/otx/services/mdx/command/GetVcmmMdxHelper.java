// Stand-in for the host's command that gives the MDX helper of the VCMM measurement module.
package com.melbevan.otx.services.mdx.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;

import standin.StandInHost;

/** Gives standin.StandInHost.vcmmMdxHelper; MdxServiceException when the host has none. */
public class GetVcmmMdxHelper implements Command<MdxHelper> {

    @Override
    public MdxHelper execute() {
        if (StandInHost.vcmmMdxHelper == null) {
            throw new MdxServiceException("No MDX data for the VCMM");
        }
        return StandInHost.vcmmMdxHelper;
    }
}
