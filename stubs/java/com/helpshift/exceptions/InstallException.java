// Stand-in for Helpshift's InstallException (not served here): the SDK could not be installed with the keys given.
package com.helpshift.exceptions;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
