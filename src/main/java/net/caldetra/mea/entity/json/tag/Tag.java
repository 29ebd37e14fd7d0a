package net.caldetra.mea.entity.json.tag;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Matchmaking tag from the tags endpoint; same keys as the tags of the offline data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

    @JsonProperty("tag_id")
    private int id;

    @JsonProperty("tag_name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
