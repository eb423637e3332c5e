/*
 * Holds one logged-in user's id, nickname, type and token, which are fixed at construction, plus
 * an access token that only setAccessToken can change; instances are Serializable and toString
 * prints all five fields, token included.
 */
package com.m3839.sdk.login.bean;

import java.io.Serializable;

public class HykbUser implements Serializable {
    private String userId;
    private String nick;
    private String type;
    private String token;
    /**
     * The constructor does not set this, so it stays null until setAccessToken is called, and
     * toString prints it as null.
     */
    private String accessToken;

    public HykbUser(String userId, String nick, String type, String token) {
        this.userId = userId;
        this.nick = nick;
        this.type = type;
        this.token = token;
    }

    @Override
    public String toString() {
        return "HykbUser{" +
                "userId='" + userId + '\'' +
                ", nick='" + nick + '\'' +
                ", type='" + type + '\'' +
                ", token='" + token + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getNick() {
        return nick;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
