// Stand-in for the host's MDX service failure (unchecked): no MDX data could be had for a module.
package com.melbevan.otx.services.mdx;

public class MdxServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MdxServiceException(String message) {
        super(message);
    }
}
