/*
 * Receives replies on the activity side: a message with what 2 carries a Bundle whose "lightOn"
 * boolean is passed to LightActivity.setLightStatusIcon, and all other codes are ignored.
 */
package com.ralnora.clicklight.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnora.clicklight.ui.LightActivity;

public class LightActivityReplyHandler extends Handler {

    private Context activity;

    /**
     * The context must be a LightActivity, because case 2 casts it without a check.
     */
    public LightActivityReplyHandler(Context context) {
        this.activity = context;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case 2:
                ((LightActivity) activity).setLightStatusIcon(
                        msg.getData().getBoolean("lightOn"));
                break;

            default:
                break;
        }
    }
}
