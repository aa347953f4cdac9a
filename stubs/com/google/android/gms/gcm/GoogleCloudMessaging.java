// Stand-in for Google Cloud Messaging (no registry serves Google Play services): only the scope
// that InstanceID.getToken issues push tokens for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
