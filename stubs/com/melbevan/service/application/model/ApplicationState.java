// Stand-in for the host's application state reported with an application error.
package com.melbevan.service.application.model;

public enum ApplicationState {
    APP_ERROR,
    DATA_ERROR,
    DATA_FATAL_ERROR
}
