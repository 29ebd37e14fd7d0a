package net.caldetra.mea.entity.json.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Reply of login and profile requests. It is stored serialized as the login data of a user.
 * The identifier is the session id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("profile")
    private Profile profile;

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * RequestWithCallback looks for the error id in this text.
     */
    @Override
    public String toString() {
        return "status: " + status + ", error: " + error;
    }
}
