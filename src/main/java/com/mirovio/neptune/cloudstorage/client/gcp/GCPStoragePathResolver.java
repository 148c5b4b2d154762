package com.mirovio.neptune.cloudstorage.client.gcp;

import java.net.MalformedURLException;

/**
 * Only wraps the GCPStoragePath constructor, so parsing can be reached through an instance.
 */
public class GCPStoragePathResolver {

    public GCPStoragePath resolve(String cloudFilePath) throws MalformedURLException {
        return new GCPStoragePath(cloudFilePath);
    }
}
