// Stand-in for the AWS SDK's Regions enum (the SDK talks only to AWS): names the region the app's
// clients are built for; the stand-in cloud is one in-process service whatever the region.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
