// Stand-in for the AWS SDK's Region: a region by name.
package com.amazonaws.regions;

public class Region {

    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(String regionName) {
        return new Region(regionName);
    }
}
