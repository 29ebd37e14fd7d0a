package net.caldetra.mea.entity.json.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Group membership of the logged-in user (menu and lead permissions).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("group_id")
    private String id;

    public String getId() {
        return id;
    }
}
