package com.mirovio.neptune.cloudstorage.client.awss3;

import java.net.MalformedURLException;

public class AwsS3PathResolver {

    /**
     * Only wraps the AwsS3Path constructor, so parsing can be reached through an instance.
     */
    public AwsS3Path resolve(String cloudFilePath) throws MalformedURLException {
        return new AwsS3Path(cloudFilePath);
    }
}
