/*
 * One listed cloud object, as returned by list and getFile, with its name, two forms of its path
 * and its metadata as strings.
 */
package com.mirovio.neptune.cloudstorage.client;

import java.util.Map;

/**
 * A file listed in cloud storage.
 */
public interface ICloudFile {

    /**
     * The last name of the path, e.g. "a.txt" for "/facts/a.txt".
     */
    String getFileName();

    /**
     * @return full path, including the storage endpoint and the bucket
     */
    String getFilePath();

    /**
     * @return path below the bucket, starting with "/"
     */
    String getRelativeFilePath();

    /**
     * @return file properties, holding "size" and "lastModified"
     */
    Map<String, String> getProperties();
}
