/*
 * Mutable settings for the folder-wide forms of ICloudStorageClient: whether and how deep sub
 * folders are followed, which listed files are kept, and a timeout. The setters do no checks, so
 * any value is stored as given.
 */
package com.mirovio.neptune.cloudstorage.client;

public class FileOperationOptions {
    /**
     * Deep enough for any key, and small enough that the start depth of a folder can be added to
     * it without overflow.
     */
    private static final int UNLIMITED_SUB_FOLDER_DEPTH = Short.MAX_VALUE;

    /**
     * False by default: with default options the shared tests expect only direct children, e.g.
     * "/list/a.txt" but not "/list/s1/c.txt".
     */
    private boolean includeSubFolder = false;
    /**
     * Counts folder levels below the listed folder: with sub folders on and depth 1, "list" yields
     * "/list/s1/c.txt" but not "/list/s1/s2/d.txt".
     */
    private int maxSubFolderDepth = UNLIMITED_SUB_FOLDER_DEPTH;
    private ICloudFileFilter cloudFileFilter;
    /**
     * 0 lets the client use its own default timeout.
     */
    private long operationTimeoutInSeconds = 0;

    public boolean isIncludeSubFolder() {
        return includeSubFolder;
    }

    public void setIncludeSubFolder(boolean includeSubFolder) {
        this.includeSubFolder = includeSubFolder;
    }

    public int getMaxSubFolderDepth() {
        return maxSubFolderDepth;
    }

    public void setMaxSubFolderDepth(int maxSubFolderDepth) {
        this.maxSubFolderDepth = maxSubFolderDepth;
    }

    public ICloudFileFilter getCloudFileFilter() {
        return cloudFileFilter;
    }

    public void setCloudFileFilter(ICloudFileFilter cloudFileFilter) {
        this.cloudFileFilter = cloudFileFilter;
    }

    public long getOperationTimeoutInSeconds() {
        return operationTimeoutInSeconds;
    }

    public void setOperationTimeoutInSeconds(long operationTimeoutInSeconds) {
        this.operationTimeoutInSeconds = operationTimeoutInSeconds;
    }
}
