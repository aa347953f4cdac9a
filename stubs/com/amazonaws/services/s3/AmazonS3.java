// Stand-in for the AWS SDK's AmazonS3 interface (the SDK talks only to AWS): the S3 calls the app
// makes, served by the stand-in cloud's bucket folder.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

public interface AmazonS3 {

    void setRegion(Region region);

    void putObject(String bucketName, String key, File file);

    S3Object getObject(String bucketName, String key);

    void deleteObject(String bucketName, String key);
}
