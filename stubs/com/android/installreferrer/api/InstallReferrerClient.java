// Stand-in for the Play Store's install referrer service (the client binds to the Play Store app,
// which no machine here has). It answers with the referrer that the store recorded for this
// install, which the host sets; with none recorded it answers as a device without the store does.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    private static String recordedReferrer;
    private boolean connected;

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
        public static final int PERMISSION_ERROR = 4;

        private InstallReferrerResponse() {}
    }

    public static final class Builder {
        private Builder() {}

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private InstallReferrerClient() {}

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The host's part: the referrer that the store recorded when this app was installed. */
    public static void setRecordedReferrer(String referrer) {
        recordedReferrer = referrer;
    }

    /**
     * The listener runs before this returns; the real client answers later, once the Play Store's
     * service binds.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        connected = recordedReferrer != null;
        listener.onInstallReferrerSetupFinished(connected
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return new ReferrerDetails(recordedReferrer);
    }

    public void endConnection() {
        connected = false;
    }
}
