package com.mirovio.neptune.cloudstorage.client.gcp;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.cloudstorage.client.CloudStorageClientJobs;
import com.mirovio.neptune.cloudstorage.client.gcp.exception.GCPStorageClientException;

import gcsstub.GcsStandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs GCPStorageClient against GcsStandInServer (stubs/), a stand-in for the GCS JSON API on
 * 127.0.0.1. The client reaches it through the gcp.storage.host setting and a service-account file
 * whose key is generated here and whose token_uri is on the stand-in; paths keep their real form.
 */
class GCPStorageClientTest extends CloudStorageClientJobs {
    private static GcsStandInServer server;

    @TempDir
    static Path configDir;

    @BeforeAll
    static void startServer() throws Exception {
        server = GcsStandInServer.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String privateKey = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        Path config = Files.writeString(configDir.resolve("gcp-config.json"), "{\"type\": \"service_account\","
                + " \"project_id\": \"test-project\", \"private_key_id\": \"test-key\", \"private_key\": \"" + privateKey + "\","
                + " \"client_email\": \"tester@test-project.iam.gserviceaccount.com\", \"client_id\": \"1\","
                + " \"token_uri\": \"" + server.getHost() + "/token\"}");
        System.setProperty("gcp.storage.host", server.getHost());
        client = new GCPStorageClient(config.toString());
        base = "https://storage.googleapis.com/media-bucket/";
        expiresParameter = "X-Goog-Expires";
        lastModifiedTicksPerSecond = 1;
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void uploadsLocalFile() throws IOException {
        Path file = Files.writeString(tempDir.resolve("a.txt"), "file");
        client.upload(base + "up/a.txt", file.toString());
        assertEquals("file", read("up/a.txt"));
    }

    @Test
    void uploadsFromStreams() {
        String large = "0123456789".repeat(2500);
        client.upload(base + "stream/large.txt", new ByteArrayInputStream(large.getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(large, read("stream/large.txt"));
    }

    @Test
    void helpsWithPaths() {
        assertTrue(client.isClientQualified(base + "a.txt"));
        assertFalse(client.isClientQualified("https://media-bucket.s3.amazonaws.com/a.txt"));
        assertEquals("https://storage.googleapis.com/media-bucket", client.getBasePath(base + "a/b.txt"));
        assertEquals("https://media-bucket.storage.googleapis.com", client.getBasePath("https://media-bucket.storage.googleapis.com/a.txt"));
    }

    @Test
    void failsOnMalformedPathsMissingFilesAndLongTokens() {
        assertThrows(GCPStorageClientException.class, () -> client.getBasePath("not a url"));
        assertThrows(GCPStorageClientException.class, () -> client.upload(base + "a.txt", tempDir.resolve("missing.txt").toString()));
        assertNull(client.getSize(base + "missing.txt"));
        assertThrows(GCPStorageClientException.class, () -> client.download(base + "missing.txt", new ByteArrayOutputStream()));
        assertThrows(GCPStorageClientException.class, () -> client.generateSASToken(base + "a.txt", 8));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeClosesTheSharedStorage() {
        assertDoesNotThrow(client::close);
    }
}
