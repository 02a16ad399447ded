/*
 * Holds the API, chat and storage bucket endpoint settings that are filled from JSON. All three
 * have getters, but only the API and chat endpoints have setters.
 */
package app.config;

import json.JsonKey;

public class EndpointConfig {
    /**
     * Each annotation names the JSON key whose value fills the field below it.
     */
    @JsonKey("api_endpoint")
    private String apiEndpoint;

    @JsonKey("chat_endpoint")
    private String chatEndpoint;

    @JsonKey("s3_bucket_name")
    private String s3BucketName;

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getChatEndpoint() {
        return chatEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public void setChatEndpoint(String chatEndpoint) {
        this.chatEndpoint = chatEndpoint;
    }
}
