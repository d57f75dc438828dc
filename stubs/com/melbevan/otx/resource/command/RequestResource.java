// Stand-in for the host platform's command that fetches a resource and gives its local URI.
package com.melbevan.otx.resource.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.resource.exception.ResourceException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInHost;

/**
 * Fetches a resource into a local file and answers its {@code file:} URI. A hook-up screen resource is the
 * hook-up screen XML that the stand-in host holds for the key's id ({@code StandInHost.hookupScreens}).
 */
public class RequestResource implements Command<URI> {

    private final ResourceKey key;

    public RequestResource(ResourceKey key) {
        this.key = key;
    }

    @Override
    public URI execute() {
        String contents = key.getType() == ResourceType.HOOK_UP_SCREEN
                ? StandInHost.hookupScreens.get(key.getId()) : null;
        if (contents == null) {
            throw new ResourceException("No resource for " + key);
        }
        try {
            Path file = Files.createTempFile("resource-" + key.getId() + "-", ".xml");
            file.toFile().deleteOnExit();
            Files.write(file, contents.getBytes(StandardCharsets.UTF_8));
            return file.toUri();
        } catch (IOException e) {
            throw new ResourceException("Cannot store resource " + key, e);
        }
    }
}
