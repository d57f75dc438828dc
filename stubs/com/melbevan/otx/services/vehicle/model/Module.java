// Stand-in for the host's vehicle module (ECU) as the MML describes it: ids, node address, spec, acronym, parameters.
package com.melbevan.otx.services.vehicle.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Module {

    private final String moidref;
    private final String title;
    private final String titleref;
    private final String uid;
    private final int nodeAddress;
    private final String spec;
    private final boolean onCdl;
    private String acronym;
    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    /**
     * @param nodeAddress the module's node address (e.g. 0x7E0); null is taken as -1
     * @param spec the diagnostic specification, e.g. "GGDS"
     * @param onCdl whether the module is on the vehicle's data link connector
     */
    public Module(String moidref, String title, String titleref, String uid, Integer nodeAddress, String spec,
            boolean onCdl) {
        this.moidref = moidref;
        this.title = title;
        this.titleref = titleref;
        this.uid = uid;
        this.nodeAddress = nodeAddress == null ? -1 : nodeAddress;
        this.spec = spec;
        this.onCdl = onCdl;
    }

    public String getMoidref() {
        return moidref;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleref() {
        return titleref;
    }

    public String getUid() {
        return uid;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public String getSpec() {
        return spec;
    }

    public boolean isOnCdl() {
        return onCdl;
    }

    /** The module's acronym, e.g. "PCM". */
    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    /** Replaces the module's MML parameters. */
    public void setParameters(Set<Parameter> parameters) {
        this.parameters.clear();
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                this.parameters.put(parameter.getName(), parameter);
            }
        }
    }

    /** The MML parameter of that name, or null. */
    public Parameter getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    /** Modules are equal when they have the same ids and node address. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Module)) {
            return false;
        }
        Module other = (Module) o;
        return nodeAddress == other.nodeAddress && Objects.equals(moidref, other.moidref)
                && Objects.equals(uid, other.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moidref, uid, nodeAddress);
    }

    @Override
    public String toString() {
        return "Module{" + acronym + ", node " + String.format("%X", nodeAddress) + ", " + spec + "}";
    }
}
