/*
 * The two possible registration states.
 */
package com.dordavia.sling.status;

/**
 * Registration status
 */
public enum RegistrationStatus {
    registered,
    unregistered
}
