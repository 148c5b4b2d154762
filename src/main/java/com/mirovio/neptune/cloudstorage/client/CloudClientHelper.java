/*
 * Turns a name from a cloud folder listing into a local file path and creates the folders that
 * path needs. buildLocalFilePath drops the first parentPathDepth names of the listed name and
 * resolves the rest against the local root. createFolders runs the same mapping and creates the
 * parents of the result, so a caller makes the folders before writing to the returned path. Both
 * methods are static and keep no state.
 */
package com.mirovio.neptune.cloudstorage.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Maps the files listed under a cloud folder to local paths. The first parentPathDepth names of a
 * listed name are the cloud folder itself and are dropped. For example, the folder "media/show"
 * (depth 2) downloaded to "/tmp/out" writes "/media/show/a/b.mp4" to "/tmp/out/a/b.mp4".
 */
public final class CloudClientHelper {

    private CloudClientHelper() {
    }

    /**
     * Creates the local folders that the listed file is written into, e.g. "/tmp/out/a".
     */
    public static void createFolders(Path localRoot, int parentPathDepth, String listedName) {
        // The listed name is parsed as a Path, so it splits exactly as in buildLocalFilePath and
        // gives the file the caller will later write.
        Path localFile = Paths.get(buildLocalFilePath(localRoot.toString(), parentPathDepth, Paths.get(listedName)));
        try {
            // Creates every missing folder on the way and does not fail on ones that exist, so
            // files of one folder can call this repeatedly; the IOException is rethrown unchecked.
            Files.createDirectories(localFile.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create folders for " + localFile, e);
        }
    }

    /**
     * @return the local path that the listed file is written to, e.g. "/tmp/out/a/b.mp4"
     */
    public static String buildLocalFilePath(String localRoot, int parentPathDepth, Path listedName) {
        // A root "/" is not one of a path's names, so "/media/show/a/b.mp4" has four names and
        // depth 2 keeps subpath(2, 4) = "a/b.mp4". A depth at or above the name count leaves an
        // empty range, which Path.subpath rejects with IllegalArgumentException.
        Path relativePath = listedName.subpath(parentPathDepth, listedName.getNameCount());
        return Paths.get(localRoot).resolve(relativePath).toString();
    }
}
