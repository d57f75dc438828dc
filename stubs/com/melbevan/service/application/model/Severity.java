// Stand-in for the host's severity of an application error.
package com.melbevan.service.application.model;

public enum Severity {
    LOW,
    MEDIUM,
    HIGH
}
