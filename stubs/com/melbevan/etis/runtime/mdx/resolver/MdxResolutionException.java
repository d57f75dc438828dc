// Stand-in for the ETIS runtime's checked failure to find something in a module's MDX data.
package com.melbevan.etis.runtime.mdx.resolver;

public class MdxResolutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public MdxResolutionException(String message) {
        super(message);
    }
}
