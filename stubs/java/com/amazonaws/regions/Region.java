// Stand-in for the AWS SDK's Region: a region by name, which a local folder does not need.
package com.amazonaws.regions;

public class Region {

    private Region() {
    }

    public static Region getRegion(String regionName) {
        return new Region();
    }
}
