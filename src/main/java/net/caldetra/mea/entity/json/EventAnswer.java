package net.caldetra.mea.entity.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of a session voting in the offline data ("event_voting" → "answers").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventAnswer {

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    /**
     * The voting id is left for the caller to set.
     */
    public net.caldetra.mea.model.greenDao.EventAnswer getEntity() {
        net.caldetra.mea.model.greenDao.EventAnswer answer = new net.caldetra.mea.model.greenDao.EventAnswer();
        answer.setId(id);
        answer.setName(name);
        return answer;
    }
}
