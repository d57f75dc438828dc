// Stand-in for the host's MDL item: a signal, command or measurement channel of a module, with its parameters.
package com.melbevan.otx.services.vehicle.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An item of a module's MDL: its DID ({@link #getName()}), its bits LSB..MSB (-1 when the whole DID), its signal id
 * (acronym), its specification and its parameters by name.
 */
public abstract class MDLItem {

    private final int name;
    private final String signalId;
    private final int lsb;
    private final int msb;
    private final String spec;
    private final Module module;
    private final Map<String, Parameter> parameters = new LinkedHashMap<>();
    private final String helpTextId;
    private boolean preSelected;

    protected MDLItem(int id, int name, String signalId, int lsb, int msb, String spec, Module module,
            Set<Parameter> parameters, String title, String helpTextId) {
        this.name = name;
        this.signalId = signalId;
        this.lsb = lsb;
        this.msb = msb;
        this.spec = spec;
        this.module = module;
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                this.parameters.put(parameter.getName(), parameter);
            }
        }
        this.helpTextId = helpTextId;
    }

    /** The DID number. */
    public int getName() {
        return name;
    }

    public String getSignalId() {
        return signalId;
    }

    public int getLsb() {
        return lsb;
    }

    public int getMsb() {
        return msb;
    }

    public String getSpec() {
        return spec;
    }

    /** The node address of the item's module, -1 without a module. */
    public int getNodeAddress() {
        return module == null ? -1 : module.getNodeAddress();
    }

    public String getHelpTextId() {
        return helpTextId;
    }

    /** The parameter of that name, or null. */
    public Parameter getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    /** The value of the parameter of that name, or null when there is none. */
    public String getParameterStringValue(String parameterName) {
        Parameter parameter = parameters.get(parameterName);
        return parameter == null ? null : parameter.getValue();
    }

    public boolean isPreSelected() {
        return preSelected;
    }

    /** Whether the item is a VCMM (measurement probe) item. */
    public boolean isVcmm() {
        return "VCMM".equalsIgnoreCase(spec);
    }

    /** Items are equal when they are of the same kind and name the same node, DID, signal id and bits. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MDLItem other = (MDLItem) o;
        return getNodeAddress() == other.getNodeAddress() && name == other.name && lsb == other.lsb
                && msb == other.msb && Objects.equals(signalId, other.signalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getNodeAddress(), name, signalId, lsb, msb);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + signalId + ", DID " + String.format("%04X", name) + " [" + lsb
                + ".." + msb + "], node " + String.format("%X", getNodeAddress()) + "}";
    }
}
