package com.mirovio.neptune.cloudstorage.client.awss3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.cloudstorage.client.FileOperationOptions;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.awss3.exception.AwsS3ClientException;
import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.gaul.s3proxy.BlobStores;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.blobstore.BlobStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs AwsS3Client against S3Proxy, an S3 server started here on 127.0.0.1 with an in-memory
 * store. The SDK reaches it through the aws.endpointUrlS3 setting; paths keep their real form.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AwsS3ClientTest {
    private static final String ACCESS_KEY = "test-access-key";
    private static final String SECRET_KEY = "test-secret-key";
    private static final String BASE = "https://media-bucket.s3.amazonaws.com/";
    private static S3Proxy s3Proxy;
    private static AwsS3Client client;

    @TempDir
    Path tempDir;

    @BeforeAll
    static void startServer() throws Exception {
        BlobStore blobStore = BlobStores.create("transient", new Properties());
        blobStore.createContainer("media-bucket");
        s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .build();
        s3Proxy.start();
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + s3Proxy.getPort());
        System.setProperty("aws.accessKeyId", ACCESS_KEY);
        System.setProperty("aws.secretAccessKey", SECRET_KEY);
        client = new AwsS3Client(ACCESS_KEY, SECRET_KEY);
    }

    @AfterAll
    static void stopServer() throws Exception {
        s3Proxy.stop();
    }

    private static void put(String key, String content) {
        client.upload(BASE + key, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), null);
    }

    private static String read(String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.download(BASE + key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void uploadsLocalFileAndFolder() throws IOException {
        Path file = Files.writeString(tempDir.resolve("a.txt"), "file");
        client.upload(BASE + "up/a.txt", file.toString());
        assertEquals("file", read("up/a.txt"));

        Path folder = Files.createDirectories(tempDir.resolve("folder/sub"));
        Files.writeString(folder.resolve("b.txt"), "deep");
        Files.writeString(folder.getParent().resolve("c.txt"), "top");
        client.upload(BASE + "up/folder", folder.getParent().toString());
        assertEquals("deep", read("up/folder/sub/b.txt"));
        assertEquals("top", read("up/folder/c.txt"));
    }

    @Test
    void uploadsFromStreams() {
        byte[] data = "sized".getBytes(StandardCharsets.UTF_8);
        TransferOptions options = new TransferOptions();
        options.setContentLength((long) data.length);
        client.upload(BASE + "stream/sized.txt", new ByteArrayInputStream(data), options);
        client.upload(BASE + "stream/unsized.txt", new ByteArrayInputStream("unsized".getBytes(StandardCharsets.UTF_8)), new TransferOptions());
        client.uploadBlock(BASE + "stream/block.txt", new ByteArrayInputStream("block".getBytes(StandardCharsets.UTF_8)), 5L, true);
        assertEquals("sized", read("stream/sized.txt"));
        assertEquals("unsized", read("stream/unsized.txt"));
        assertEquals("block", read("stream/block.txt"));
    }

    @Test
    void downloadsAsStream() throws IOException {
        put("down/a.txt", "content");
        assertEquals("content", read("down/a.txt"));
        try (InputStream in = client.download(BASE + "down/a.txt")) {
            assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void downloadsObjectAndFolderToLocalPaths() throws IOException {
        put("media/show/a.txt", "a");
        put("media/show/x/b.txt", "b");
        client.download(BASE + "media/show/a.txt", tempDir.resolve("one.txt").toString());
        assertEquals("a", Files.readString(tempDir.resolve("one.txt")));

        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(true);
        client.download(BASE + "media/show", tempDir.resolve("out").toString(), options);
        assertEquals("a", Files.readString(tempDir.resolve("out/a.txt")));
        assertEquals("b", Files.readString(tempDir.resolve("out/x/b.txt")));
    }

    @Test
    void copiesObjectAndFolders() {
        put("copy/in/clips/x.txt", "x");
        client.copy(BASE + "copy/in/clips/x.txt", BASE + "copy/single.txt");
        assertEquals("x", read("copy/single.txt"));

        client.copy(BASE + "copy/in/clips", BASE + "copy/out/");
        assertEquals("x", read("copy/out/clips/x.txt"));
        client.copy(BASE + "copy/in/clips", BASE + "copy/renamed");
        assertEquals("x", read("copy/renamed/x.txt"));
        assertTrue(client.exists(BASE + "copy/in/clips/x.txt"));
    }

    @Test
    void movesObject() {
        put("move/a.txt", "moved");
        client.move(BASE + "move/a.txt", BASE + "move/b.txt");
        assertEquals("moved", read("move/b.txt"));
        assertFalse(client.exists(BASE + "move/a.txt"));
    }

    @Test
    void deletesObjectAndFolder() {
        put("del/a.txt", "a");
        put("del/dir/b.txt", "b");
        put("del/dir/c.txt", "c");
        client.delete(BASE + "del/a.txt");
        assertFalse(client.exists(BASE + "del/a.txt"));
        client.delete(BASE + "del/dir");
        assertFalse(client.isDirectory(BASE + "del/dir"));
    }

    @Test
    void listsDirectChildrenSubFoldersAndFilteredFiles() {
        put("list/a.txt", "aa");
        put("list/b.mp4", "b");
        put("list/s1/c.txt", "c");
        put("list/s1/s2/d.txt", "d");
        assertEquals(List.of("/list/a.txt", "/list/b.mp4"), client.listFileName(BASE + "list"));

        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(true);
        options.setMaxSubFolderDepth(1);
        assertEquals(List.of("/list/a.txt", "/list/b.mp4", "/list/s1/c.txt"), client.listFileName(BASE + "list", options));

        options.setCloudFileFilter(file -> file.getFileName().endsWith(".txt"));
        List<ICloudFile> files = client.list(BASE + "list/", options);
        assertEquals(List.of("/list/a.txt", "/list/s1/c.txt"), files.stream().map(ICloudFile::getRelativeFilePath).toList());
        assertEquals(BASE + "list/a.txt", files.get(0).getFilePath());
        assertEquals("2", files.get(0).getProperties().get("size"));
        assertTrue(files.get(0).getProperties().containsKey("lastModified"));
    }

    @Test
    void givesFileFacts() throws Exception {
        long before = System.currentTimeMillis() - 2000;
        put("facts/a.txt", "checksum");
        ICloudFile file = client.getFile(BASE + "facts/a.txt");
        assertEquals("a.txt", file.getFileName());
        assertEquals("/facts/a.txt", file.getRelativeFilePath());
        assertEquals("8", client.getSize(BASE + "facts/a.txt"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("checksum".getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(md5), client.getMD5ChecksumByShortcut(BASE + "facts/a.txt"));
        long lastModified = Long.parseLong(client.getLastModifiedTime(BASE + "facts/a.txt"));
        assertTrue(lastModified >= before && lastModified <= System.currentTimeMillis() + 2000, "epoch millis");
    }

    @Test
    void checksExistenceAndFolders() {
        put("exists/dir/a.txt", "a");
        assertTrue(client.exists(BASE + "exists/dir/a.txt"));
        assertFalse(client.exists(BASE + "exists/dir"));
        assertFalse(client.exists(BASE + "exists/missing.txt"));
        assertTrue(client.isDirectory(BASE + "exists/dir"));
        assertFalse(client.isDirectory(BASE + "exists/dir/a.txt"));
        assertFalse(client.isDirectory(BASE + "exists/missing"));
    }

    @Test
    void helpsWithPathsAndUrls() {
        assertTrue(client.isClientQualified(BASE + "a.txt"));
        assertFalse(client.isClientQualified("https://storage.googleapis.com/bucket/a.txt"));
        assertEquals("https://media-bucket.s3.amazonaws.com", client.getBasePath(BASE + "a/b.txt"));
        assertEquals("https://s3.us-west-2.amazonaws.com/media-bucket", client.getBasePath("https://s3.us-west-2.amazonaws.com/media-bucket/a.txt"));
        assertEquals(BASE + "my%20show/a.txt", client.encodeUrl(BASE + "my show/a.txt"));
        assertEquals(BASE + "my show/a.txt", client.decodeUrl(BASE + "my%20show/a.txt"));
    }

    @Test
    void generatesSignedUrlTokens() {
        assertTrue(client.generateSASToken(BASE + "a.txt").contains("X-Amz-Expires=86400"));
        assertTrue(client.generateSASToken(BASE + "a.txt", 2).contains("X-Amz-Expires=172800"));
        AzureBlobTokenProperties properties = new AzureBlobTokenProperties();
        properties.setKeyExpiry(OffsetDateTime.now().plusMinutes(91));
        assertTrue(client.generateSASToken(BASE + "a.txt", properties).contains("X-Amz-Expires=7200"));

        assertThrows(IllegalArgumentException.class, () -> client.generateSASToken(BASE + "a.txt", 0));
        properties.setKeyExpiry(OffsetDateTime.now().minusMinutes(1));
        assertThrows(IllegalArgumentException.class, () -> client.generateSASToken(BASE + "a.txt", properties));
    }

    @Test
    void failsOnMalformedPathsAndMissingKeys() {
        assertThrows(AwsS3ClientException.class, () -> client.exists("not a url"));
        assertThrows(AwsS3ClientException.class, () -> client.getSize(BASE + "missing.txt"));
        assertThrows(AwsS3ClientException.class, () -> client.getMD5ChecksumByShortcut(BASE + "missing.txt"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeEndsTheSharedClient() {
        client.close();
        assertThrows(RuntimeException.class, () -> client.exists(BASE + "a.txt"));
    }
}
