/*
 * Stand-in for com.google.android.gms.drive.MetadataChangeSet (Google Drive Android API).
 * API given: new MetadataChangeSet.Builder().setTitle(String).setMimeType(String).build(),
 * getTitle().
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Ignores the MIME type, which the real builder records in the change set.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
