// Stand-in for the host's module-toolbox entry: one module on a vehicle network, by node address.
package com.melbevan.fdt.hmi.host.moduletoolbox;

public class ModuleInfoData {

    private final int address;

    public ModuleInfoData(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return String.format("0x%X", address);
    }
}
