/*
 * Jackson fills the fields from one voting object. getEntity copies id, name, type and event id
 * into a new greenDAO EventVoting, while the nested answers stay separate behind getAnswers and
 * are converted on their own.
 */
package net.caldetra.mea.entity.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Session voting question in the offline data ("event_voting"). The position is taken from the
 * array index by the caller.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventVoting {

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("event_id")
    private long eventId;

    @JsonProperty("answers")
    private List<EventAnswer> answers;

    /**
     * Null when the JSON has no answers key.
     */
    public List<EventAnswer> getAnswers() {
        return answers;
    }

    public net.caldetra.mea.model.greenDao.EventVoting getEntity() {
        net.caldetra.mea.model.greenDao.EventVoting voting = new net.caldetra.mea.model.greenDao.EventVoting();
        voting.setId(id);
        voting.setName(name);
        voting.setType(type);
        voting.setEventId(eventId);
        return voting;
    }
}
