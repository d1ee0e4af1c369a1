// Stand-in for the AppLovin MAX SDK's CMP error.
package com.applovin.sdk;

public class AppLovinCmpError {
    private final String message;

    public AppLovinCmpError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
