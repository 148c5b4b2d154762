/*
 * Parses a Google Cloud Storage URL into bucket, object name and base path in the constructor,
 * which either resolves the instance fully or throws MalformedURLException. The host alone picks
 * the style: exactly storage.googleapis.com puts the bucket in the first path segment, a host
 * ending in ".storage.googleapis.com" holds the bucket before that suffix, and any other host is
 * rejected. toCloudFile rebuilds the full and bucket-relative paths.
 */
package com.mirovio.neptune.cloudstorage.client.gcp;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * A Google Cloud Storage object URL, in either style: path style
 * "https://storage.googleapis.com/bucket/a/b.txt" (base path "https://storage.googleapis.com/bucket"),
 * or virtual-hosted "https://bucket.storage.googleapis.com/a/b.txt" (base path
 * "https://bucket.storage.googleapis.com"). Base path + "/" + object name gives the URL back.
 */
public class GCPStoragePath {
    private static final String GCP_HOST = "storage.googleapis.com";

    private final String bucketName;
    private final String objectName;
    private final String basePath;
    private final boolean pathStyle;

    public GCPStoragePath(String cloudFilePath) throws MalformedURLException {
        URL url = new URL(cloudFilePath);
        String host = url.getHost();
        String hostBase = url.getProtocol() + "://" + url.getAuthority();
        // Dropping the leading "/" lets base path + "/" + object name rebuild the URL.
        String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
        pathStyle = GCP_HOST.equals(host);
        if (pathStyle) {
            int bucketEnd = path.indexOf('/');
            bucketName = bucketEnd < 0 ? path : path.substring(0, bucketEnd);
            objectName = bucketEnd < 0 ? "" : path.substring(bucketEnd + 1);
            basePath = hostBase + "/" + bucketName;
        } else if (host.endsWith("." + GCP_HOST)) {
            // Cuts the suffix and its dot: "my.bucket.storage.googleapis.com" is 32 characters,
            // minus 22 and 1 leaves "my.bucket".
            bucketName = host.substring(0, host.length() - GCP_HOST.length() - 1);
            objectName = path;
            basePath = hostBase;
        } else {
            throw new MalformedURLException("Not a Google Cloud Storage URL: " + cloudFilePath);
        }
        if (bucketName.isEmpty()) {
            throw new MalformedURLException("No bucket in Google Cloud Storage URL: " + cloudFilePath);
        }
    }

    /**
     * @return the last name of a path, e.g. "b.txt" for "/a/b.txt", or "" for an empty path
     */
    public static String getFileNameFromPath(String path) {
        // Path drops a trailing "/", so "media/show/" ends in "show"; a root such as "/" has no
        // file name and maps to "".
        Path fileName = Paths.get(path).getFileName();
        return fileName == null ? "" : fileName.toString();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    /**
     * @return the last name of the object name, e.g. "show" for "media/show/"
     */
    public String getLastPrefix() {
        return getFileNameFromPath(objectName);
    }

    public String getBasePath() {
        return basePath;
    }

    public boolean isPathStyle() {
        return pathStyle;
    }

    public GCPCloudFile toCloudFile(Map<String, String> properties) {
        return new GCPCloudFile(getFileNameFromPath(objectName), basePath + "/" + objectName, "/" + objectName, properties);
    }
}
