/*
 * Adapts Google Cloud Storage to the ICloudStorageClient contract. Each operation resolves a cloud
 * path into a bucket and object name through GCPStoragePathResolver, then calls one static Storage
 * service that getInstance builds lazily from a service-account file and close tears down for all
 * instances. Download, copy and delete first look for an object at the exact name, and otherwise
 * treat the path as a folder prefix and work through listFileName. listFileName returns names with
 * a leading slash, which callers strip before building BlobIds. Tokens are the query strings of V4
 * pre-signed URLs.
 */
package com.mirovio.neptune.cloudstorage.client.gcp;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.google.cloud.storage.Storage.BlobTargetOption;
import com.google.cloud.storage.Storage.CopyRequest;
import com.google.cloud.storage.Storage.SignUrlOption;
import com.google.cloud.storage.StorageOptions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.mirovio.neptune.cloudstorage.client.CloudClientHelper;
import com.mirovio.neptune.cloudstorage.client.FileOperationOptions;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.ICloudFileFilter;
import com.mirovio.neptune.cloudstorage.client.ICloudStorageClient;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;
import com.mirovio.neptune.cloudstorage.client.gcp.exception.GCPStorageClientException;
import com.mirovio.neptune.common.util.URLCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCPStorageClient implements ICloudStorageClient {
	
	/**
	 * Null until getInstance builds it and again after close; instance methods read this field
	 * directly, so they depend on the constructor having called getInstance.
	 */
	private static Storage gcpStorageClient = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(GCPStorageClient.class);
	private GCPStoragePathResolver gcpStoragePathResolver;
	public static final int TOKEN_EXPIRY_OFFSET_IN_DAYS = 1;
	/**
	 * Substring that isClientQualified looks for; any path containing it is claimed by this
	 * client.
	 */
	private String GCP_URL_STRING = "storage.googleapis.com";
	/**
	 * Default credentials file; getInstance reads whatever value this holds when it builds the
	 * client.
	 */
	private static String GCP_CONFIG_PATH = "/opt/examplevendor/cms/conf/neptune/gcp-config.json";
	/**
	 * listFileName prepends this to every object name, and callers strip it again before building
	 * BlobIds.
	 */
	private static final String GCP_DELIMITOR = "/";

    public GCPStorageClient() {
    	this(GCP_CONFIG_PATH);
    }
    
    public GCPStorageClient(String configFileName) {
    	// The static path is read only while the shared client is unbuilt or closed. Otherwise, a
    	// different path has no effect.
    	GCP_CONFIG_PATH = configFileName;
        // Builds the shared client if none exists; a failure there is only logged, so construction
        // still succeeds.
        getInstance();
        gcpStoragePathResolver = new GCPStoragePathResolver();
    }
    
    /**
     * Synchronized so concurrent first calls build a single service; the host comes from the
     * gcp.storage.host system property, and any build failure leaves the field null and returns
     * null.
     */
    public static synchronized Storage getInstance() {
    	if (gcpStorageClient == null) {
    		try (InputStream credentials = new FileInputStream(GCP_CONFIG_PATH)) {
			    gcpStorageClient = StorageOptions.newBuilder()
			            .setCredentials(ServiceAccountCredentials.fromStream(credentials))
			            .setHost(System.getProperty("gcp.storage.host"))
			            .build()
						.getService();
			} catch (Exception e) {
				LOGGER.info("Unable to create GCP storage client :  " + e);
			}
    	}
    	return gcpStorageClient;
    }
    
	@Override
	public void upload(String cloudFilePath, String localFilePath) {
		upload(cloudFilePath, localFilePath, new FileOperationOptions());
	}
	
	@Override
	public void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions) {
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
		String bucketName = storagePath.getBucketName();
		String objectName = storagePath.getObjectName();
        BlobId blobId = BlobId.of(bucketName, objectName);
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
		// Closing the writer at the end of the try completes the upload, so the object appears
		// only after the whole stream is consumed.
		try (WriteChannel writer = gcpStorageClient.writer(blobInfo)) {
	        // Each chunk written is bounded by the read count, e.g. a final read of 300 bytes
	        // writes only those 300; the loop ends at -1 and leaves the caller's stream open.
	        byte[] buffer = new byte[10240];
	        int limit;
            while ((limit = inputStream.read(buffer)) >= 0) {
                writer.write(ByteBuffer.wrap(buffer, 0, limit));
            }
        } catch (IOException e) {
            String errorMessage = "Failed to upload stream";
            LOGGER.error(errorMessage, e);
            throw new GCPStorageClientException(errorMessage, e);
        }
	}

	@Override
	public void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate) {
		// A call with isCreate starts the object. Any other call appends the block by writing the
		// stored content followed by the block as the whole object. blockSize has no effect.
		upload(cloudFilePath, isCreate ? inputStream : new SequenceInputStream(download(cloudFilePath), inputStream), null);
	}

	@Override
	public void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
		LOGGER.debug("Uploading {} to cloud path {}", localFilePath, cloudFilePath);
		// This method opens and closes the file stream; errors while opening or reading it are
		// wrapped in GCPStorageClientException.
		try (InputStream input = Files.newInputStream(new File(localFilePath).toPath())) {
			upload(cloudFilePath, input, null);
		} catch (IOException e) {
			String errorMessage = "Failed to upload file " + localFilePath;
			LOGGER.error(errorMessage, e);
			throw new GCPStorageClientException(errorMessage, e);
		}
	}

	@Override
	public void download(String cloudFilePath, OutputStream outputStream) {
		LOGGER.debug("Downloading {} from cloud path {}", cloudFilePath);
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
		ReadChannel blobReader = null; 		
		InputStream inputStream = null;
		try {
	        // The caller's output stream is written to but never closed here; only the reader and
	        // its wrapping stream are closed in finally.
	        blobReader = gcpStorageClient.reader(BlobId.of(storagePath.getBucketName(), storagePath.getObjectName()));
	        inputStream = Channels.newInputStream(blobReader);
	        ByteStreams.copy(inputStream, outputStream);			
		} catch (IOException e) {
			String errorMessage = "Failed to download file " + cloudFilePath + " to an output stream";
			LOGGER.error(errorMessage, e);
			throw new GCPStorageClientException(errorMessage, e);
		} finally {
			// A close failure is only logged, so it cannot replace an exception already thrown by
			// the copy.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.error("Failed to close inputStream while downloading file " + cloudFilePath, e);
				}
			}
			
			if (blobReader != null) {
				blobReader.close();
			}
		}

	}

	@Override
	public InputStream download(String cloudFilePath) {
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
        // The returned stream keeps the ReadChannel open until the caller closes it; uploadBlock
        // reads existing content through it.
        ReadChannel blobReader = gcpStorageClient.reader(BlobId.of(storagePath.getBucketName(), storagePath.getObjectName()));
        return Channels.newInputStream(blobReader);
	}

	
	@Override
	public void download(String cloudFilePath, String localFilePath) {
		download(cloudFilePath, localFilePath, new FileOperationOptions());
	}

	@Override
	public void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
		LOGGER.debug("Downloading {} from cloud path {}", cloudFilePath);
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);		
		String bucketName = storagePath.getBucketName();
		String objectName = storagePath.getObjectName();	
		BlobId blobId = BlobId.of(bucketName, objectName);
		// A null result means no object has this exact name, and the path is then treated as a
		// folder prefix.
		Blob blob = gcpStorageClient.get(blobId);
		if (blob != null) {
			gcpStorageClient.downloadTo(blobId, Paths.get(localFilePath));
		} else {
			LOGGER.debug("Download folder {} to path {}", cloudFilePath, localFilePath);
			List<String> fileNames = listFileName(cloudFilePath, fileOperationOptions);
			if (fileNames.size() > 0) {				
				// Segment count of the folder's object name, e.g. "a/b" gives 2; passed with each
				// listed name to CloudClientHelper to create local folders and build each target
				// path.
				int parentPathDepth = Paths.get(objectName).getNameCount();
				for (String fileName : fileNames) {			
					Path fileNamePath = Paths.get(fileName);	
					CloudClientHelper.createFolders(Paths.get(localFilePath), parentPathDepth, fileName);
					String downloadToPath = CloudClientHelper.buildLocalFilePath(localFilePath, parentPathDepth, fileNamePath);
					// replaceFirst takes a regex, but "/" has no special meaning there, so only
					// the leading slash is removed.
					String gcpFileName = fileName.startsWith(GCP_DELIMITOR)?fileName.replaceFirst(GCP_DELIMITOR, ""):fileName;
					gcpStorageClient.downloadTo(BlobId.of(bucketName, gcpFileName), Paths.get(downloadToPath));
				}
			}
		}
	}
	
	@Override
	public void copy(String fromCloudFilePath, String toCloudFilePath) {
		LOGGER.debug("fromCloudFilePath = " + fromCloudFilePath + " toCloudFilePath = " + toCloudFilePath);
		copy(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());
	}
	
    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
	    GCPStoragePath fromStoragePath = getGCPStoragePath(fromCloudFilePath);
	    GCPStoragePath toStoragePath = getGCPStoragePath(toCloudFilePath);
	    String fromBucket = fromStoragePath.getBucketName();
	    String fromObjectName = fromStoragePath.getObjectName();
	    String toBucket = toStoragePath.getBucketName();
	    String toObjectName = toStoragePath.getObjectName();
	    BlobId fromBlobId = BlobId.of(fromBucket, fromObjectName);
	    LOGGER.debug("fromBucket {}, fromObjectKey {},  toBucket {}, toObjectKey {}", fromBucket, fromObjectName,
		    toBucket, toObjectName);

	    // A name that is both an object and a prefix with children is copied as a folder, because
	    // the isDirectory check comes first.
	    if (!isDirectory(fromCloudFilePath) && exists(fromBlobId)) {
		copyBlobById(fromBlobId, BlobId.of(toBucket, toObjectName));
	    } else {
		// Worked case, if folderName is "b": source "a/b" and listed "/a/b/c.txt" give
		// srcObjectKey "a/b/c.txt" and an index of 2. A target "x/" yields "x/b/c.txt"; a target
		// "x" yields "x" + "/c.txt", i.e. "x/c.txt".
		String folderName = fromStoragePath.getLastPrefix();
		List<String> fileNames = listFileName(fromCloudFilePath, fileOperationOptions);

		if (fileNames.isEmpty()) {
		    LOGGER.warn("No files found in source folder: " + fromCloudFilePath);
		    return;
		}

		for (String fileKey : fileNames) {
		    // Drops the slash that listFileName prepends.
		    String srcObjectKey = fileKey.substring(1);
		    String destObjectKey;
		    // A target ending in "/" receives the folder itself; otherwise the folder's contents
		    // land directly under the target name.
		    if (toObjectName.endsWith(GCP_DELIMITOR)) {
			destObjectKey = toObjectName + srcObjectKey.substring(fromObjectName.lastIndexOf(folderName));
			LOGGER.debug(
				"srcRelativePath = " + srcObjectKey.substring(fromObjectName.lastIndexOf(folderName)));
		    } else {
			destObjectKey = toObjectName
				+ srcObjectKey.substring(fromObjectName.lastIndexOf(folderName) + folderName.length());
			LOGGER.debug("srcRelativePath = "
				+ srcObjectKey.substring(fromObjectName.lastIndexOf(folderName) + folderName.length()));
		    }
		LOGGER.debug("srcObjectKey = " + srcObjectKey + " destObjectKey = " + destObjectKey);

		    copyBlobById(BlobId.of(fromBucket, srcObjectKey), BlobId.of(toBucket, destObjectKey));
		}
	    }
	}

	/**
	 * Copies between two blob ids with a precondition taken from the target as it is read here. If
	 * the target is absent, the copy succeeds only while it stays absent. If it exists, the copy
	 * succeeds only while its generation is unchanged. Either way, a concurrent write between this
	 * get and the copy makes the copy fail instead of being overwritten. 2048 is the number of
	 * megabytes each rewrite request may copy. A large copy, or one to another location or
	 * storage class, takes several requests; getResult sends them and returns once it is complete.
	 */
	private void copyBlobById(BlobId from, BlobId to) {
		Blob blob = gcpStorageClient.get(to.getBucket(), to.getName());
		BlobTargetOption precondition;
		if (blob == null) {
			precondition = BlobTargetOption.doesNotExist();
		} else {
			precondition = BlobTargetOption.generationMatch(blob.getGeneration());
		}

		CopyRequest copyRequest = CopyRequest.newBuilder()
				.setSource(from)
				.setTarget(to, precondition)
				.setMegabytesCopiedPerChunk(2048L)
				.build();
		gcpStorageClient.copy(copyRequest).getResult();
	}

	@Override
	public void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
		// Not atomic: delete runs only if every copy returns, so a failed copy leaves the source
		// intact; a failing delete leaves both copies in place.
		copy(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
		delete(fromCloudFilePath, fileOperationOptions);
	}

	@Override
	public void move(String fromCloudFilePath, String toCloudFilePath) {
		move(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());		
		
	}

	@Override
	public void delete(String cloudFilePath, FileOperationOptions fileOperationOptions) {		
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
		String bucketName = storagePath.getBucketName();
		String objectName = storagePath.getObjectName();
		// An exact object is deleted on its own. Otherwise every object listed under the prefix is
		// deleted, and an empty listing deletes nothing.
		Blob blob = gcpStorageClient.get(BlobId.of(bucketName, objectName));
		if (blob != null) {
			gcpStorageClient.delete(blob.getBlobId());
		} else {		
			List<String> cloudFileList = listFileName(cloudFilePath, fileOperationOptions);
					for (String fileName : cloudFileList) {
						String name = fileName.startsWith(GCP_DELIMITOR)?fileName.substring(1):fileName;					
						// Re-fetching each name skips objects that vanished after listing, instead
						// of failing on them.
						Blob currentBlob = gcpStorageClient.get(bucketName, name);
						if (currentBlob != null) {
							gcpStorageClient.delete(currentBlob.getBlobId());
						}
					}
		}
	}

	@Override
	public void delete(String cloudFilePath) {
		delete(cloudFilePath, new FileOperationOptions());
	}

	@Override
	public List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions) {		
		List<String> fileNames = new ArrayList<>();		
		GCPStoragePath fromStoragePath = getGCPStoragePath(folderCloudPath);        
		String bucket = fromStoragePath.getBucketName();
		String path = fromStoragePath.getObjectName();
		boolean includeSubFolders = fileOperationOptions.isIncludeSubFolder();
		int maxDepth = fileOperationOptions.getMaxSubFolderDepth();
		ICloudFileFilter cloudFileFilter = fileOperationOptions.getCloudFileFilter();		
		// Forces a trailing slash so "a/b" lists only "a/b/..." and not siblings such as
		// "a/bc.txt".
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		// Depth of the prefix, e.g. "a/b/" gives 2; applyFilter measures each file's depth against
		// it.
		int startPathDepth = Paths.get(path).getNameCount();
		LOGGER.debug("folderCloudPath = " + folderCloudPath + " path = " + path + " includeSubFolders = "
				+ includeSubFolders + " startPathDepth = " + startPathDepth + " maxDepth = " + maxDepth);
		// Without subfolders, currentDirectory stops the listing at the next slash, returning
		// nested folders as prefix entries that the isDirectory check below skips; with subfolders
		// every object under the prefix is returned and applyFilter limits depth.
		BlobListOption[] options = includeSubFolders ? new BlobListOption[] { Storage.BlobListOption.prefix(path) }
				: new BlobListOption[] { Storage.BlobListOption.prefix(path),
						Storage.BlobListOption.currentDirectory() };
		// iterateAll fetches further result pages as iteration reaches them.
		Page<Blob> blobs = gcpStorageClient.list(bucket, options);	
		String baseUrl = fromStoragePath.getBasePath();
    if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
		for (Blob blob : blobs.iterateAll()) {
			String fileName = GCP_DELIMITOR + blob.getName();			
			// Skips prefix entries and placeholder objects whose names end with a slash.
			if (!blob.isDirectory() && !fileName.endsWith(GCP_DELIMITOR)) {
				// The cloud file exists only to feed the filter, yet building its properties costs
				// two metadata lookups per listed object.
				GCPCloudFile cloudFile = new GCPCloudFile(GCPStoragePath.getFileNameFromPath(fileName),
						baseUrl + fileName, fileName, buildFileProperties(baseUrl + fileName));
				if (applyFilter(cloudFileFilter, cloudFile, startPathDepth, maxDepth)) {				
				LOGGER.debug("Added fileName = " + fileName);
					fileNames.add(fileName);
				}
			}
		}	
		
		return fileNames;
	}
	
	 /**
	  * Each value comes from its own metadata lookup, so one call makes two requests; both values
	  * are null when no object exists at the path.
	  */
	 private Map<String, String> buildFileProperties(String cloudFilePath) {
			Map<String, String> fileProperties = Maps.newHashMap();
			fileProperties.put("lastModified", getLastModifiedTime(cloudFilePath));
			fileProperties.put("size", getSize(cloudFilePath));
			return fileProperties;
		}

	@Override
	public List<String> listFileName(String folderCloudPath) {
		return listFileName(folderCloudPath, new FileOperationOptions());
	}

	@Override
	public List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions) {
		// Properties are fetched once during filtering in listFileName and again below for every
		// kept file.
		List<String> fileNames = listFileName(folderCloudPath, fileOperationOptions);
		List<ICloudFile> cloudFiles = new ArrayList<>();
		GCPStoragePath fromStoragePath = getGCPStoragePath(folderCloudPath);
		String baseUrl = fromStoragePath.getBasePath();
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		for (String relativePath : fileNames) {
			LOGGER.debug("fileName = " + GCPStoragePath.getFileNameFromPath(relativePath) + " filePath = " + baseUrl + relativePath
					+ " relativePath = " + relativePath);
			cloudFiles.add(new GCPCloudFile(GCPStoragePath.getFileNameFromPath(relativePath), baseUrl + relativePath,
                    relativePath, buildFileProperties(baseUrl + relativePath)));
			
		}
		return cloudFiles;
	}

	
	@Override
	public List<ICloudFile> list(String folderCloudPath) {
		return list(folderCloudPath, new FileOperationOptions());
	}

	@Override
	public ICloudFile getFile(String cloudFilePath) {
		 // For a missing object both properties are null rather than an exception being thrown.
		 Map<String, String> fileProperties = buildFileProperties(cloudFilePath);        
	     return getGCPStoragePath(cloudFilePath).toCloudFile(fileProperties);
	}

	@Override
	public String getSize(String cloudFilePath) {
	
		try {
			GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
			BlobId blobId = BlobId.of(storagePath.getBucketName(), storagePath.getObjectName());
			Blob blob = gcpStorageClient.get(blobId);
			// A missing object gives null; every other failure is wrapped in
			// GCPStorageClientException.
			if (blob == null) return null;
			return blob.getSize().toString();
		} catch (Exception ex) {
			String errorMessage = "Failed to get size for file " + cloudFilePath;
			LOGGER.error(errorMessage, ex);
			throw new GCPStorageClientException(errorMessage, ex);
		}
	}

	@Override
	public String getMD5ChecksumByShortcut(String cloudFilePath) {
		try{
			// Builds the path directly rather than through the resolver. A missing object leaves
			// blob null, so the dereference lands in the catch and is reported as a checksum
			// failure.
			GCPStoragePath gcpStoragePath = new GCPStoragePath(cloudFilePath);
			Blob blob = gcpStorageClient.get(gcpStoragePath.getBucketName(), gcpStoragePath.getObjectName());
			return blob.getMd5ToHexString() ;
		}catch(Exception e){
			String errorMessage = "Failed to calculate checksum for file " + cloudFilePath;
			LOGGER.error(errorMessage, e);
			throw new GCPStorageClientException(errorMessage, e);
		}
	}

	@Override
	public String getLastModifiedTime(String cloudFilePath) {
		
		try {
			GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
		    BlobId blobId = BlobId.of(storagePath.getBucketName(), storagePath.getObjectName());
		    Blob blob = gcpStorageClient.get(blobId);
		    OffsetDateTime updateTime = blob != null ? blob.getUpdateTimeOffsetDateTime() : null;
		    // Whole seconds since the epoch as a string; null when the object or its update time
		    // is absent.
		    return updateTime != null ? String.valueOf(updateTime.toEpochSecond()) : null; 
		}catch(Exception e) {
			String errorMessage = "Failed to get last modified time for file " + cloudFilePath;
			LOGGER.error(errorMessage, e);
			throw new GCPStorageClientException(errorMessage, e);
		}
	}

	@Override
	public boolean exists(String cloudFilePath) {
		// Path resolution sits outside the try, so a malformed path still throws, while any lookup
		// failure counts as not existing.
		GCPStoragePath fromPath = getGCPStoragePath(cloudFilePath);
        String fromBucket = fromPath.getBucketName();
        String fromObjectName = fromPath.getObjectName();   
        try {
	        BlobId blobId = BlobId.of(fromBucket, fromObjectName);
	        Blob blob = gcpStorageClient.get(blobId);
	        return blob != null;
        } catch (Exception e) {
        	return false;
        }
	}

	private boolean exists(BlobId blobId) {
	    try {
		Blob blob = gcpStorageClient.get(blobId);
		return blob != null;
	    } catch (Exception e) {
		return false;
	    }
	}

	@Override
	public boolean isClientQualified(String cloudFilePath) {
		
		// A plain substring test on the whole path, not a parse of the host.
		boolean isGCPUrl = cloudFilePath.contains(GCP_URL_STRING);
		LOGGER.debug("isClientQualified = " + isGCPUrl);
		return isGCPUrl;
	}

	@Override
	public String getBasePath(String cloudFilePath) {
		
		GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
		return storagePath.getBasePath();
	
	}

	@Override
	public boolean isDirectory(String cloudFilePath) {
	
        try {
			GCPStoragePath storagePath = getGCPStoragePath(cloudFilePath);
			String objectName = storagePath.getObjectName();
			if (!objectName.endsWith("/")) {
				objectName = objectName + "/";
			}			
			 
			// With currentDirectory and a page size of 1, one entry is enough to prove the folder
			// has content. A placeholder object named exactly "a/" also counts, so an empty folder
			// marker reads as a directory.
			BlobListOption[] options = {Storage.BlobListOption.prefix(objectName), 
					Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.pageSize(1)};
			Page<Blob> blobs = gcpStorageClient.list(storagePath.getBucketName(), options);
			// Only the first page is counted, which is all the answer needs.
			return (blobs != null && blobs.streamValues().count() > 0);
        } catch (Exception e) {
        	return false;
        }
	}

	
	@Override
	public String decodeUrl(String url) {
		String result = URLCodec.decodeUrl(url);
		LOGGER.debug("url = " + url + " decoded url = " + result);
        return result;
	}
	
	@Override
    public String encodeUrl(String url) {
    	String result = URLCodec.encodeUrl(url);
    	LOGGER.debug("url = " + url + " encoded url = " + result);
        return result;
    }

	@Override
	public void close() {
		try {
			// The client is static, so this closes it for every instance. A new instance builds
			// another.
			synchronized (GCPStorageClient.class) {
			if (gcpStorageClient != null) gcpStorageClient.close();
			gcpStorageClient = null;
			}
		}catch(Exception ex) {
			String errorMessage = "Close failed";
			LOGGER.error(errorMessage, ex);
			throw new GCPStorageClientException(errorMessage, ex);
		}
		
	}

    @Override
    public String generateSASToken(String cloudFilePath) {
		return generateSASToken(cloudFilePath, TOKEN_EXPIRY_OFFSET_IN_DAYS);
    }

    @Override
    public String generateSASToken(String cloudFilePath, int tokenExpiryInDays) {
    	// Days become hours for the signer, e.g. the default of 1 day signs for 24 hours.
    	if (tokenExpiryInDays <= 0) {
			throw new IllegalArgumentException("token expiry days should be larger than 0");
    	}
    	return getPresignedUrlQueryParam(cloudFilePath, tokenExpiryInDays*24);
    }
    
    @Override
	public String generateSASToken(String cloudFilePath, AzureBlobTokenProperties properties) {
    	LOGGER.debug("expiryTime = " + properties.getKeyExpiry());
    	// Remaining minutes are rounded to the nearest hour, e.g. 90 minutes gives 2 hours and 29
    	// minutes gives 0. Only an expiry already in the past is rejected; a 0 is passed on
    	// unchanged.
    	long hours = Math.round(((double)Duration.between(OffsetDateTime.now(), properties.getKeyExpiry()).toMinutes())/60);
    	if(OffsetDateTime.now().isAfter(properties.getKeyExpiry())) {
    	    throw new IllegalArgumentException("token expiry times should be larger than 0");
    	}
    	return getPresignedUrlQueryParam(cloudFilePath, hours);
    }

    /**
     * Generates the query parameters of a V4 pre-signed GCS URL,
     * used by the generateSASToken() methods.
     * 
     * @param cloudFilePath the cloud file path
     * @param hours the expiry duration in hours
     * @return URL query string for GCS access control
     * @throws GCPStorageClientException if pre-signed URL generation fails
     */
    private String getPresignedUrlQueryParam(String cloudFilePath, long hours) {
        GCPStoragePath gcpStoragePath = getGCPStoragePath(cloudFilePath);
        String objectName = gcpStoragePath.getObjectName();
        String bucketName = gcpStoragePath.getBucketName();
        // The URL style follows how the input path was written, so the signature matches the URL
        // form callers already hold.
        boolean isPathStyle = gcpStoragePath.isPathStyle();
        try {
          List<SignUrlOption> options = new ArrayList<Storage.SignUrlOption>();
          options.add(SignUrlOption.withV4Signature());
          if (isPathStyle) {
        	  options.add(SignUrlOption.withPathStyle());
          } else {
        	  options.add(SignUrlOption.withVirtualHostedStyle());
          }
          URL presignedUrl = gcpStorageClient.signUrl(BlobInfo.newBuilder(bucketName, objectName).build(), hours,
                  TimeUnit.HOURS, options.toArray(new SignUrlOption[] {}));
          LOGGER.debug("Pre-signed URL query param: " + presignedUrl.getQuery());
          LOGGER.debug("Pre-signed URL: " + presignedUrl);
          // Only the query part carrying the signature parameters is returned; callers append it
          // to their own object URL.
          return presignedUrl.getQuery();
        } catch(Exception ex) {
        	String errorMessage = "Pre-signed url generation failed for " + cloudFilePath + " and expiryHours = " + hours;
			LOGGER.error(errorMessage, ex);
			throw new GCPStorageClientException(errorMessage, ex);
        }
    }

    private GCPStoragePath getGCPStoragePath(String cloudFilePath) {
	try {
	    // Turns the checked MalformedURLException into a runtime exception, so every public method
	    // can resolve paths without declaring it.
	    return gcpStoragePathResolver.resolve(cloudFilePath);
	} catch (MalformedURLException e) {
	    throw new GCPStorageClientException("Unable to resolve path " + cloudFilePath, e);
	}
    }
	
	/**
	 * A null filter accepts every file, and depth is then the only test. With startPathDepth 2 and
	 * maxDepth 1, "/a/b/c/d.txt" has a parent of 3 names and is kept, while "/a/b/c/e/f.txt" has 4
	 * and is dropped; a file with no parent always passes.
	 */
	private boolean applyFilter(ICloudFileFilter cloudFileFilter, GCPCloudFile cloudFile, 
			int startPathDepth, int maxDepth) {

		String fileName = cloudFile.getRelativeFilePath();
		return (Objects.isNull(cloudFileFilter) || cloudFileFilter.accept(cloudFile))
				&& (Paths.get(fileName).getParent() == null
						|| Paths.get(fileName).getParent().getNameCount() <= maxDepth + startPathDepth);
	}
	
}
