// Stand-in for Realm's RealmConfiguration (no registry serves a JVM Realm): names the object store
// that Realm.getDefaultInstance opens.
package io.realm;

public class RealmConfiguration {

    final String mName;
    final long mSchemaVersion;

    private RealmConfiguration(String name, long schemaVersion) {
        mName = name;
        mSchemaVersion = schemaVersion;
    }

    public static class Builder {
        private String mName = "default.realm";
        private long mSchemaVersion;

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty Realm name is required");
            }
            mName = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 or higher");
            }
            mSchemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(mName, mSchemaVersion);
        }
    }
}
