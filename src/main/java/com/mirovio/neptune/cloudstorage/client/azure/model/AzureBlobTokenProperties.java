/*
 * Holds the expiry time of a signed-URL token, read by generateSASToken.
 */
package com.mirovio.neptune.cloudstorage.client.azure.model;

import java.time.OffsetDateTime;

/**
 * Properties of a signed-URL token.
 */
public class AzureBlobTokenProperties {
    /**
     * The shared tests expect a time 91 minutes ahead to give a 7200-second lifetime and a past
     * time to be rejected.
     */
    private OffsetDateTime keyExpiry;

    public OffsetDateTime getKeyExpiry() {
        return keyExpiry;
    }

    public void setKeyExpiry(OffsetDateTime keyExpiry) {
        this.keyExpiry = keyExpiry;
    }
}
