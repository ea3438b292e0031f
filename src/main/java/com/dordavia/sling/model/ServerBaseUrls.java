/*
 * Stores five base URLs under short property names for the Firebase mapper and exposes them again
 * through descriptive getters. Those getters carry @Exclude so the mapper does not treat them as
 * extra properties. Each one simply returns the matching short field; for example,
 * getLambdaDeviceApiBaseUrl returns lu.
 */
package com.dordavia.sling.model;

import com.google.firebase.database.Exclude;

public class  ServerBaseUrls {

    private String su;
    private String lu;
    private String gu;
    private String psu;
    private String du;

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public String getLu() {
        return lu;
    }

    public void setLu(String lu) {
        this.lu = lu;
    }

    public String getGu() {
        return gu;
    }

    public void setGu(String gu) {
        this.gu = gu;
    }

    public String getPsu() {
        return psu;
    }

    public void setPsu(String psu) {
        this.psu = psu;
    }

    public String getDu() {
        return du;
    }

    public void setDu(String du) {
        this.du = du;
    }

    @Exclude
    public String getSpringBootDeviceApiBaseUrl() {
        return getSu();
    }

    @Exclude
    public String getLambdaDeviceApiBaseUrl() {
        return getLu();
    }

    @Exclude
    public String getGCFDeviceApiBaseUrl() {
        return getGu();
    }

    @Exclude
    public String getPaymentSubManagerDeviceApiBaseUrl() {
        return getPsu();
    }

    @Exclude
    public String getDashboardBaseUrl() {
        return getDu();
    }

    /**
     * Prints all five URLs under their descriptive labels; string concatenation turns any unset
     * URL into "null".
     */
    @Override
    public String toString() {
        return "SpringBootDeviceApiBaseUrl: " + getSu() +
            " | LambdaDeviceApiBaseUrl: " + getLu() + " | GCFDeviceApiBaseUrl: " + getGu() +
            " | PaymentSubManagerDeviceApiBaseUrl: " + getPsu() + " | DashboardBaseUrl: " +
            getDu();
    }
}
