/*
 * Implements the cloud storage client interface over Amazon S3, with one asynchronous SDK client
 * shared by every instance through a static field. Each public method resolves its path string
 * into a bucket and key with AwsS3PathResolver, builds a request, and blocks on the returned
 * future, mostly with a timeout. Folder-level upload, download, copy and delete start one future
 * per object and then wait for all of them. Listing pages through ListObjectsV2, and every listed
 * file triggers HEAD requests to fill its size and last-modified properties. close() shuts the
 * shared client for all instances, and the next call to getInstance() builds a new one.
 */
package com.mirovio.neptune.cloudstorage.client.awss3;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mirovio.neptune.cloudstorage.client.CloudClientHelper;
import com.mirovio.neptune.cloudstorage.client.FileOperationOptions;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.ICloudFileFilter;
import com.mirovio.neptune.cloudstorage.client.ICloudStorageClient;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.awss3.exception.AwsS3ClientException;
import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;
import com.mirovio.neptune.common.util.URLCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.BlockingInputStreamAsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Copy;
import software.amazon.awssdk.transfer.s3.model.CopyRequest;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

/**
 * Helper Client for Cloud Storage Integration.
 * Uses Amazon credential chain for credential loading unless explicit keys are given.
 */
public class AwsS3Client implements ICloudStorageClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AwsS3Client.class);
    /**
     * Fifteen minutes, i.e. 900 seconds. It applies when the options are null or carry a timeout
     * of 0, and it is the only timeout used by the HEAD-based calls (size, checksum, last-modified
     * time, existence check).
     */
    private static final long DEFAULT_S3_TIMEOUT_SEC = 15 * 60;
    /**
     * Serves three purposes: it closes a key into a folder prefix, it is the list delimiter when
     * subfolders are excluded, and it is prefixed to every key to form the relative paths that
     * listFileName returns.
     */
    private static final String S3_DELIMITOR = "/";
    /**
     * The single-argument generateSASToken uses this value, so its pre-signed URL lasts 1 day,
     * which is 24 hours.
     */
    public static final int TOKEN_EXPIRY_OFFSET_IN_DAYS = 1;
    /**
     * Null until the first getInstance() call and again after close(). It is static, so every
     * AwsS3Client instance talks to S3 through the same object and the same credentials.
     */
    private static S3AsyncClient s3AsyncClient = null;
    private AwsS3PathResolver awsS3PathResolver;
    /**
     * isClientQualified checks that this substring and S3_STRING each appear somewhere in the
     * path.
     */
    private String AMAZONAWS_URL_STRING = "amazonaws.com";
    private String S3_STRING = "s3";
    /**
     * The shared client is built with this region and with cross-region access enabled.
     */
    private static final Region configuredRegion = Region.US_EAST_1;
    /**
     * Written by the two-argument constructor. While this value or secretKey is null or empty,
     * getInstance builds the client without an explicit credentials provider.
     */
    private static String accessKey = "";
    private static String secretKey = "";

    /**
     * Constructs a AwsS3Client instance without explicit credentials
     */
    public AwsS3Client() {
        // Called only so that the shared client exists before any operation runs; the returned
        // client is not kept on the instance.
        getInstance();
        awsS3PathResolver = new AwsS3PathResolver();
        LOGGER.info("Created AwsS3Client instance");
    }

    /**
     * Constructs a AwsS3Client instance with explicit credentials
     */
    public AwsS3Client(String accessKey, String secretKey) {
        // These keys only matter while no shared client is open, because getInstance reuses any
        // client that already exists.
        AwsS3Client.accessKey = accessKey;
        AwsS3Client.secretKey = secretKey;
        getInstance();
        awsS3PathResolver = new AwsS3PathResolver();
        LOGGER.info("Created AwsS3Client instance with keys");
    }

    /**
     * @return shared S3AsyncClient instance
     */
    public static synchronized S3AsyncClient getInstance() {
        // The client is built on the first call, and again after close(), and is shared by every
        // instance through the static field. The credentials in effect when it is built stay until
        // it is closed.
        if (s3AsyncClient == null) {

            // Explicit credentials are used only when both keys are non-empty. If either key is
            // null or empty, the else branch builds the client without a provider, so the SDK's
            // default credential chain applies.
            if (!Strings.isNullOrEmpty(accessKey) && !Strings.isNullOrEmpty(secretKey)) {
                // Create AWS credentials using AwsBasicCredentials
                AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(accessKey, secretKey);

                // Multipart support is enabled on the client itself. The transfer managers created
                // later in this class wrap this same client.
                s3AsyncClient = S3AsyncClient.builder()
                        .crossRegionAccessEnabled(true)
                        .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
                        .region(configuredRegion)
                        .multipartEnabled(true)
                        .build();
            } else {
                s3AsyncClient = S3AsyncClient.builder()
                        .crossRegionAccessEnabled(true)
                        .region(configuredRegion)
                        .multipartEnabled(true)
                        .build();
            }
        }

        return s3AsyncClient;
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath) {
        // Passes a fresh FileOperationOptions, so the timeout comes from whatever that object
        // defaults to, or 900 seconds when it reports 0.
        upload(cloudFilePath, localFilePath, new FileOperationOptions());
    }

    @Override
    public void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions) {
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        // A new transfer manager wraps the shared client for this call only and is closed once the
        // upload has joined.
        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(getInstance())
                .build();

        // Starts at 0 so that null transferOptions select the unknown-length body below.
        Long contentLength = 0L;
        if (transferOptions != null) {
            contentLength = transferOptions.getContentLength();
        }

        BlockingInputStreamAsyncRequestBody body;
        // A positive length, such as 5000000, gives the body its exact size. A length of 0 or less
        // passes null, which means the length is unknown and the SDK reads the stream until it
        // ends.
        if (contentLength > 0) {
            body = AsyncRequestBody.forBlockingInputStream(contentLength);
        } else {
            body = AsyncRequestBody.forBlockingInputStream(null);
        }

        // This listener only logs. bytesTransferred turns each cumulative progress snapshot into
        // the number of bytes moved since the previous callback.
        TransferListener transferListener = new TransferListener() {
            @Override
            public void transferInitiated(TransferListener.Context.TransferInitiated context) {
                LOGGER.info("Transfer initiated");
            }
            // These fields belong to this listener instance, which is created fresh for each
            // upload call, so the counters start over on every upload.
            long totalBytesTransferred = 0L;
            AtomicLong lastCheckpoint = new AtomicLong(0);
            AtomicLong partCounter = new AtomicLong(1); // starts from 1 like AWS parts
            @Override
            public void bytesTransferred(TransferListener.Context.BytesTransferred context) {
                if (context != null && context.progressSnapshot() != null) {
                    long currentTotal = context.progressSnapshot().transferredBytes();
                    // getAndSet stores the new total and returns the previous one. For example,
                    // snapshots of 8 MiB and then 16 MiB give a diff of 8 MiB logged as part #2.
                    // The part numbers count callbacks, not the real multipart parts.
                    long last = lastCheckpoint.getAndSet(currentTotal);
                    long diff = currentTotal - last;

                    // A callback that reports the same total as the previous one gives a diff of
                    // 0, and it is skipped without advancing the part counter.
                    if (diff > 0) {
                        long partNumber = partCounter.getAndIncrement();
                        totalBytesTransferred += diff;

                        LOGGER.info("Estimated Part #" + partNumber + " - Size: " + diff + " bytes");
                    }
                }
            }
            @Override
            public void transferComplete(TransferListener.Context.TransferComplete context) {
                LOGGER.info("Transfer completed!" + ", totalBytesTransferred = " + totalBytesTransferred );
            }
            @Override
            public void transferFailed(TransferListener.Context.TransferFailed context) {
                Throwable failure = context.exception();
                LOGGER.error("Transfer failed with exception", failure);
                // The SDK response is absent when the transfer failed before any response arrived,
                // so both outcomes are logged.
                Optional<?> sdkResponseOpt = context.progressSnapshot().sdkResponse();
                if (sdkResponseOpt.isPresent()) {
                    Object response = sdkResponseOpt.get();
                    LOGGER.info("SDK Response: {}", response);
                } else {
                    LOGGER.warn("No SDK response available (possibly failed before reaching server)");
                }
            }
        };

        // The upload is submitted before any data is written, because writeInputStream on the next
        // step blocks while it pushes the stream into this request body.
        Upload upload = transferManager.upload(builder -> builder
                .requestBody(body)
                .putObjectRequest(req -> req
                        .bucket(s3Path.getBucketName())
                        .key(s3Path.getObjectKey()))
                .addTransferListener(transferListener)
                .build());

        // Blocks until the whole stream has been handed to the request body. The stream is not
        // closed here, so the caller keeps ownership of it.
        body.writeInputStream(inputStream);
        // A failed upload surfaces here as an unchecked CompletionException, not as
        // AwsS3ClientException.
        upload.completionFuture().join();
        transferManager.close();
    }

    /**
     * Appending reads the current object back through download(String) and re-uploads it together
     * with the new block, so each append costs the full size of the object. Because the options
     * are null, the body length is always unknown.
     */
    @Override
    public void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate){
       // A call with isCreate starts the object. Any other call appends the block by writing the
       // stored content followed by the block as the whole object. blockSize has no effect.
       upload(cloudFilePath, isCreate ? inputStream : new SequenceInputStream(download(cloudFilePath), inputStream), null);
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
        LOGGER.debug("Uploading {} to cloud path {}", localFilePath, cloudFilePath);
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        File localFile = new File(localFilePath);
        // The timeout is computed before the local path is checked, so a null fileOperationOptions
        // is accepted and maps to 900 seconds.
        long timeout = getS3OperationTimeoutInSeconds(fileOperationOptions);
        // A missing local path is reported as IllegalArgumentException rather than
        // AwsS3ClientException.
        if (!localFile.exists()) {
            throw new IllegalArgumentException("Local path does not exist: " + localFilePath);
        }

        // Only a regular file takes the single-object path. Anything else is treated as a
        // directory, and the object key becomes the prefix for every file under it.
        if (localFile.isFile()) {
            uploadSingleFile(localFile.toPath(), s3Path.getBucketName(), s3Path.getObjectKey(), timeout);
        } else {
            uploadDirectory(localFile.toPath(), s3Path.getBucketName(), s3Path.getObjectKey(), timeout);
        }
    }

    // Helper method to upload a single file
    private void uploadSingleFile(Path localFilePath, String bucket, String key, long timeout) {
        PutObjectRequest putReq = PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build();

        try {
            // Blocks up to the timeout. An interrupt, a failed put or a timeout is logged and
            // rethrown as AwsS3ClientException with the original exception as its cause.
            getInstance().putObject(putReq, localFilePath).get(timeout, TimeUnit.SECONDS);
            LOGGER.info("Uploaded file {} to https://{}/{}", localFilePath, bucket, key);

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Failed to upload file " + localFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    // Helper method to upload all files in a directory
    private void uploadDirectory(Path localDir, String bucket, String keyPrefix, long timeout) {
        try {
            // Files.walk descends into every subdirectory. The try-with-resources closes the
            // directory stream even when an upload fails.
            try (Stream<Path> paths = Files.walk(localDir)) {
                List<CompletableFuture<?>> uploads = new ArrayList<>();
                // Directories are filtered out, so an empty local folder produces no S3 objects at
                // all.
                paths.filter(Files::isRegularFile)
                     .forEach(file -> {
                        Path relativePath = localDir.relativize(file);
                        LOGGER.debug("relativePath = " + relativePath);
                        // For example, localDir /tmp/out, file /tmp/out/a/b.txt and keyPrefix
                        // data/run give the relative path a/b.txt and the key data/run/a/b.txt. On
                        // Windows the backslash separators are replaced with '/'.
                        String objectKey = Paths.get(keyPrefix).resolve(relativePath)
                                .toString().replace(File.separatorChar, '/'); // normalize
                         LOGGER.debug("bucket = " + bucket + " objectKey = " + objectKey);
                        PutObjectRequest putReq = PutObjectRequest.builder()
                                .bucket(bucket)
                                .key(objectKey)
                                .build();

                        // Every put starts as soon as its file is visited, so all files upload
                        // concurrently. whenComplete only logs and passes the result or the
                        // failure through unchanged.
                        CompletableFuture<?> future = getInstance().putObject(putReq, file)
                                .whenComplete((resp, ex) -> {
                                    if (ex != null) {
                                        LOGGER.error("Failed to upload {} to https://{}/{}", file, bucket, objectKey, ex);
                                    } else {
                                        LOGGER.info("Uploaded file {} to https://{}/{}", file, bucket, objectKey);
                                    }
                                });
                        uploads.add(future);
                    });

                // Wait for all uploads to complete
                CompletableFuture.allOf(uploads.toArray(new CompletableFuture[0]))
                        .get(timeout, TimeUnit.SECONDS);
                // The count is the number of puts that were started. Reaching this line means the
                // combined future completed without error.
                LOGGER.info("Folder upload completed: {} files uploaded from {}", uploads.size(), localDir);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException | IOException e) {
            // Any failure is reported with this message, including a failed or timed-out upload
            // and an IOException from the walk.
            throw new AwsS3ClientException("Error traversing directory " + localDir, e);
        }
    }

    @Override
    public void download(String cloudFilePath, OutputStream outputStream) {
        LOGGER.debug("Downloading {} from cloud path {}", cloudFilePath);
        InputStream inputStream = null;
        try {
            // The stream is fetched through download(String) and copied in 4 KB chunks.
            // outputStream is never closed here, so the caller owns it.
            inputStream = download(cloudFilePath);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at the end of the object, which ends the loop. A short read
            // simply writes fewer bytes.
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            String errorMessage = "Failed to download file " + cloudFilePath +" to an output stream";
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        } finally {
            // The S3 stream is closed in every case. A failure to close it is only logged, so it
            // never replaces an earlier exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close inputStream while downloading file " + cloudFilePath, e);
                }
            }
        }
    }

    @Override
    public InputStream download(String cloudFilePath) {
        LOGGER.info("cloudFilePath = " + cloudFilePath);
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        GetObjectRequest getObj = GetObjectRequest.builder()
                .bucket(s3Path.getBucketName())
                .key(s3Path.getObjectKey())
                .build();
        // toBlockingInputStream hands back a stream that reads the object body from the response.
        // The returned stream must be closed by its caller.
        CompletableFuture<ResponseInputStream<GetObjectResponse>> responseFuture =
                getInstance().getObject(getObj, AsyncResponseTransformer.toBlockingInputStream());
        // A failed request, such as a missing key, surfaces here as an unchecked
        // CompletionException.
        return responseFuture.join();
    }

    @Override
    public void download(String cloudFilePath, String localFilePath) {
        download(cloudFilePath, localFilePath, new FileOperationOptions());
    }

    @Override
    public void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        String bucket = s3Path.getBucketName();
        String key = s3Path.getObjectKey();

        // One transfer manager serves every download in this call and is closed at the end.
        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(getInstance())
                .build();

        // Uses the same logging logic as the upload listener. In the folder case this single
        // instance is attached to every file download, so its counters cover all of those files
        // together.
        TransferListener transferListener = new TransferListener() {
            @Override
            public void transferInitiated(TransferListener.Context.TransferInitiated context) {
                LOGGER.info("Transfer initiated");
            }
            long totalBytesTransferred = 0L;
            AtomicLong lastCheckpoint = new AtomicLong(0);
            AtomicLong partCounter = new AtomicLong(1); // starts from 1 like AWS parts
            @Override
            public void bytesTransferred(TransferListener.Context.BytesTransferred context) {
                if (context != null && context.progressSnapshot() != null) {
                    long currentTotal = context.progressSnapshot().transferredBytes();
                    long last = lastCheckpoint.getAndSet(currentTotal);
                    long diff = currentTotal - last;

                    if (diff > 0) {
                        long partNumber = partCounter.getAndIncrement();
                        totalBytesTransferred += diff;

                        LOGGER.info("Estimated Part #" + partNumber + " - Size: " + diff + " bytes");
                    }
                }
            }
            @Override
            public void transferComplete(TransferListener.Context.TransferComplete context) {
                LOGGER.info("Transfer completed!" + ", totalBytesTransferred = " + totalBytesTransferred );
            }
            @Override
            public void transferFailed(TransferListener.Context.TransferFailed context) {
                Throwable failure = context.exception();
                LOGGER.error("Transfer failed with exception", failure);
                Optional<?> sdkResponseOpt = context.progressSnapshot().sdkResponse();
                if (sdkResponseOpt.isPresent()) {
                    Object response = sdkResponseOpt.get();
                    LOGGER.info("SDK Response: {}", response);
                } else {
                    LOGGER.warn("No SDK response available (possibly failed before reaching server)");
                }
            }
        };

        // exists does a HEAD on the exact key. When no object has that key, the path is treated as
        // a folder prefix and its listed files are downloaded.
        if (exists(cloudFilePath)) {
            LOGGER.debug("Download file {} to {}", cloudFilePath, localFilePath);

            DownloadFileRequest downloadFileRequest =
                    DownloadFileRequest.builder()
                            .getObjectRequest(b -> b.bucket(bucket).key(key))
                            .destination(Paths.get(localFilePath))
                            .addTransferListener(transferListener)
                            .build();
            FileDownload downloadFile = transferManager.downloadFile(downloadFileRequest);
            downloadFile.completionFuture().join();
            
        } else {
            LOGGER.debug("Download folder {} to path {}", cloudFilePath, localFilePath);
            // The listed names are keys prefixed with '/'. An empty listing downloads nothing and
            // raises no error.
            List<String> fileNames = listFileName(cloudFilePath, fileOperationOptions);
            if (fileNames.size() > 0) {
                // This is the number of name elements in the source key; for example, data/run
                // gives 2. CloudClientHelper receives it together with each file name to create
                // the local folders and the target path.
                int parentPathDepth = Paths.get(key).getNameCount();
                List<CompletableFuture> futures = new ArrayList<>();
                for (String fileName : fileNames) {
                    Path fileNamePath = Paths.get(fileName);
                    CloudClientHelper.createFolders(Paths.get(localFilePath), parentPathDepth, fileName);
                    String downloadToPath = CloudClientHelper.buildLocalFilePath(localFilePath, parentPathDepth, fileNamePath);
    
                    // Removes the '/' that listFileName prepends, turning /data/run/a.txt back
                    // into the S3 key data/run/a.txt.
                    String awsFileName = fileName.startsWith("/") ? fileName.replaceFirst("/", "") : fileName;
                    LOGGER.debug("Downloading file {} to {}", awsFileName, downloadToPath);
                    DownloadFileRequest downloadFileRequest =
                        DownloadFileRequest.builder()
                            .getObjectRequest(b -> b.bucket(bucket).key(awsFileName))
                            .destination(Paths.get(downloadToPath))
                            .addTransferListener(transferListener)
                            .build();
                    // Each download starts immediately, and only its completion future is kept.
                    // The join that follows waits for all of them and throws if any of them
                    // failed.
                    futures.add(transferManager.downloadFile(downloadFileRequest).completionFuture());
                }

                // Wait for all downloads to complete
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).join();
            }
        }
        // Closing is the last step, so it runs only after the single-file download or every folder
        // download has completed.
        transferManager.close();
    }

    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath) {
        LOGGER.debug("fromCloudFilePath = " + fromCloudFilePath + " toCloudFilePath = " + toCloudFilePath);
        copy(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());
    }

    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
        AwsS3Path fromS3Path = getAwsS3Path(fromCloudFilePath);
        AwsS3Path toS3Path = getAwsS3Path(toCloudFilePath);
        String fromBucket = fromS3Path.getBucketName();
        String fromObjectKey = fromS3Path.getObjectKey();
        String toBucket = toS3Path.getBucketName();
        String toObjectKey = toS3Path.getObjectKey();
        long timeout = getS3OperationTimeoutInSeconds(fileOperationOptions);

        LOGGER.debug("fromBucket {}, fromObjectKey {},  toBucket {}, toObjectKey {}", fromBucket, fromObjectKey, toBucket, toObjectKey);
        S3TransferManager transferManager = S3TransferManager.builder()
                .s3Client(getInstance())
                .build();

        try {
            // isDirectory is evaluated first. A path that is both an object key and a prefix of
            // other keys is therefore copied as a folder, and an exact key that does not exist
            // also falls into the folder branch.
            if (isDirectory(fromCloudFilePath) || !doesObjectExist(fromBucket, fromObjectKey))  {
                // Folder copy: list all objects with prefix and copy each one
                String folderName = fromS3Path.getLastPrefix();
                // For a missing key with no objects under it, this listing is empty, and the
                // method only logs a warning.
                List<String> fileNames = listFileName(fromCloudFilePath, fileOperationOptions);
                if (!fileNames.isEmpty()) {
                    List<CompletableFuture<String>> copyTasks = new ArrayList<>();
                    for (String fileKey : fileNames) {
                        // Drops the '/' that listFileName prepends to every key.
                        String srcObjectKey = fileKey.substring(1); // Remove leading "/"
                        String destObjectKey;
                        // The cut point is the last position of folderName in fromObjectKey, which
                        // also applies to srcObjectKey because srcObjectKey starts with
                        // fromObjectKey. With fromObjectKey a/src, folderName src and source
                        // a/src/x.txt, a target of b/ gives b/src/x.txt, while a target of b/dst
                        // gives b/dst/x.txt.
                        if (toObjectKey.endsWith("/")) {
                            destObjectKey = toObjectKey + srcObjectKey.substring(fromObjectKey.lastIndexOf(folderName));
                            LOGGER.debug("srcRelativePath = " + srcObjectKey.substring(fromObjectKey.lastIndexOf(folderName)));
                        } else { // Rename folder during copy if target does not end with /
                            destObjectKey = toObjectKey + srcObjectKey.substring(fromObjectKey.lastIndexOf(folderName) + folderName.length());
                            LOGGER.debug("srcRelativePath = " + srcObjectKey.substring(fromObjectKey.lastIndexOf(folderName) + folderName.length()));
                        }

                        LOGGER.debug("srcObjectKey = " + srcObjectKey + " destObjectKey = " + destObjectKey);
                        // Every copy is started before any is awaited, so the objects copy
                        // concurrently through the shared transfer manager.
                        CompletableFuture<String> copyTask = copyBucketObjectAsync(transferManager, fromBucket, srcObjectKey, toBucket, destObjectKey);
                        copyTasks.add(copyTask);
                    }

                    // Wait for all copies
                    CompletableFuture.allOf(copyTasks.toArray(new CompletableFuture[0]))
                        .thenRun(() -> LOGGER.debug("All files copied successfully from " + fromCloudFilePath + " to " + toCloudFilePath))
                        .exceptionally(ex -> {
                            // Rethrowing inside exceptionally keeps the combined future failed, so
                            // get throws ExecutionException, which the catch below wraps.
                            LOGGER.error("Error copying folder contents", ex);
                            throw new RuntimeException("Error copying folder contents", ex);
                        }).get(timeout, TimeUnit.SECONDS);
                } else {
                    // An empty source folder is not treated as an error.
                    LOGGER.warn("No files found in source folder: " + fromCloudFilePath);
                }
            } else {
                // File copy
                copyBucketObjectAsync(transferManager, fromBucket, fromObjectKey, toBucket, toObjectKey).get(timeout, TimeUnit.SECONDS);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interrupts, failed copies and timeouts all become AwsS3ClientException carrying both
            // paths.
            throw new AwsS3ClientException(String.format("Fail to copy file from %s to %s", fromCloudFilePath, toCloudFilePath), e);
        } finally {
            // The transfer manager is closed whether the copy succeeded, failed or timed out.
            transferManager.close();
        }
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
        LOGGER.debug("Move cloud file from {} to {}", fromCloudFilePath, toCloudFilePath);
        // The copy runs first and the delete second. If the copy throws, the delete never runs and
        // the source stays in place.
        copy(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
        delete(fromCloudFilePath, fileOperationOptions);
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath) {
        move(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());
    }

    @Override
    public void delete(String cloudFilePath, FileOperationOptions fileOperationOptions) {
        AwsS3Path fromS3Path = getAwsS3Path(cloudFilePath);
        long timeout = getS3OperationTimeoutInSeconds(fileOperationOptions);
        String bucket = fromS3Path.getBucketName();
        try {
            // An exact object key is deleted with one request. Otherwise the path is treated as a
            // prefix and every listed key under it is deleted.
            if (exists(cloudFilePath)) {
                // Single file deletion
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(fromS3Path.getObjectKey())
                    .build();
                getInstance().deleteObject(deleteObjectRequest).get(timeout, TimeUnit.SECONDS);
            } else {
                // The same options drive this listing, so include-subfolder, depth and filter
                // settings decide which keys are removed.
                List<String> fileNames = listFileName(cloudFilePath, fileOperationOptions);
                if (fileNames.size() > 0) {
                    List<ObjectIdentifier> identifiers = new ArrayList<>();
                    for (String fileName : fileNames) {
                        // Remove leading slash if present for S3 key
                        String key = fileName.startsWith("/") ? fileName.replaceFirst("/", "") : fileName;
                        // Each key is stored without the leading '/' that listFileName adds.
                        identifiers.add(ObjectIdentifier.builder().key(key).build());
                    }
        
                    // One batch request takes at most 1000 keys.
                    for (List<ObjectIdentifier> batch : Lists.partition(identifiers, 1000)) {
                    // Lists.partition splits the keys into batches; for example, 2500 keys give
                    // batches of 1000, 1000 and 500, each sent as its own request in order.
                    Delete deleteKeys = Delete.builder()
                                    .objects(batch)
                                    .build();
        
                    DeleteObjectsRequest deleteObjectsRequest = DeleteObjectsRequest.builder()
                            .bucket(bucket)
                            .delete(deleteKeys)
                            .build();
        
                    // Each batch blocks up to the timeout before the next one is sent.
                    DeleteObjectsResponse deleteResponse = getInstance().deleteObjects(deleteObjectsRequest).get(timeout, TimeUnit.SECONDS);
                    // Keys that could not be deleted come back as errors in a successful response.
                    if (!deleteResponse.errors().isEmpty()) {
                        // Batches sent before a failing one stay deleted. This exception is
                        // unchecked, so it passes the catch below without being wrapped again.
                        throw new AwsS3ClientException("Failed to delete " + cloudFilePath + ": " + deleteResponse.errors(), null);
                    }
                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Failed to delete " + cloudFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    @Override
    public void delete(String cloudFilePath) {
        delete(cloudFilePath, new FileOperationOptions());
    }

    @Override
    public List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions) {
        List<String> fileNames = new ArrayList<>();
        AwsS3Path fromS3Path = getAwsS3Path(folderCloudPath);
        long timeout = getS3OperationTimeoutInSeconds(fileOperationOptions);
        String bucket = fromS3Path.getBucketName();
         
        // The options are read directly here, so this method requires a non-null
        // FileOperationOptions.
        boolean includeSubFolders = fileOperationOptions.isIncludeSubFolder();
        int maxDepth = fileOperationOptions.getMaxSubFolderDepth();
        ICloudFileFilter cloudFileFilter = fileOperationOptions.getCloudFileFilter();
        String path = fromS3Path.getObjectKey();
        // The trailing '/' stops the prefix from matching sibling names; for example, data/run/
        // matches data/run/a.txt but not data/run2/a.txt.
        if (!path.endsWith(S3_DELIMITOR)) {
            path += S3_DELIMITOR;
        }

        // Path ignores the trailing slash, so data/run/ counts as 2 name elements. This is the
        // base depth that applyFilter adds to maxDepth.
        int startPathDepth = Paths.get(path).getNameCount();
        LOGGER.debug("folderCloudPath = " + folderCloudPath + " path = " + path);
        LOGGER.debug("includeSubFolders = " + includeSubFolders + " startPathDepth = " + startPathDepth + " maxDepth = " + maxDepth);
        ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder()
                        .bucket(bucket).prefix(path);
        // With a delimiter, S3 groups deeper keys into common prefixes instead of returning them
        // as contents, so only the folder's direct children are listed.
        if (!includeSubFolders) {
            builder.delimiter(S3_DELIMITOR);
        }

        // The trailing '/' is trimmed so that appending a '/'-prefixed key yields exactly one
        // slash between them.
        String baseUrl = fromS3Path.getBasePath();
        if (baseUrl.endsWith(S3_DELIMITOR)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        try {
            // Each response holds one page of keys; the loop follows the continuation token
            // until the last page.
            ListObjectsV2Response responses;
            do {
            responses = getInstance().listObjectsV2(builder.build())
                                                    .get(timeout, TimeUnit.SECONDS);
            // The next page's token is set before this page is processed. On the last page the
            // token is null and the loop ends because isTruncated is false.
            builder.continuationToken(responses.nextContinuationToken());
            for (S3Object s3Object : responses.contents()) {
                // Every key gains a leading '/', so data/run/a.txt becomes /data/run/a.txt. This
                // is the form that callers strip again.
                String fileName  = S3_DELIMITOR + s3Object.key();
                // buildFileProperties sends two HEAD requests for every object in every page
                // before the filter runs, including objects the filter then rejects.
                AwsS3CloudFile cloudFile = new AwsS3CloudFile(
                    AwsS3Path.getFileNameFromPath(fileName), baseUrl + fileName, fileName, buildFileProperties(baseUrl + fileName));
                // Keys ending in '/' are folder markers and are never returned.
                if (!fileName.endsWith(S3_DELIMITOR) && applyFilter(cloudFileFilter, cloudFile, startPathDepth, maxDepth)) {
                    LOGGER.debug("Added fileName = " + fileName);
                    fileNames.add(fileName);
                }
            }
            } while (Boolean.TRUE.equals(responses.isTruncated()));
            // The list keeps S3's key order across pages. It is empty when no object under the
            // prefix passes the filter.
            return fileNames;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Failed to list " + folderCloudPath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    @Override
    public List<String> listFileName(String folderCloudPath) {
        return listFileName(folderCloudPath, new FileOperationOptions());
    }

    /**
     * List cloud files inside the folder
     * @param folderCloudPath The folder which will be listed
     * @param fileOperationOptions Options (e.g. timeout) when performing file operations
     * @return A list of cloud files
     */
    @Override
    public List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions) {
        // listFileName has already fetched the properties once for filtering. They are fetched
        // again here for each returned path, so every file costs four HEAD requests in total.
        List<String> fileNames = listFileName(folderCloudPath, fileOperationOptions);
        List<ICloudFile> cloudFiles = new ArrayList<>();
        AwsS3Path fromS3Path = getAwsS3Path(folderCloudPath);
        String baseUrl = fromS3Path.getBasePath();
        if (baseUrl.endsWith(S3_DELIMITOR)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // Each relative path starts with '/', so concatenating it with baseUrl forms the full URL
        // of the file.
        for (String relativePath : fileNames) {
            LOGGER.debug("fileName = " + AwsS3Path.getFileNameFromPath(relativePath) + " filePath = " + baseUrl + relativePath + " relativePath = " + relativePath);
            // Relative path of AwsS3CloudFile does not include bucket and endpoint
            cloudFiles.add(new AwsS3CloudFile(
                AwsS3Path.getFileNameFromPath(relativePath), baseUrl + relativePath, relativePath, buildFileProperties(baseUrl + relativePath))
            );
        }

        return cloudFiles;
    }

    @Override
    public List<ICloudFile> list(String folderCloudPath) {
        return list(folderCloudPath, new FileOperationOptions());
    }

    /**
     * Get aws s3 cloud file based on cloud file path
     * @param cloudFilePath Cloud file full path, including bucket and storage endpoint
     * @return {@link ICloudFile}
     */
    @Override
    public ICloudFile getFile(String cloudFilePath) {
        // The properties are fetched before the path is converted. A missing object therefore
        // fails inside getLastModifiedTime with AwsS3ClientException.
        Map<String, String> fileProperties = buildFileProperties(cloudFilePath);
        return getAwsS3Path(cloudFilePath).toCloudFile(fileProperties);
    }

    /**
     * Get aws s3 cloud file's size based on cloud file path
     * @param cloudFilePath Cloud file full path, including bucket and storage endpoint
     * @return File size, e.g. "2"
     */
    @Override
    public String getSize(String cloudFilePath) {
        try {
            String bucketName = getAwsS3Path(cloudFilePath).getBucketName();
            String objectKey = getAwsS3Path(cloudFilePath).getObjectKey();
            HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(objectKey)
                    .build();
            CompletableFuture<HeadObjectResponse> getSizeFuture = getInstance().headObject(headObjectRequest);

            // contentLength comes from the HEAD response headers, so the object body is never
            // read. The wait uses the fixed 900-second timeout.
            Long fileSize = getSizeFuture.thenApply(response -> response.contentLength())
                    .get(DEFAULT_S3_TIMEOUT_SEC, TimeUnit.SECONDS);

            LOGGER.debug("fileSize = " + fileSize);
            return String.valueOf(fileSize);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Fail to calculate size for file " + cloudFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    /**
     * Get aws s3 cloud file's checksum based on cloud file path
     * @param cloudFilePath Cloud file full path, including bucket and storage endpoint
     * @return File ETag without surrounding quotes
     */
    @Override
    public String getMD5ChecksumByShortcut(String cloudFilePath) {
        try {
            AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(s3Path.getBucketName())
                    .key(s3Path.getObjectKey())
                    .build();

            CompletableFuture<HeadObjectResponse> futureResponse = getInstance().headObject(request);
            // Only the quote characters around the ETag are stripped; for example, "abc" becomes
            // abc.
            String eTag =  futureResponse
                    .thenApply(response -> response.eTag().replace("\"", ""))
                    .get(DEFAULT_S3_TIMEOUT_SEC, TimeUnit.SECONDS);
            LOGGER.debug("Checksum = " + eTag);
            return eTag;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Failed to calculate checksum for file " + cloudFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    @Override
    public String getLastModifiedTime(String cloudFilePath) {
        try {
            AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
            HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                    .bucket(s3Path.getBucketName())
                    .key(s3Path.getObjectKey())
                    .build();
            CompletableFuture<HeadObjectResponse> lastModifiedFuture = getInstance().headObject(headObjectRequest);
            // The Instant is returned as epoch milliseconds in string form.
            Instant instant = lastModifiedFuture.thenApply(response -> response.lastModified()).get(DEFAULT_S3_TIMEOUT_SEC, TimeUnit.SECONDS);
            LOGGER.debug("Last modified time = " + instant.toEpochMilli());
            return String.valueOf(instant.toEpochMilli());
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorMessage = "Failed to get last modified time for file " + cloudFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    @Override
    public boolean exists(String cloudFilePath) {
        AwsS3Path fromS3Path = getAwsS3Path(cloudFilePath);
        String fromBucket = fromS3Path.getBucketName();
        String fromObjectKey = fromS3Path.getObjectKey();
        LOGGER.debug("cloudFilePath = " + cloudFilePath + " fromBucket = " + fromBucket + " fromObjectKey = " + fromObjectKey);
        // This is a HEAD on the exact key, so a folder prefix with objects under it still returns
        // false.
        return doesObjectExist(fromBucket, fromObjectKey);
    }

    /**
     * When cloudFilePath contains both AMAZONAWS_URL_STRING and S3_STRING, it means it is an Aws s3 path,
     * although AwsS3Client does not support accessing to other cloud providers' cloud file path even they are S3 compatible.
     *
     * @param cloudFilePath Cloud file full path, including bucket and storage endpoint
     * @return true if the path is an Aws s3 path
     */
    @Override
    public boolean isClientQualified(String cloudFilePath) {
        // These are plain substring checks anywhere in the string, not a parse of the host.
        boolean isS3Url = cloudFilePath.contains(AMAZONAWS_URL_STRING) && cloudFilePath.contains(S3_STRING);
        LOGGER.debug("isClientQualified = " + isS3Url);

        return isS3Url;
    }

    /**
     * aws s3 base path equals to http(s)://bucket_name.s3.amazonaws.com.
     * Relative path is not included
     *
     * @param cloudFilePath Cloud file full path, including bucket and storage endpoint
     * @return base path of the cloud file
     */
    @Override
    public String getBasePath(String cloudFilePath) {
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        String basePath = s3Path.getBasePath();
        LOGGER.debug("Base path = " + basePath);
        return basePath;
    }

    @Override
    public boolean isDirectory(String cloudFilePath) {
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        String key = s3Path.getObjectKey();
        String bucketName = s3Path.getBucketName();

        // Ensure folder path ends with /
        if (!key.endsWith(S3_DELIMITOR)) {
            // Adding the slash ensures the prefix matches only keys inside the folder, not
            // siblings such as data/run2.
            key += S3_DELIMITOR;
        }

        try {
            // Check if any object starts with this prefix
            ListObjectsV2Request listRequest = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .prefix(key)
                .maxKeys(1)
                .build();

            // One key is enough to decide, so maxKeys is 1. A folder that has no objects under it
            // reports false.
            CompletableFuture<Boolean> isFolderFuture = getInstance().listObjectsV2(listRequest)
                                    .thenApply(response -> !response.contents().isEmpty());
            // This get has no timeout, unlike the other calls in this class.
            return isFolderFuture.get();

        } catch (InterruptedException | ExecutionException e) {
            String errorMessage = "Directory check failed for " + cloudFilePath;
            LOGGER.error(errorMessage, e);
            throw new AwsS3ClientException(errorMessage, e);
        }
    }

    @Override
    public String decodeUrl(String url){
        String result = URLCodec.decodeUrl(url);
        LOGGER.debug("url = " + url + " decoded url = " + result);
        return result;
    }

    @Override
    public String encodeUrl(String url){
        String result = URLCodec.encodeUrl(url);
        LOGGER.debug("url = " +  url + " encoded url = " + result);
        return result;
    }

    @Override
    public void close() {
        // The shared client is closed for every instance, and the next call builds a new one.
        synchronized (AwsS3Client.class) {
            // The class lock is the same monitor that the static synchronized getInstance() uses,
            // so closing and rebuilding the client cannot overlap.
            if (s3AsyncClient != null) s3AsyncClient.close();
            s3AsyncClient = null;
        }
    }

    @Override
    public String generateSASToken(String cloudFilePath){
        return generateSASToken(cloudFilePath, TOKEN_EXPIRY_OFFSET_IN_DAYS);
    }

    @Override
    public String generateSASToken(String cloudFilePath, int tokenExpiryInDays){
        // For example, 2 days become 48 hours of validity. Zero or a negative number of days is
        // rejected.
        if (tokenExpiryInDays <= 0) {
            throw new IllegalArgumentException("token expiry days should be larger than 0");
        }

        return getPresignedUrlQueryParam(cloudFilePath, tokenExpiryInDays * 24);
    }

    @Override
    public String generateSASToken(String cloudFilePath, AzureBlobTokenProperties properties){
        LOGGER.debug("expiryTime = " + properties.getKeyExpiry());
        // Minutes are rounded to whole hours, so 90 minutes becomes 1.5 and then 2 hours, and 29
        // minutes becomes 0.48 and then 0 hours.
        long hours = Math.round(Duration.between(OffsetDateTime.now(), properties.getKeyExpiry()).toMinutes()/60.0);
        // An expiry that is already in the past is rejected after the hours have been computed.
        if (OffsetDateTime.now().isAfter(properties.getKeyExpiry())) {
            throw new IllegalArgumentException("token expiry times should be larger than 0");
        }

        return getPresignedUrlQueryParam(cloudFilePath, hours);
    }

    private AwsS3Path getAwsS3Path(String cloudFilePath) {
        try {
            // A MalformedURLException from the resolver is rethrown unchecked as
            // AwsS3ClientException with the path in the message.
            return awsS3PathResolver.resolve(cloudFilePath);
        } catch (MalformedURLException e) {
            throw new AwsS3ClientException("Unable to resolve path " + cloudFilePath, e);
        }
    }

    private CompletableFuture<String> copyBucketObjectAsync(S3TransferManager transferManager, String fromBucket, String srcObjectKey, String toBucket, String destObjectKey) {
        CopyObjectRequest copyObjectRequest = CopyObjectRequest.builder()
            .sourceBucket(fromBucket)
            .sourceKey(srcObjectKey)
            .destinationBucket(toBucket)
            .destinationKey(destObjectKey)
            .build();

        CopyRequest copyRequest = CopyRequest.builder()
            .copyObjectRequest(copyObjectRequest)
            .build();

        // The transfer manager handles the copy, and the returned future completes when the copy
        // has finished.
        Copy transfer = transferManager.copy(copyRequest);

        // On success the future carries the result's string form and the copy is logged.
        return transfer.completionFuture()
            .thenApply(result -> {
                LOGGER.info("The file " + srcObjectKey + " was copied to " + toBucket + "/" + destObjectKey);
                return result.toString();
            })
            .exceptionally(ex -> {
                // Rethrowing keeps the returned future failed, so the callers' allOf or get see
                // the failure.
                throw new RuntimeException("An S3 exception occurred during copy", ex);
            });
    }

    private boolean doesObjectExist(String bucketName, String key) {
        try {
            // A missing object comes back as false. Any other failure, including a timeout after
            // 900 seconds, becomes AwsS3ClientException.
            return doesObjectExistAsync(bucketName, key).get(DEFAULT_S3_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (Exception ex) {
            String errorMessage ="Existence check failed for " + bucketName + "/" + key;
            LOGGER.error(errorMessage, ex);
            throw new AwsS3ClientException(errorMessage, ex);
    
        }
    }
    
    private CompletableFuture<Boolean> doesObjectExistAsync(String bucketName, String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
            .bucket(bucketName)
            .key(key)
            .build();
    
        return getInstance()
            .headObject(headObjectRequest)
            .thenApply(response -> true)
            .exceptionally(ex -> {
                // Failures in async stages usually arrive wrapped in a CompletionException, so the
                // check looks one level down at the cause.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                // Both a NoSuchKeyException and any S3Exception with status 404 mean the object is
                // absent. Any other error, such as a 403, is rethrown rather than read as absent.
                if (cause instanceof NoSuchKeyException ||
                   (cause instanceof S3Exception && ((S3Exception) cause).statusCode() == 404)) {
                    LOGGER.warn("S3 object not found: bucket='{}', key='{}'",
                            bucketName, key, cause);
                    return false;
                }
                throw new RuntimeException("Error checking object existence", ex);
            });
    }

    private long getS3OperationTimeoutInSeconds(FileOperationOptions fileOperationOptions) {
        // A null options object or a timeout of 0 selects 900 seconds. Any other value, for
        // example 120, is used as given.
        return fileOperationOptions == null || fileOperationOptions.getOperationTimeoutInSeconds() == 0
                ? DEFAULT_S3_TIMEOUT_SEC
                : fileOperationOptions.getOperationTimeoutInSeconds();
    }

    /**
     * A file passes only if the filter is null or accepts it, and it also lies within maxDepth
     * levels below the listed folder.
     */
    private boolean applyFilter(ICloudFileFilter cloudFileFilter, AwsS3CloudFile file, int startPathDepth, int maxDepth) {
        // Depth is the name count of the file's parent. With startPathDepth 2 and maxDepth 1,
        // /data/run/a/b.txt has a parent of 3 elements and passes, while /data/run/a/b/c.txt has 4
        // and is dropped. A maxDepth of 0 keeps only direct children.
        String fileName = file.getRelativeFilePath();
        // Both conditions must hold
        return (Objects.isNull(cloudFileFilter) || cloudFileFilter.accept(file))
                && (Paths.get(fileName).getParent() == null || Paths.get(fileName).getParent().getNameCount() <= maxDepth + startPathDepth);
    }

    private Map<String, String> buildFileProperties(String cloudFilePath) {
        // Two HEAD requests fill this map, under the keys lastModified and size. If either request
        // fails, the whole call throws.
        Map<String, String> fileProperties = Maps.newHashMap();
        fileProperties.put("lastModified", getLastModifiedTime(cloudFilePath));
        fileProperties.put("size", getSize(cloudFilePath));
        return fileProperties;
    }

    private String getPresignedUrlQueryParam(String cloudFilePath, long expiryHours) {
        AwsS3Path s3Path = getAwsS3Path(cloudFilePath);
        String objectKey = s3Path.getObjectKey();
        String bucketName = s3Path.getBucketName();
        String region = s3Path.getRegion();
        boolean isPathStyle = s3Path.isPathStyle();

        // Configure S3 Presigner with the credentials of the shared client
        try (S3Presigner presigner = S3Presigner.builder()
                .credentialsProvider(getInstance().serviceClientConfiguration().credentialsProvider())
                .region(Region.of(region))
                .endpointOverride(URI.create("https://s3." + region + ".amazonaws.com"))
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(isPathStyle)
                        .build())
                .build()) {

            // The presigned request is a plain GET on the bucket and key, so the URL grants read
            // access to that one object.
            GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(objectKey)
                    .build();

            // The signature stays valid for the given number of whole hours.
            GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                    .signatureDuration(Duration.ofHours(expiryHours))
                    .getObjectRequest(getObjectRequest)
                    .build();

            // Presigning is computed locally from the credentials taken from the shared client,
            // and no request is sent to S3.
            URL presignedUrl = presigner.presignGetObject(presignRequest).url();

            // The query carries the signature, so it is kept out of the log
            LOGGER.debug("Pre-signed URL query param generated for " + bucketName + "/" + objectKey);
            LOGGER.debug("Pre-signed URL host: " + presignedUrl.getHost() + ", path: " + presignedUrl.getPath());

            // Only the query part of the URL is returned, the part that carries the signature
            // parameters. The host and path are not included.
            return presignedUrl.getQuery();
        } catch (Exception ex) {
            // Any exception here, such as an unknown region or missing credentials, is logged and
            // rethrown as AwsS3ClientException together with the requested number of hours.
            String errorMessage = "Pre-signed url generation failed for " + cloudFilePath + " and expiryHours = " + expiryHours;
            LOGGER.error(errorMessage, ex);
            throw new AwsS3ClientException(errorMessage, ex);
        }
    }
}
