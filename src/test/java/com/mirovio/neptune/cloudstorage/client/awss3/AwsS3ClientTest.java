/*
 * Runs the shared CloudStorageClientJobs against AwsS3Client and adds S3-only tests: local file
 * and folder uploads, stream uploads with and without a length, path helpers, error wrapping,
 * listings beyond one page, and use after close. startServer starts the server, points the SDK at
 * it and fills the inherited static fields before any test; stopServer stops it after all.
 */
package com.mirovio.neptune.cloudstorage.client.awss3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.cloudstorage.client.CloudStorageClientJobs;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.awss3.exception.AwsS3ClientException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.gaul.s3proxy.BlobStores;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.blobstore.BlobStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;

/**
 * Runs AwsS3Client against S3Proxy, an S3 server started here on 127.0.0.1 with an in-memory
 * store. The SDK reaches it through the aws.endpointUrlS3 setting; paths keep their real form.
 */
class AwsS3ClientTest extends CloudStorageClientJobs {
    private static final String ACCESS_KEY = "test-access-key";
    private static final String SECRET_KEY = "test-secret-key";
    private static S3Proxy s3Proxy;

    @BeforeAll
    static void startServer() throws Exception {
        // The "transient" store keeps blobs in memory, so every run starts empty; the bucket the
        // tests use is created first.
        BlobStore blobStore = BlobStores.create("transient", new Properties());
        blobStore.createContainer("media-bucket");
        // Port 0 lets the system pick a free port, read back with getPort; the credentials must
        // match those given to AwsS3Client.
        s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .build();
        s3Proxy.start();
        // Polls every 10 ms until the state is STARTED, so no request is sent before that.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        // Both properties are set before AwsS3Client is made: the endpoint one sends SDK requests
        // to the local server while URLs keep their real host, and checksums are computed only
        // where an operation requires them.
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + s3Proxy.getPort());
        System.setProperty("aws.requestChecksumCalculation", "when_required");
        client = new AwsS3Client(ACCESS_KEY, SECRET_KEY);
        // Virtual-hosted with no region label, which AwsS3Path reads as bucket media-bucket in
        // us-east-1.
        base = "https://media-bucket.s3.amazonaws.com/";
        expiresParameter = "X-Amz-Expires";
        // Modification times are compared in milliseconds.
        lastModifiedTicksPerSecond = 1000;
    }

    @AfterAll
    static void stopServer() throws Exception {
        s3Proxy.stop();
    }

    @Test
    void uploadsLocalFileAndFolder() throws IOException {
        Path file = Files.writeString(tempDir.resolve("a.txt"), "file");
        client.upload(base + "up/a.txt", file.toString());
        assertEquals("file", read("up/a.txt"));

        Path folder = Files.createDirectories(tempDir.resolve("folder/sub"));
        Files.writeString(folder.resolve("b.txt"), "deep");
        Files.writeString(folder.getParent().resolve("c.txt"), "top");
        // The two-argument upload of a local folder sends its whole tree, sub folders included,
        // below the cloud path.
        client.upload(base + "up/folder", folder.getParent().toString());
        assertEquals("deep", read("up/folder/sub/b.txt"));
        assertEquals("top", read("up/folder/c.txt"));
    }

    @Test
    void uploadsFromStreams() {
        byte[] data = "sized".getBytes(StandardCharsets.UTF_8);
        TransferOptions options = new TransferOptions();
        options.setContentLength((long) data.length);
        client.upload(base + "stream/sized.txt", new ByteArrayInputStream(data), options);
        // The first upload states its length; the second keeps the default 0 for unknown.
        client.upload(base + "stream/unsized.txt", new ByteArrayInputStream("unsized".getBytes(StandardCharsets.UTF_8)), new TransferOptions());
        assertEquals("sized", read("stream/sized.txt"));
        assertEquals("unsized", read("stream/unsized.txt"));
    }

    @Test
    void helpsWithPaths() {
        assertTrue(client.isClientQualified(base + "a.txt"));
        // A Google Cloud Storage URL is not qualified for this client.
        assertFalse(client.isClientQualified("https://storage.googleapis.com/media-bucket/a.txt"));
        assertEquals("https://media-bucket.s3.amazonaws.com", client.getBasePath(base + "a/b.txt"));
        // The base path follows the style: host only when virtual-hosted, host plus bucket when
        // path style.
        assertEquals("https://s3.us-west-2.amazonaws.com/media-bucket", client.getBasePath("https://s3.us-west-2.amazonaws.com/media-bucket/a.txt"));
    }

    @Test
    void failsOnMalformedPathsAndMissingKeys() {
        // A malformed URL and a missing key both surface as AwsS3ClientException.
        assertThrows(AwsS3ClientException.class, () -> client.exists("not a url"));
        assertThrows(AwsS3ClientException.class, () -> client.getSize(base + "missing.txt"));
        assertThrows(AwsS3ClientException.class, () -> client.getMD5ChecksumByShortcut(base + "missing.txt"));
    }

    @Test
    void listsAndDeletesFoldersOfMoreThanOnePage() {
        List<CompletableFuture<PutObjectResponse>> puts = new ArrayList<>();
        // Keys many/0 to many/1000 make 1001, more than the 1000 keys one S3 list page holds, so
        // listing and deleting must follow further pages.
        for (int i = 0; i <= 1000; i++) {
            String key = "many/" + i;
            // Put straight through the shared async SDK client, all in flight at once, and joined
            // before listing.
            puts.add(AwsS3Client.getInstance().putObject(b -> b.bucket("media-bucket").key(key), AsyncRequestBody.fromString("x")));
        }
        CompletableFuture.allOf(puts.toArray(new CompletableFuture[0])).join();
        assertEquals(1001, client.listFileName(base + "many").size());
        client.delete(base + "many");
        assertFalse(client.isDirectory(base + "many"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closedSharedClientIsBuiltAgain() {
        client.close();
        // The closed shared client must be built again on the next call, and a fresh AwsS3Client
        // works too; nothing was put at a.txt, so both return false.
        assertFalse(client.exists(base + "a.txt"));
        assertFalse(new AwsS3Client(ACCESS_KEY, SECRET_KEY).exists(base + "a.txt"));
    }
}
