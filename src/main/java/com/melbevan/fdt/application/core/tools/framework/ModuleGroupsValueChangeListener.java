/*
 * Keeps a list of selected module groups in step with a guarded list variable. When the variable's
 * new value is a list wrapper, its items are copied in order into one reused list, which is then
 * handed to whichever services object the listener was built with. Each constructor sets only one
 * of the two service references, so the other stays null. New values that are not list wrappers
 * are ignored.
 */
package com.melbevan.fdt.application.core.tools.framework;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeEvent;
import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValueChangeListener;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.otx.services.vehicle.model.ModuleGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ModuleGroups listener for different change values.
 */
public class ModuleGroupsValueChangeListener implements GuardedValueChangeListener {


    /**
     * Reference to the logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ModuleGroupsValueChangeListener.class);

    /**
     * List of selected ModuleGroup.
     */
    private final List<ModuleGroup> selectedModuleGroups = new ArrayList<ModuleGroup>();

    /**
     * API Implementation instance for the comms .
     */
    private CommsServices commsServices;

    /**
     * API Implementation instance for the base app services.
     */
    private BaseAppServices baseAppServices;


    /**
     * Constructor for ModuleGroupsValueChangeListener.
     * 
     * @param appImpl the API impl.
     */
    public ModuleGroupsValueChangeListener(final CommsServices appImpl) {
        this.commsServices = appImpl;
    }
    
    public ModuleGroupsValueChangeListener(BaseAppServices appServices) {
        this.baseAppServices = appServices;
    }
    
    /** 
     * {@inheritDoc}
     */
    public void valueChanged(final GuardedValueChangeEvent event) {
        final Object value = event.getNewValue().getValue();
        if (value instanceof ListWrapper) {
            final ListWrapper lw = (ListWrapper) value;
            LOG.trace("selectedModuleGroups Listener: Variable Changed!");
            // The same list object is passed on for every event, so it is emptied and refilled
            // here rather than replaced.
            selectedModuleGroups.clear();
            for (Iterator iterator = lw.iterator(); iterator.hasNext();) {
                // The cast throws a ClassCastException if the wrapper holds an item that is not a
                // ModuleGroup.
                final ModuleGroup moduleGroup = (ModuleGroup) iterator.next();
                LOG.trace("SELECTED SYSTEM: {}", moduleGroup);
                selectedModuleGroups.add(moduleGroup);
            }
            // At most one of these two checks can pass, since each constructor sets only one
            // reference; neither passes if the reference it was given was null.
            if (commsServices != null) {
                commsServices.setSelectedModuleGroups(selectedModuleGroups);
            }
            if (baseAppServices != null) {
                baseAppServices.setSelectedModuleGroups(selectedModuleGroups);
            }
        }
    }
}
