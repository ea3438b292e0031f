// Stand-in for Helpshift's CoreException (not served here): an error the conversation form shows.
package com.helpshift.common.exception;

public class CoreException extends RuntimeException {

    public CoreException(String message) {
        super(message);
    }
}
