// Stand-in for Helpshift's ApiConfig (not served here): how a support screen opens. The custom metadata would go to the
// support service with the conversation; no service is reached here, so it is only kept.
package com.helpshift.support;

public class ApiConfig {

    private final String conversationPrefillText;
    private final Metadata customMetadata;

    private ApiConfig(Builder builder) {
        conversationPrefillText = builder.conversationPrefillText;
        customMetadata = builder.customMetadata;
    }

    public String getConversationPrefillText() {
        return conversationPrefillText;
    }

    public static class Builder {
        private String conversationPrefillText;
        private Metadata customMetadata;

        public Builder setConversationPrefillText(String text) {
            conversationPrefillText = text;
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            customMetadata = metadata;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
