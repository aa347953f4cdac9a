// Stand-in for the AWS SDK's AmazonS3Client (the SDK talks only to AWS): puts, gets and deletes
// objects in the stand-in cloud's bucket folder (StandInCloud.object). A missing object or bucket
// fails as S3 does, with a runtime exception.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.standin.StandInCloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AmazonS3Client implements AmazonS3 {

    private final StandInCloud mCloud;
    private Region mRegion;

    public AmazonS3Client(CognitoCachingCredentialsProvider provider) {
        mCloud = StandInCloud.current();
    }

    @Override
    public void setRegion(Region region) {
        mRegion = region;
    }

    @Override
    public void putObject(String bucketName, String key, File file) {
        File target = mCloud.object(bucketName, key);
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            part.delete();
            throw new IllegalStateException("Upload of " + bucketName + "/" + key + " failed", e);
        }
    }

    @Override
    public S3Object getObject(String bucketName, String key) {
        File file = mCloud.object(bucketName, key);
        if (!file.isFile()) {
            throw new IllegalArgumentException("NoSuchKey: " + bucketName + "/" + key);
        }
        return new S3Object(bucketName, key, file);
    }

    @Override
    public void deleteObject(String bucketName, String key) {
        mCloud.object(bucketName, key).delete();
    }
}
