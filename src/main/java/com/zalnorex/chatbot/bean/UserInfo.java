/*
 * Holds the user's token; MainApplication fills it from saved JSON through Gson.
 */
package com.zalnorex.chatbot.bean;

public class UserInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
