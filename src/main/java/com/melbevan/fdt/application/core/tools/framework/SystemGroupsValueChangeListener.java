package com.melbevan.fdt.application.core.tools.framework;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeEvent;
import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeListener;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.otx.services.vehicle.model.Group;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for changes of the selected system groups variable. It passes the
 * selected groups on to the comms services or the base app services.
 *
 */
public class SystemGroupsValueChangeListener implements GuardedValueChangeListener {
	
	/** List of selected Systems. */
	private final ArrayList<Group> selectedSystemGroups = new ArrayList<Group>();

	/**
	 * Reference to the logger.
	 */
	private static final transient Logger LOG = LoggerFactory.getLogger(SystemGroupsValueChangeListener.class);

	/**
	 * API Implementation instance for the comms .
	 */
	private CommsServices commsServices;

	/**
	 * API Implementation instance for the base app services.
	 */
	private BaseAppServices baseAppServices;

	/**
	 * Constructor for SystemGroupsValueChangeListener.
	 *
	 * @param appImpl the API impl
	 */
	public SystemGroupsValueChangeListener(final CommsServices appImpl) {
		// Only commsServices is set here. baseAppServices stays null.
		this.commsServices = appImpl;
	}

	/**
	 * Only baseAppServices is set here. commsServices stays null.
	 */
	public SystemGroupsValueChangeListener(BaseAppServices appServices){
		this.baseAppServices = appServices;
	}
	
	/**
	 * Gets the selected system groups.
	 *
	 * @return the selectedSystemGroups
	 */
	public ArrayList<Group> getSelectedSystemGroups() {
		// Returns the live list, which is cleared and refilled on every change event.
		return selectedSystemGroups;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressFBWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	public void valueChanged(final GuardedValueChangeEvent event) {
		LOG.trace("selectedSystemGroupsVariable: Variable changed!");
		// Values that are not a ListWrapper are ignored, and the previous selection stays in
		// place.
		final Object value = event.getNewValue().getValue();
		if (value instanceof ListWrapper) {
			final ListWrapper lw = (ListWrapper) value;
			LOG.trace("selectedSystemGroupsVariable: Variable changed *** LIST WRAPPER ***!");
			// Clear list
			selectedSystemGroups.clear();

			// The list is refilled in place, and the same instance is passed on, so holders of it
			// see the new groups.
			for (Iterator iterator = lw.iterator(); iterator.hasNext();) {
				// Get system group
				final Group sysGroup = ((Group) iterator.next());
				LOG.info("SELECTED SYSTEM: {}", sysGroup);
				selectedSystemGroups.add(sysGroup);
			}
			// commsServices takes precedence. Otherwise baseAppServices receives the groups.
			if (commsServices != null) {
				commsServices.setSelectedSystemGroups(selectedSystemGroups);
			} else {
				baseAppServices.setSelectedSystemGroups(selectedSystemGroups);
			}
		}
	}

}
