/*
 * Holds status, error and message as Jackson reads them; success() tells the caller whether to use
 * the message or the error.
 */
package net.caldetra.mea.entity.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Plain server reply of register, activate and lead requests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonProperty("message")
    private String message;

    /**
     * Exact, case-sensitive match, so a missing (null) or differently cased status counts as
     * failure.
     */
    public boolean success() {
        return "success".equals(status);
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
