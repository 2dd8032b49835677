/*
 * Declares the callback told whether a payment succeeded or failed.
 */
package com.zalnorex.chatbot.utils;

public class PayUtils {

    public interface IPayUtilCallback {
        void onPaySuccess();

        void onPayFailure();
    }
}
