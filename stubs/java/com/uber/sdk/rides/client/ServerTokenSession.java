// Stand-in for the Uber rides SDK's ServerTokenSession.
package com.uber.sdk.rides.client;

/**
 * Only keeps the configuration; the SDK's session also builds an authenticator from it.
 */
public class ServerTokenSession {
    private final SessionConfiguration mConfiguration;

    public ServerTokenSession(SessionConfiguration configuration) {
        mConfiguration = configuration;
    }
}
