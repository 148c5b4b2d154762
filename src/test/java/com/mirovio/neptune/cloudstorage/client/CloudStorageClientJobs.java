/*
 * Behaviour tests written once against ICloudStorageClient and inherited by each provider's test
 * class. The subclass's @BeforeAll fills the static fields, and every test builds URLs as base +
 * key through put and read, so all tests share one bucket and stay apart by their own key prefix
 * (down/, copy/, list/ and so on). Tests without @Order run before one marked
 * @Order(Integer.MAX_VALUE), which lets a subclass close the shared client last. Times are
 * compared in the unit the subclass gives.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs both clients do alike, run through ICloudStorageClient as a caller uses it. Each subclass
 * starts its server, makes its client and sets the static fields below before the tests run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public abstract class CloudStorageClientJobs {
    /**
     * Shared by every test, including subclass ones; set once before any test runs.
     */
    protected static ICloudStorageClient client;
    /** The bucket's URL in its real form, ending in "/". */
    protected static String base;
    /** The signed URL's lifetime parameter, e.g. "X-Amz-Expires". */
    protected static String expiresParameter;
    /** The unit of getLastModifiedTime, in ticks per second. */
    protected static long lastModifiedTicksPerSecond;

    @TempDir
    protected Path tempDir;

    protected static void put(String key, String content) {
        // Passes null transfer options, so each client must accept null here.
        client.upload(base + key, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), null);
    }

    protected static String read(String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloads into memory and decodes as UTF-8, the encoding put uses.
        client.download(base + key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void downloadsAsStream() throws IOException {
        put("down/a.txt", "content");
        assertEquals("content", read("down/a.txt"));
        // The stream form must give the same bytes as the OutputStream form; try-with-resources
        // closes the stream here.
        try (InputStream in = client.download(base + "down/a.txt")) {
            assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void downloadsObjectAndFolderToLocalPaths() throws IOException {
        put("media/show/a.txt", "a");
        put("media/show/x/b.txt", "b");
        // A single object is written to exactly the given local file name.
        client.download(base + "media/show/a.txt", tempDir.resolve("one.txt").toString());
        assertEquals("a", Files.readString(tempDir.resolve("one.txt")));

        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(true);
        // For the folder "media/show" its own names are dropped: a.txt lands directly in out and
        // x/b.txt keeps its sub folder, as CloudClientHelper.buildLocalFilePath maps names with
        // depth 2.
        client.download(base + "media/show", tempDir.resolve("out").toString(), options);
        assertEquals("a", Files.readString(tempDir.resolve("out/a.txt")));
        assertEquals("b", Files.readString(tempDir.resolve("out/x/b.txt")));
    }

    @Test
    void copiesObjectsAndFolders() {
        put("copy/in/clips/x.txt", "x");
        client.copy(base + "copy/in/clips/x.txt", base + "copy/single.txt");
        assertEquals("x", read("copy/single.txt"));
        put("copy/in/y.txt", "y");
        // Copying onto an existing object replaces it: single.txt first holds "x", then "y".
        client.copy(base + "copy/in/y.txt", base + "copy/single.txt");
        assertEquals("y", read("copy/single.txt"));

        client.copy(base + "copy/in/clips", base + "copy/out/");
        assertEquals("x", read("copy/out/clips/x.txt"));
        client.copy(base + "copy/in/clips", base + "copy/renamed");
        assertEquals("x", read("copy/renamed/x.txt"));
        assertTrue(client.exists(base + "copy/in/clips/x.txt"));
        // The parent "videoclips" ends in the source's name "clips", and the copy must still land
        // at copy/out/clips/z.txt, keeping only the source's last name.
        put("copy/videoclips/clips/z.txt", "z");
        client.copy(base + "copy/videoclips/clips", base + "copy/out/");
        assertEquals("z", read("copy/out/clips/z.txt"));
    }

    @Test
    void appendsBlocks() {
        // Each blockSize equals its stream's byte length, 3 and 2.
        client.uploadBlock(base + "block.txt", new ByteArrayInputStream("blo".getBytes(StandardCharsets.UTF_8)), 3L, true);
        client.uploadBlock(base + "block.txt", new ByteArrayInputStream("ck".getBytes(StandardCharsets.UTF_8)), 2L, false);
        assertEquals("block", read("block.txt"));
    }

    @Test
    void movesObject() {
        put("move/a.txt", "moved");
        client.move(base + "move/a.txt", base + "move/b.txt");
        assertEquals("moved", read("move/b.txt"));
        // Unlike copy, a move removes the source.
        assertFalse(client.exists(base + "move/a.txt"));
    }

    @Test
    void deletesObjectAndFolder() {
        put("del/a.txt", "a");
        put("del/dir/b.txt", "b");
        put("del/dir/c.txt", "c");
        client.delete(base + "del/a.txt");
        assertFalse(client.exists(base + "del/a.txt"));
        // Deleting a folder path removes every key below it, so the prefix no longer counts as a
        // folder.
        client.delete(base + "del/dir");
        assertFalse(client.isDirectory(base + "del/dir"));
    }

    @Test
    void listsDirectChildrenSubFoldersAndFilteredFiles() {
        put("list/a.txt", "aa");
        put("list/b.mp4", "b");
        put("list/s1/c.txt", "c");
        put("list/s1/s2/d.txt", "d");
        // Default options give only direct children, as paths below the bucket starting with "/".
        assertEquals(List.of("/list/a.txt", "/list/b.mp4"), client.listFileName(base + "list"));

        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(true);
        options.setMaxSubFolderDepth(1);
        // Depth 1 reaches one sub folder level: s1/c.txt is included, s1/s2/d.txt is not.
        assertEquals(List.of("/list/a.txt", "/list/b.mp4", "/list/s1/c.txt"), client.listFileName(base + "list", options));

        options.setCloudFileFilter(file -> file.getFileName().endsWith(".txt"));
        // The filter drops b.mp4, and a folder path ending in "/" is accepted too.
        List<ICloudFile> files = client.list(base + "list/", options);
        assertEquals(List.of("/list/a.txt", "/list/s1/c.txt"), files.stream().map(ICloudFile::getRelativeFilePath).toList());
        assertEquals(base + "list/a.txt", files.get(0).getFilePath());
        // "aa" is two bytes, so the size property is the string "2".
        assertEquals("2", files.get(0).getProperties().get("size"));
        assertTrue(files.get(0).getProperties().containsKey("lastModified"));
    }

    @Test
    void givesFileFacts() throws Exception {
        put("facts/a.txt", "checksum");
        ICloudFile file = client.getFile(base + "facts/a.txt");
        assertEquals("a.txt", file.getFileName());
        assertEquals("/facts/a.txt", file.getRelativeFilePath());
        // "checksum" is 8 ASCII bytes, so the size string is "8".
        assertEquals("8", client.getSize(base + "facts/a.txt"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("checksum".getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(md5), client.getMD5ChecksumByShortcut(base + "facts/a.txt"));
        // The current time in the provider's unit: with 1000 ticks per second this is plain
        // milliseconds, and the check allows 5 seconds, 5000 ticks, either way.
        long now = System.currentTimeMillis() * lastModifiedTicksPerSecond / 1000;
        long lastModified = Long.parseLong(client.getLastModifiedTime(base + "facts/a.txt"));
        assertTrue(Math.abs(now - lastModified) <= 5 * lastModifiedTicksPerSecond, lastModified + " is not near " + now);
    }

    @Test
    void checksExistenceAndFolders() {
        put("exists/dir/a.txt", "a");
        assertTrue(client.exists(base + "exists/dir/a.txt"));
        // A folder prefix is not an object, so exists is false for it while isDirectory is true.
        assertFalse(client.exists(base + "exists/dir"));
        assertFalse(client.exists(base + "exists/missing.txt"));
        assertTrue(client.isDirectory(base + "exists/dir"));
        assertFalse(client.isDirectory(base + "exists/dir/a.txt"));
        // isDirectory needs a key below the prefix; a missing prefix and an object both give
        // false.
        assertFalse(client.isDirectory(base + "exists/missing"));
    }

    @Test
    void encodesAndDecodesUrls() {
        // Only path segments change: the space becomes %20 and base, host included, is kept.
        assertEquals(base + "my%20show/a.txt", client.encodeUrl(base + "my show/a.txt"));
        assertEquals(base + "my show/a.txt", client.decodeUrl(base + "my%20show/a.txt"));
    }

    @Test
    void generatesSignedUrlTokens() {
        // One day by default, in seconds 86400; two days give 172800.
        assertTrue(client.generateSASToken(base + "a.txt").contains(expiresParameter + "=86400"));
        assertTrue(client.generateSASToken(base + "a.txt", 2).contains(expiresParameter + "=172800"));
        AzureBlobTokenProperties properties = new AzureBlobTokenProperties();
        // 90 whole minutes are still ahead when the client reads the clock, and round up to 2 hours.
        properties.setKeyExpiry(OffsetDateTime.now().plusMinutes(91));
        assertTrue(client.generateSASToken(base + "a.txt", properties).contains(expiresParameter + "=7200"));

        // Zero days and an expiry already past both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.generateSASToken(base + "a.txt", 0));
        properties.setKeyExpiry(OffsetDateTime.now().minusMinutes(1));
        assertThrows(IllegalArgumentException.class, () -> client.generateSASToken(base + "a.txt", properties));
    }
}
