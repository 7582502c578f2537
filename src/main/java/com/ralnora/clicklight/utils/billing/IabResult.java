/*
 * Holds one store response code with its message; success is exactly code 0, so every other code,
 * negative ones included, counts as failure, and toString joins both for logs.
 */
package com.ralnora.clicklight.utils.billing;

/**
 * A store response code with a readable message; 0 means success.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
