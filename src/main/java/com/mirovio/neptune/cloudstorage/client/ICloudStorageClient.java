/*
 * Provider-neutral operations that move objects between local files, streams and cloud paths, and
 * query and sign them. Most come in a plain form and one taking FileOperationOptions for
 * folder-wide work, and many take either an object or a folder path. isClientQualified,
 * getBasePath, encodeUrl and decodeUrl let a caller pick a client for a URL and take the URL
 * apart. Size, checksum and modification time come back as strings.
 */
package com.mirovio.neptune.cloudstorage.client;

import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Operations on one cloud storage provider. Cloud paths are full URLs, including the storage
 * endpoint and the bucket.
 */
public interface ICloudStorageClient {

    void upload(String cloudFilePath, String localFilePath);

    void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions);

    /**
     * CloudStorageClientJobs expects isCreate true to start the object and false to append: "blo"
     * (blockSize 3) then "ck" (blockSize 2) reads back as "block".
     */
    void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate);

    void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions);

    void download(String cloudFilePath, OutputStream outputStream);

    InputStream download(String cloudFilePath);

    void download(String cloudFilePath, String localFilePath);

    void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions);

    /**
     * For a folder source the shared tests expect a target ending in "/" to receive the folder
     * under its last name and a target without it to become the folder; the source stays.
     */
    void copy(String fromCloudFilePath, String toCloudFilePath);

    void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions);

    void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions);

    void move(String fromCloudFilePath, String toCloudFilePath);

    void delete(String cloudFilePath, FileOperationOptions fileOperationOptions);

    void delete(String cloudFilePath);

    List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions);

    List<String> listFileName(String folderCloudPath);

    List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions);

    List<ICloudFile> list(String folderCloudPath);

    ICloudFile getFile(String cloudFilePath);

    String getSize(String cloudFilePath);

    /**
     * The shared tests expect the MD5 of the content as lowercase hex.
     */
    String getMD5ChecksumByShortcut(String cloudFilePath);

    String getLastModifiedTime(String cloudFilePath);

    boolean exists(String cloudFilePath);

    boolean isClientQualified(String cloudFilePath);

    String getBasePath(String cloudFilePath);

    boolean isDirectory(String cloudFilePath);

    String decodeUrl(String url);

    String encodeUrl(String url);

    void close();

    String generateSASToken(String cloudFilePath);

    String generateSASToken(String cloudFilePath, int tokenExpiryInDays);

    String generateSASToken(String cloudFilePath, AzureBlobTokenProperties properties);
}
