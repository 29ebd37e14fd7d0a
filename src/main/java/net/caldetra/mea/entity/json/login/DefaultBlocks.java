/*
 * Serializable holder for one default schedule block from the login response: its room, block ID,
 * start, end, day ID, event ID and event name, all kept as strings. Jackson fills the fields
 * through their JsonProperty names and skips unknown properties. The public constants repeat those
 * same keys as plain strings.
 */
package net.caldetra.mea.entity.json.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * ignoreUnknown drops extra fields in the payload instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultBlocks implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3L;

    @JsonProperty("block_room")
    private String block_room;

    @JsonProperty("block_id")
    private String block_id;

    @JsonProperty("block_start")
    private String block_start;

    @JsonProperty("block_end")
    private String block_end;

    @JsonProperty("day_id")
    private String day_id;

    @JsonProperty("event_id")
    private String event_id;

    @JsonProperty("event_name")
    private String event_name;

    /**
     * Each constant equals the JsonProperty name of its matching field, so a renamed key has to
     * change in both places.
     */
    public static final String BLOCK_ROOM = "block_room";
    public static final String BLOCK_ID = "block_id";
    public static final String BLOCK_START = "block_start";
    public static final String BLOCK_END = "block_end";
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_ID = "event_id";
    public static final String DAY_ID = "day_id";

    /**
     * The no-argument constructor lets Jackson create the object before it sets the fields.
     */
    public DefaultBlocks() {
    }

    public void setBlockId(String blockId) {
        this.block_id = blockId;
    }

    public String getBlockId()
    {
        return block_id;
    }

    public void setBlockRoom(String blockRoom) {
        this.block_room = blockRoom;
    }

    public String getBlockRoom()
    {
        return block_room;
    }

    /**
     * Start and end times are stored as raw strings, without any parsing or validation.
     */
    public void setBlockStart(String start) {
        this.block_start = start;
    }

    public String getBlockStart()
    {
        return block_start;
    }

    public void setBlockEnd(String blockEnd) {
        this.block_end = blockEnd;
    }

    public String getBlockEnd()
    {
        return block_end;
    }

    public void setDayId(String dayId) {
        this.day_id = dayId;
    }

    public String getDayId()
    {
        return day_id;
    }

    public void setEventId(String event_id) {
        this.event_id = event_id;
    }

    public String getEventId()
    {
        return event_id;
    }

    public void setEventName(String event_name) {
        this.event_name = event_name;
    }

    public String getEventName()
    {
        return event_name;
    }
}
