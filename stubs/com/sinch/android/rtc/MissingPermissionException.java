package com.sinch.android.rtc;

/**
 * Stand-in for the Sinch missing-permission error (the SDK is not served here).
 */
public class MissingPermissionException extends RuntimeException {
    private final String requiredPermission;

    public MissingPermissionException(String requiredPermission) {
        super("Missing permission " + requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }
}
