/*
 * Settings for one stream upload, holding only the stream length.
 */
package com.mirovio.neptune.cloudstorage.client;

public class TransferOptions {
    /**
     * Length of the uploaded stream in bytes; 0 when it is unknown.
     */
    private Long contentLength = 0L;

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }
}
