/*
 * Jackson fills the member data from login and profile replies, and the class is Serializable so
 * it can be stored inside ProfileResponse. The client changes flags, photo and tag lists through
 * setters and sets the two password fields itself. @JsonIgnore on those fields and their accessors
 * keeps the passwords out of Jackson reading and writing.
 */
package net.caldetra.mea.entity.json.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Profile of the logged-in member. Flags are "yes"/"no", tags are tag ids. The password fields
 * are only filled on the client to send them with the setup.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes profiles stored with the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("member_id")
    private String memberId;

    @JsonProperty("member_title")
    private String title;

    @JsonProperty("member_firstname")
    private String firstName;

    @JsonProperty("member_lastname")
    private String lastName;

    @JsonProperty("member_company")
    private String company;

    @JsonProperty("member_position")
    private String positionCompany;

    @JsonProperty("member_email")
    private String email;

    @JsonProperty("member_email_flag")
    private String emailFlag;

    @JsonProperty("member_chat")
    private String chat;

    @JsonProperty("member_photo")
    private String photo;

    @JsonProperty("has_tags")
    private List<String> hasTags;

    @JsonProperty("search_tags")
    private List<String> searchTags;

    @JsonProperty("groups")
    private List<Group> groups;

    /**
     * Primitive, so it becomes 0 when the key is absent, while the object fields stay null.
     */
    @JsonProperty("primary_group")
    private long primaryGroup;

    @JsonProperty("member_setup_complete")
    private String setupComplete;

    @JsonProperty("blocks")
    private List<DefaultBlocks> blocks;

    /**
     * Not mapped by Jackson; stays null until setPassword is called.
     */
    @JsonIgnore
    private String password;

    @JsonIgnore
    private String passwordConfirm;

    public String getMemberId() {
        return memberId;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPositionCompany() {
        return positionCompany;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailFlag() {
        return emailFlag;
    }

    public void setEmailFlag(String emailFlag) {
        this.emailFlag = emailFlag;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public List<String> getHasTags() {
        return hasTags;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in this
     * profile.
     */
    public void setHasTags(List<String> hasTags) {
        this.hasTags = hasTags;
    }

    public List<String> getSearchTags() {
        return searchTags;
    }

    public void setSearchTags(List<String> searchTags) {
        this.searchTags = searchTags;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public long getPrimaryGroup() {
        return primaryGroup;
    }

    public String getSetupComplete() {
        return setupComplete;
    }

    public List<DefaultBlocks> getBlocks() {
        return blocks;
    }

    /**
     * The accessor pair is annotated as well as the field, so Jackson does not pick it up as a
     * password property.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonIgnore
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonIgnore
    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    @JsonIgnore
    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }
}
