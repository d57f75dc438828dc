// Stand-in for the host's OSGi connect helper: the host's classes belong to the framework the host started.
package standin;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/** FrameworkUtil.getBundle of a class no bundle loaded gives {@code StandInHost.framework} (empty when none runs). */
public class StandInFrameworkUtilHelper implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(StandInHost.framework);
    }
}
