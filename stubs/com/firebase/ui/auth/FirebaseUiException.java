// Stand-in for FirebaseUI's FirebaseUiException: a sign-in failure with an error code.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
