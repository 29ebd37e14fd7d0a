/*
 * Jackson builds each message and its nested author. The author's image URL is not kept; the
 * setter Jackson calls for it downloads and decodes the picture at once, so parsing waits on the
 * network for each author.
 */
package net.caldetra.mea.entity.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.InputStream;
import java.net.URL;

import net.caldetra.mea.util.Log;

/**
 * One message of the Twitter wall.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TwitterMessage {

    @JsonProperty("text")
    private String text;

    @JsonProperty("time")
    private String time;

    @JsonProperty("user")
    private User user;

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    /**
     * Author of a message. The picture is downloaded while the response is parsed, which happens
     * off the UI thread.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {

        @JsonProperty("name")
        private String name;

        /**
         * Not mapped by Jackson; only setImage fills it.
         */
        @JsonIgnore
        private Bitmap bitmap;

        public String getName() {
            return name;
        }

        @JsonIgnore
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Any failure, whether a bad URL, a network error or undecodable data, is logged and
         * leaves bitmap null. Parsing of the message still goes on, so getBitmap() may return
         * null.
         */
        @JsonProperty("image")
        public void setImage(String imageUrl) {
            try {
                InputStream stream = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                Log.e("TwitterMessage", "Can not load user image: " + e.getMessage());
            }
        }
    }
}
