package com.mirovio.neptune.cloudstorage.client.gcp.exception;

/**
 * Unchecked error for failures of the Google Cloud Storage client, with the cause kept.
 */
public class GCPStorageClientException extends RuntimeException {

    public GCPStorageClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
