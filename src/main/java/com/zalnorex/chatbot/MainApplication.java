/*
 * Keeps the running Application in a static field and initializes MMKV in onCreate, so
 * getiApplication and every MMKV read work only after onCreate has run. getUserInfor reads the
 * saved user JSON from the default MMKV on each call and parses it with Gson.
 */
package com.zalnorex.chatbot;

import android.app.Application;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.zalnorex.chatbot.bean.UserInfo;
import com.zalnorex.chatbot.network.Constants;
import com.tencent.mmkv.MMKV;

public class MainApplication extends Application {
    private static MainApplication iApplication;

    public static MainApplication getiApplication() {
        return iApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        iApplication = this;
        MMKV.initialize(this);
    }

    /**
     * The signed-in user's info, saved as JSON; an empty one when nobody has signed in.
     */
    public UserInfo getUserInfor() {
        String json = MMKV.defaultMMKV().decodeString(Constants.SPF_USERINFO);
        return TextUtils.isEmpty(json) ? new UserInfo() : GsonUtils.fromJson(json, UserInfo.class);
    }
}
