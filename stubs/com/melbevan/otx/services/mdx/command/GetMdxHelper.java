// Stand-in for the host's command that gives the MDX helper of a module (from standin.StandInHost.mdxHelpers).
package com.melbevan.otx.services.mdx.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;

import standin.StandInHost;

/** Gives the MDX helper of the module at a node address; MdxServiceException when the host has none. */
public class GetMdxHelper implements Command<MdxHelper> {

    private final int nodeAddress;

    public GetMdxHelper(int nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public GetMdxHelper(int nodeAddress, Application application) {
        this(nodeAddress);
    }

    @Override
    public MdxHelper execute() {
        MdxHelper helper = StandInHost.mdxHelpers.get(nodeAddress);
        if (helper == null) {
            throw new MdxServiceException(String.format("No MDX data for node %X", nodeAddress));
        }
        return helper;
    }
}
