// Stand-in for the Uber rides SDK's SessionConfiguration.
package com.uber.sdk.rides.client;

public class SessionConfiguration {
    private final String mClientId;
    private final String mServerToken;

    private SessionConfiguration(String clientId, String serverToken) {
        mClientId = clientId;
        mServerToken = serverToken;
    }

    public static class Builder {
        private String mClientId;
        private String mServerToken;

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        public Builder setServerToken(String serverToken) {
            mServerToken = serverToken;
            return this;
        }

        /**
         * Builds without checks; the SDK's build throws when no client ID is set.
         */
        public SessionConfiguration build() {
            return new SessionConfiguration(mClientId, mServerToken);
        }
    }
}
