/*
 * Carries a user's id, nickname, type and access token, all set in the constructor with no
 * setters, so an instance cannot change after it is built; toString prints every field.
 */
package com.m3839.sdk.single;

public class UnionFcmUser {
    private String userId;
    private String nick;
    private String type;
    /**
     * Unlike HykbUser, the access token here is a constructor argument rather than being set
     * afterwards.
     */
    private String accessToken;

    public UnionFcmUser(String userId, String nick, String type, String accessToken) {
        this.userId = userId;
        this.nick = nick;
        this.type = type;
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "UnionFcmUser{" +
                "userId='" + userId + '\'' +
                ", nick='" + nick + '\'' +
                ", type='" + type + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getNick() {
        return nick;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }
}
