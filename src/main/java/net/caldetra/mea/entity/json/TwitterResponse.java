package net.caldetra.mea.entity.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Twitter wall of the event: the hashtag and the latest messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TwitterResponse {

    @JsonProperty("hashtag")
    private String hashtag;

    @JsonProperty("messages")
    private List<TwitterMessage> messages;

    public String getHashtag() {
        return hashtag;
    }

    public List<TwitterMessage> getMessages() {
        return messages;
    }
}
