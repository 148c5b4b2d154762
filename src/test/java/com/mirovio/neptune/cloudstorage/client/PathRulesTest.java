/*
 * Server-free tests of the path rules: URL parsing in AwsS3Path and GCPStoragePath, the local path
 * mapping in CloudClientHelper and URLCodec's round trip. Each test builds its inputs directly and
 * checks the derived parts.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.cloudstorage.client.awss3.AwsS3Path;
import com.mirovio.neptune.cloudstorage.client.gcp.GCPStoragePath;
import com.mirovio.neptune.common.util.URLCodec;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathRulesTest {

    @Test
    void awsS3PathReadsVirtualHostedUrls() throws MalformedURLException {
        // The host labels are my, bucket, s3, us-west-2, amazonaws, com: the S3 label sits at
        // index 2, so the bucket is "my.bucket" and the next label is the region.
        AwsS3Path path = new AwsS3Path("https://my.bucket.s3.us-west-2.amazonaws.com/media/show/a.mp4");
        assertEquals("my.bucket", path.getBucketName());
        assertEquals("media/show/a.mp4", path.getObjectKey());
        assertEquals("us-west-2", path.getRegion());
        assertEquals("https://my.bucket.s3.us-west-2.amazonaws.com", path.getBasePath());
        assertEquals("a.mp4", path.getLastPrefix());
        assertFalse(path.isPathStyle());

        // "s3" followed directly by "amazonaws" has no region label, so us-east-1 applies, in both
        // styles.
        assertEquals("us-east-1", new AwsS3Path("https://bucket.s3.amazonaws.com/a").getRegion());
        // The dashed label holds the region, and the trailing "/" still gives last prefix "show".
        AwsS3Path dashed = new AwsS3Path("https://bucket.s3-eu-west-1.amazonaws.com/media/show/");
        assertEquals("eu-west-1", dashed.getRegion());
        assertEquals("show", dashed.getLastPrefix());
    }

    @Test
    void awsS3PathReadsPathStyleUrls() throws MalformedURLException {
        // The S3 label comes first, so this is path style: the bucket is the first path segment
        // and the base path includes it.
        AwsS3Path path = new AwsS3Path("https://s3.us-west-2.amazonaws.com/bucket/media/show/a.mp4");
        assertEquals("bucket", path.getBucketName());
        assertEquals("media/show/a.mp4", path.getObjectKey());
        assertEquals("us-west-2", path.getRegion());
        assertEquals("https://s3.us-west-2.amazonaws.com/bucket", path.getBasePath());
        assertTrue(path.isPathStyle());
        // toCloudFile joins base path and key, giving the input URL back.
        ICloudFile file = path.toCloudFile(null);
        assertEquals("https://s3.us-west-2.amazonaws.com/bucket/media/show/a.mp4", file.getFilePath());
        assertEquals("/media/show/a.mp4", file.getRelativeFilePath());
        assertEquals("a.mp4", file.getFileName());
        assertEquals("us-east-1", new AwsS3Path("https://s3.amazonaws.com/bucket/a").getRegion());
    }

    @Test
    void gcpStoragePathReadsBothUrlStyles() throws MalformedURLException {
        GCPStoragePath pathStyle = new GCPStoragePath("https://storage.googleapis.com/bucket/media/show/a.mp4");
        assertEquals("bucket", pathStyle.getBucketName());
        assertEquals("media/show/a.mp4", pathStyle.getObjectName());
        assertEquals("https://storage.googleapis.com/bucket", pathStyle.getBasePath());
        assertEquals("a.mp4", pathStyle.getLastPrefix());
        assertTrue(pathStyle.isPathStyle());
        assertEquals("https://storage.googleapis.com/bucket/media/show/a.mp4", pathStyle.toCloudFile(null).getFilePath());

        // Everything before ".storage.googleapis.com" is the bucket, dots included; the folder
        // name keeps its trailing "/".
        GCPStoragePath virtualHosted = new GCPStoragePath("https://my.bucket.storage.googleapis.com/media/show/");
        assertEquals("my.bucket", virtualHosted.getBucketName());
        assertEquals("media/show/", virtualHosted.getObjectName());
        assertEquals("https://my.bucket.storage.googleapis.com", virtualHosted.getBasePath());
        assertEquals("show", virtualHosted.getLastPrefix());
        assertFalse(virtualHosted.isPathStyle());
    }

    @Test
    void malformedPathsAreRejected() {
        assertThrows(MalformedURLException.class, () -> new AwsS3Path("not a url"));
        assertThrows(MalformedURLException.class, () -> new AwsS3Path("https://example.com/bucket/a"));
        assertThrows(MalformedURLException.class, () -> new AwsS3Path("https://s3.amazonaws.com/"));
        assertThrows(MalformedURLException.class, () -> new GCPStoragePath("not a url"));
        // example.com matches neither GCS host form.
        assertThrows(MalformedURLException.class, () -> new GCPStoragePath("https://example.com/bucket/a"));
    }

    @Test
    void folderDownloadMapsListedNamesBelowTheLocalRoot(@TempDir Path localRoot) {
        // Depth 2 drops "media" and "show", so only the folder "a" is made below the root.
        CloudClientHelper.createFolders(localRoot, 2, "/media/show/a/b.mp4");
        assertTrue(Files.isDirectory(localRoot.resolve("a")));
        assertEquals(localRoot.resolve("a/b.mp4").toString(),
                CloudClientHelper.buildLocalFilePath(localRoot.toString(), 2, Paths.get("/media/show/a/b.mp4")));
        // A file directly in the folder maps straight below the root.
        assertEquals(localRoot.resolve("c.mp4").toString(),
                CloudClientHelper.buildLocalFilePath(localRoot.toString(), 2, Paths.get("/media/show/c.mp4")));
    }

    @Test
    void urlCodecEncodesPathSegmentsAndDecodesThemBack() {
        String url = "https://bucket.s3.amazonaws.com/my show/a+b ä.mp4";
        String encoded = URLCodec.encodeUrl(url);
        // The spaces and the two UTF-8 bytes of "ä" are percent-encoded while "+" stays, and
        // decoding restores the input because decodeUrl keeps "+" literal.
        assertEquals("https://bucket.s3.amazonaws.com/my%20show/a+b%20%C3%A4.mp4", encoded);
        assertEquals(url, URLCodec.decodeUrl(encoded));
    }
}
