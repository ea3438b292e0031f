/*
 * Holds one Fortumo service configuration, filled either by Gson through the @SerializedName keys
 * or by the four-argument constructor. There are no setters, so the values are fixed after
 * creation.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Fortumo service of a plan, from the plans JSON and the fortumo_config table.
 */
public class FortumoConfig
{
    @SerializedName("fortumoConfigId")
    private int fortumoConfigId;

    @SerializedName("serviceId")
    private String serviceId;

    @SerializedName("appSecret")
    private String appSecret;

    @SerializedName("productName")
    private String productName;

    /**
     * The argument order is id, service id, secret, product name; swapping any of the three
     * strings still compiles.
     */
    public FortumoConfig(int fortumoConfigId, String serviceId, String appSecret, String productName)
    {
        this.fortumoConfigId = fortumoConfigId;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
    }

    public int getFortumoConfigId()
    {
        return fortumoConfigId;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public String getAppSecret()
    {
        return appSecret;
    }

    public String getProductName()
    {
        return productName;
    }
}
