// Stand-in for the AWS SDK's S3Object (the SDK talks only to AWS): one object read from the stand-in
// cloud's bucket; its content streams from the stored file.
package com.amazonaws.services.s3.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class S3Object {

    private final String mBucketName;
    private final String mKey;
    private final File mFile;

    public S3Object(String bucketName, String key, File file) {
        mBucketName = bucketName;
        mKey = key;
        mFile = file;
    }

    public InputStream getObjectContent() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("The object " + mBucketName + "/" + mKey + " is gone", e);
        }
    }
}
