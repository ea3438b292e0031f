// Stand-in for the AWS SDK's Regions: a region by name.
package com.amazonaws.regions;

public class Regions {

    private final String name;

    private Regions(String name) {
        this.name = name;
    }

    public static Regions fromName(String regionName) {
        return new Regions(regionName);
    }
}
