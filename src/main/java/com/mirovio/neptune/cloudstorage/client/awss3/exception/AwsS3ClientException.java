/*
 * Unchecked error for failures of the S3 client, with the underlying cause kept.
 */
package com.mirovio.neptune.cloudstorage.client.awss3.exception;

public class AwsS3ClientException extends RuntimeException {

    public AwsS3ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
