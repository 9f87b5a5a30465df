package org.calnenor.pmjay;

/** How an access-token request ended. */
public interface AccessTokenCallback {
    void getTokenSuccess(String token);

    void getTokenFailure(String error);
}
