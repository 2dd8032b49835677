/*
 * Exposes only a numeric response code, with no setter.
 */
package com.zalnorex.chatbot.bean;

public class PayBackResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
