/*
 * Parses an S3 object URL into bucket, key, region and base path in the constructor, so an
 * instance is either fully resolved or MalformedURLException was thrown. The host is split into
 * dot-separated labels and scanned for the first that is "s3" or starts with "s3-"; its position
 * decides the URL style and the label after it the region. toCloudFile rebuilds the full and
 * bucket-relative paths from these parts.
 */
package com.mirovio.neptune.cloudstorage.client.awss3;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * An S3 object URL, in either style:
 * virtual-hosted "https://bucket.s3.us-west-2.amazonaws.com/a/b.txt" (base path
 * "https://bucket.s3.us-west-2.amazonaws.com"), or path style
 * "https://s3.us-west-2.amazonaws.com/bucket/a/b.txt" (base path
 * "https://s3.us-west-2.amazonaws.com/bucket"). Base path + "/" + object key gives the URL back.
 */
public class AwsS3Path {
    private static final String DEFAULT_REGION = "us-east-1";
    private static final String S3_LABEL = "s3";
    private static final String S3_REGION_LABEL_PREFIX = "s3-";

    private final String bucketName;
    private final String objectKey;
    private final String basePath;
    private final String region;
    private final boolean pathStyle;

    public AwsS3Path(String cloudFilePath) throws MalformedURLException {
        URL url = new URL(cloudFilePath);
        String[] hostLabels = url.getHost().split("\\.");
        // Scans left to right, so for "my.bucket.s3.us-west-2.amazonaws.com" the index stops at 2,
        // after the two bucket labels.
        int s3LabelIndex = 0;
        while (s3LabelIndex < hostLabels.length && !isS3Label(hostLabels[s3LabelIndex])) {
            s3LabelIndex++;
        }
        // Rejects a host with no S3 label (index equals the label count, as for "example.com") or
        // with it last, since the next label is read below.
        if (s3LabelIndex >= hostLabels.length - 1) {
            throw new MalformedURLException("Not an S3 URL: " + cloudFilePath);
        }

        String s3Label = hostLabels[s3LabelIndex];
        String nextLabel = hostLabels[s3LabelIndex + 1];
        // A dashed label holds the region itself ("s3-eu-west-1" gives "eu-west-1"); otherwise the
        // next label is the region, except that "s3.amazonaws.com" has none and gets us-east-1.
        if (s3Label.startsWith(S3_REGION_LABEL_PREFIX)) {
            region = s3Label.substring(S3_REGION_LABEL_PREFIX.length());
        } else {
            region = "amazonaws".equals(nextLabel) ? DEFAULT_REGION : nextLabel;
        }

        String hostBase = url.getProtocol() + "://" + url.getAuthority();
        // Dropping the leading "/" keeps the key free of one, so base path + "/" + key rebuilds
        // the URL.
        String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
        // An S3 label in first place leaves no host label for a bucket, so the bucket is the first
        // path segment; "bucket" alone, with no "/" after it, gets an empty key.
        pathStyle = s3LabelIndex == 0;
        if (pathStyle) {
            int bucketEnd = path.indexOf('/');
            bucketName = bucketEnd < 0 ? path : path.substring(0, bucketEnd);
            objectKey = bucketEnd < 0 ? "" : path.substring(bucketEnd + 1);
            basePath = hostBase + "/" + bucketName;
        } else {
            // Every label before the S3 label is the bucket, so a dotted name stays whole:
            // "my.bucket".
            bucketName = String.join(".", Arrays.copyOfRange(hostLabels, 0, s3LabelIndex));
            objectKey = path;
            basePath = hostBase;
        }
        if (bucketName.isEmpty()) {
            throw new MalformedURLException("No bucket in S3 URL: " + cloudFilePath);
        }
    }

    private static boolean isS3Label(String hostLabel) {
        return S3_LABEL.equals(hostLabel) || hostLabel.startsWith(S3_REGION_LABEL_PREFIX);
    }

    /**
     * @return the last name of a path, e.g. "b.txt" for "/a/b.txt", or "" for an empty path
     */
    public static String getFileNameFromPath(String path) {
        // Path drops a trailing "/", so "media/show/" ends in "show"; getFileName is null for a
        // root such as "/", which maps to "".
        Path fileName = Paths.get(path).getFileName();
        return fileName == null ? "" : fileName.toString();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    /**
     * @return the last name of the object key, e.g. "show" for "media/show/"
     */
    public String getLastPrefix() {
        return getFileNameFromPath(objectKey);
    }

    public String getBasePath() {
        return basePath;
    }

    public String getRegion() {
        return region;
    }

    public boolean isPathStyle() {
        return pathStyle;
    }

    public AwsS3CloudFile toCloudFile(Map<String, String> properties) {
        return new AwsS3CloudFile(getFileNameFromPath(objectKey), basePath + "/" + objectKey, "/" + objectKey, properties);
    }
}
