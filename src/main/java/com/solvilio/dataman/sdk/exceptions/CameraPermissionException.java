/*
 * A checked exception that carries only a message, so callers of connect must catch or declare it.
 */
package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown by connect when the app does not hold the CAMERA permission.
 */
public class CameraPermissionException extends Exception {
    public CameraPermissionException(String message) {
        super(message);
    }
}
