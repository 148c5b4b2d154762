/*
 * Google Cloud Storage form of ICloudFile: a holder whose values are fixed at construction, made
 * by GCPStoragePath.toCloudFile.
 */
package com.mirovio.neptune.cloudstorage.client.gcp;

import com.mirovio.neptune.cloudstorage.client.ICloudFile;

import java.util.Map;

public class GCPCloudFile implements ICloudFile {
    private final String fileName;
    private final String filePath;
    private final String relativeFilePath;
    private final Map<String, String> properties;

    public GCPCloudFile(String fileName, String filePath, String relativeFilePath, Map<String, String> properties) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.relativeFilePath = relativeFilePath;
        // The map is kept by reference, not copied, and may be null.
        this.properties = properties;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }
}
