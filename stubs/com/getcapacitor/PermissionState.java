// Stand-in for Capacitor's PermissionState.
package com.getcapacitor;

/**
 * No PROMPT states.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
