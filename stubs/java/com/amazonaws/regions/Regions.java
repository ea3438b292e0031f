// Stand-in for the AWS SDK's Regions: a region by name, which a local folder does not need.
package com.amazonaws.regions;

public class Regions {

    private Regions() {
    }

    public static Regions fromName(String regionName) {
        return new Regions();
    }
}
