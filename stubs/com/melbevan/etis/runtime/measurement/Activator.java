// Stand-in for the host's measurement bundle activator; the project only names the class to find its bundle.
package com.melbevan.etis.runtime.measurement;

/** Only its class is used: {@code FrameworkUtil.getBundle(Activator.class)} finds the bundle that loaded it. */
public class Activator {
}
