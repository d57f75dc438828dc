package com.melbevan.fdt.application.core.tools.framework;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeEvent;
import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeListener;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.services.vehicle.model.Module;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for changes of the selected modules variable. It passes the
 * selected modules on to the comms services or the base app services.
 *
 */
public class ModulesValueChangeListener implements GuardedValueChangeListener {
    
	/**
	 * Reference to the logger.
	 */
	private static final transient Logger LOG = LoggerFactory.getLogger(ModulesValueChangeListener.class);

	/** List of selected Modules. */
	private final ArrayList<Module> selectedModules = new ArrayList<Module>();

	/**
	 * API Implementation instance for the comms .
	 */
	private CommsServices commsServices;

	/**
	 * API Implementation instance for the base app services.
	 */
	private BaseAppServices baseAppServices;

	/**
	 * Constructor for ModulesValueChangeListener.
	 *
	 * @param appImpl
	 *            the API impl
	 */
	public ModulesValueChangeListener(final CommsServices appImpl) {
		this.commsServices = appImpl;
	}

	/**
	 * Only baseAppServices is set here, so the author log below is skipped.
	 */
	public ModulesValueChangeListener(BaseAppServices appServices){
		this.baseAppServices = appServices;
	}

	/**
	 * Gets the selected modules.
	 *
	 * @return the selectedModules
	 */
	public ArrayList<Module> getSelectedModules() {
		// Returns the live list, which is cleared and refilled on every change event.
		return selectedModules;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@SuppressFBWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	public void valueChanged(final GuardedValueChangeEvent event) {
		LOG.trace("selectedModulesVariable: Variable changed!");
		// Values that are not a ListWrapper are ignored, and the previous selection stays in
		// place.
		final Object value = event.getNewValue().getValue();
		if (value instanceof ListWrapper) {
			final ListWrapper lw = (ListWrapper) value;
			// Clear list
			selectedModules.clear();

			for (Iterator iterator = lw.iterator(); iterator.hasNext();) {
				// Get Module
				final Module module = ((Module) iterator.next());
				LOG.info("SELECTED MODULE : {}", module);
				// An author-log failure is logged only and does not stop the module from being
				// added.
				try {
					if (commsServices != null) {
						AuthorLogUtil.createAuthorLogInfo(commsServices.getComplexToolApplication()
								.getApplication(), "Selected Module is ::" + module);
					}
				} catch (ComplexToolException e) {
					LOG.error(e.getMessage(), e);
				}
				selectedModules.add(module);
			}
			// commsServices takes precedence. Either constructor sets exactly one of the two
			// services.
			if (commsServices != null) {
				commsServices.setSelectedModules(selectedModules);
			} else {
				baseAppServices.setSelectedModules(selectedModules);
			}
		}
	}
}
