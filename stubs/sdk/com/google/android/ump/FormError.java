// Stand-in for the User Messaging Platform (consent) SDK type (the real SDK is not served here).
// The stand-in never reports an error, but the app logs these fields when one comes.
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
