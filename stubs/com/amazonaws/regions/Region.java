// Stand-in for the AWS SDK's Region (the SDK talks only to AWS): the region object a client is set
// to; the stand-in cloud serves every region from the same process.
package com.amazonaws.regions;

public final class Region {

    private final Regions mRegions;

    private Region(Regions regions) {
        mRegions = regions;
    }

    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }
}
