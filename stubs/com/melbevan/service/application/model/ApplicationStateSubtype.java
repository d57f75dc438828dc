// Stand-in for the host's subtype of an application state: what data or service failed.
package com.melbevan.service.application.model;

public enum ApplicationStateSubtype {
    JSON,
    MDL2,
    MDX,
    MML,
    ODX,
    SERVICE_2A_ERROR,
    SERVICE_2F_ERROR
}
