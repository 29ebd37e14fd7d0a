/*
 * Maps one JSON chat message onto two greenDAO entities: getDetailEntity keeps sender and
 * recipient ids, getOverviewEntity keeps the partner id and name. Both copy the message id, text
 * and timestamp unchanged and return a new entity on each call.
 */
package net.caldetra.mea.entity.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.caldetra.mea.model.greenDao.ChatDetail;
import net.caldetra.mea.model.greenDao.ChatOverview;

/**
 * One chat message from the messages endpoint. The overview list carries the latest message per
 * partner, the detail list every message between the user and one partner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatResponse {

    /**
     * Primitive, so a reply without message_id leaves 0 here, while missing string keys leave
     * null.
     */
    @JsonProperty("message_id")
    private long messageID;

    @JsonProperty("from_id")
    private String fromID;

    @JsonProperty("to_id")
    private String toID;

    @JsonProperty("partner_id")
    private String partnerID;

    @JsonProperty("partner_firstname")
    private String partnerFirstname;

    @JsonProperty("partner_lastname")
    private String partnerLastname;

    @JsonProperty("text")
    private String text;

    @JsonProperty("timestamp")
    private String timestamp;

    /**
     * Partner id and names are not copied; direction is carried only by fromID and toID.
     */
    public ChatDetail getDetailEntity() {
        ChatDetail detail = new ChatDetail();
        detail.setMessageID(messageID);
        detail.setFromID(fromID);
        detail.setToID(toID);
        detail.setText(text);
        detail.setTimestamp(timestamp);
        return detail;
    }

    /**
     * Sender and recipient ids are dropped, so the entity only records which partner the message
     * belongs to.
     */
    public ChatOverview getOverviewEntity() {
        ChatOverview overview = new ChatOverview();
        overview.setMessageID(messageID);
        overview.setPartner(partnerID);
        overview.setFirstname(partnerFirstname);
        overview.setLastname(partnerLastname);
        overview.setText(text);
        overview.setTimestamp(timestamp);
        return overview;
    }
}
