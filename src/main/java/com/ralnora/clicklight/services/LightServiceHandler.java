/*
 * Dispatches messages sent to LightService's incoming messenger. What 1 answers the sender's
 * replyTo with a what 2 message holding the current "lightOn" state, 3 toggles the light, 4 to 18
 * except 7 each pass the message's Bundle to applyPreference under a fixed key, and 19 starts a
 * premium check. The context given must be the LightService, since every case casts it without
 * checking.
 */
package com.ralnora.clicklight.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralnora.clicklight.utils.Utils;

public class LightServiceHandler extends Handler {

    private Context service;

    public LightServiceHandler(Context context) {
        this.service = context;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case 1:
                // What 2 is the code LightActivityReplyHandler reads on the activity side.
                Message msgToActivity = Message.obtain(null, 2);

                Bundle lightState = new Bundle();
                lightState.putBoolean("lightOn", ((LightService) service).isLightOn());

                msgToActivity.setData(lightState);

                try {
                    // A sender without a replyTo makes this throw; the exception is caught and
                    // logged, and no reply is sent.
                    msg.replyTo.send(msgToActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("ClickLight.IHLS", "Error: " + e.getMessage());
                }

                break;

            case 3:
                ((LightService) service).toggleLight();
                break;

            case 4:
                ((LightService) service).applyPreference("doubleTapEnabled",
                        msg.getData());
                break;

            case 5:
                ((LightService) service).applyPreference("autoTurnOff",
                        msg.getData());
                break;

            case 6:
                ((LightService) service).applyPreference("autoTurnOffTime",
                        msg.getData());
                break;

            case 8:
                ((LightService) service).applyPreference("clickDelay",
                        msg.getData());
                break;

            case 9:
                ((LightService) service).applyPreference("ignoreInCall",
                        msg.getData());
                break;

            case 10:
                ((LightService) service).applyPreference("vibrate",
                        msg.getData());
                break;

            case 11:
                ((LightService) service).applyPreference("vibrateExceptOff",
                        msg.getData());
                break;

            case 12:
                ((LightService) service).applyPreference("vibrateExceptSilent",
                        msg.getData());
                break;

            case 13:
                ((LightService) service).applyPreference("vibrationDuration",
                        msg.getData());
                break;

            case 14:
                ((LightService) service).applyPreference("turnOffByProximity",
                        msg.getData());
                break;

            case 15:
                ((LightService) service).applyPreference("turnOffByProximityExceptCharging",
                        msg.getData());
                break;

            case 16:
                ((LightService) service).applyPreference("ProximityTimeout",
                        msg.getData());
                break;

            case 17:
                ((LightService) service).applyPreference("clickCount",
                        msg.getData());
                break;

            case 18:
                ((LightService) service).applyPreference("notificationPriority",
                        msg.getData());
                break;

            case 19:
                ((LightService) service).verifyPremiumState();
                break;

            default:
                // Unknown codes, including 7, go to the base Handler.
                super.handleMessage(msg);
        }
    }
}
