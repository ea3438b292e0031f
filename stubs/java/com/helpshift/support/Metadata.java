// Stand-in for Helpshift's Metadata (not served here): custom fields sent with a support conversation.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

public class Metadata {

    private final Map<String, Object> customMetadata;

    public Metadata(Map<String, Object> customMetadata) {
        this.customMetadata = new HashMap<>(customMetadata);
    }
}
