// Stand-in for the host's HMI worker thread: a plain named thread.
package com.melbevan.fdt.hmi.core;

public class HmiThread extends Thread {

    public HmiThread(Runnable target, String name) {
        super(target, name);
    }
}
