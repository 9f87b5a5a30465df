package org.calnenor.pmjay.kiazala;

/** How a token request ended. */
public interface LoginProcess {
    void loginSuccess();

    void loginFailure();

    void loginUnAuthorised();
}
