// Stand-in for the host's baton owner: the application that currently holds the baton.
package com.melbevan.otx.services.application.model;

public class BatonOwner {

    private final Application application;

    public BatonOwner(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
