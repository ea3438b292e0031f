package com.dordavia.sling.model;

/**
 * Campaign, source and medium of the install, from a branch link or the Play referrer string.
 * Any of them may be null.
 */
public class InstallReferrerInfo {
    private String utmSource;
    private String utmMedium;
    private String utmCampaign;

    /**
     * Splits a referrer string on the separator regex; an empty string gives one empty part.
     */
    public static String[] getPartsFromGPReferrerResponse(String response, String separator) {
        if (response == null) {
            return new String[0];
        }
        return response.split(separator);
    }

    /**
     * The value of the first "key=value" part with this key, or null when none has it.
     */
    public static String getValueDataFromGPReferrerResponse(String key, String[] parts) {
        for (String part : parts) {
            int index = part.indexOf('=');
            if (index > 0 && part.substring(0, index).trim().equals(key)) {
                return part.substring(index + 1);
            }
        }
        return null;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }
}
