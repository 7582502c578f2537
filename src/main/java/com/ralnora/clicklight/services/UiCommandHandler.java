/*
 * Relays IabService results to the owner that created it, either LightActivity or LightService.
 * What 10 reports not unlocked, 16 reports unlocked, 0 asks the owner to unbind from IabService,
 * and 20 starts the purchase flow, for the activity only.
 */
package com.ralnora.clicklight.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnora.clicklight.ui.LightActivity;

public class UiCommandHandler extends Handler {

    private Context target;

    public UiCommandHandler(Context target) {
        this.target = target;
    }

    @Override
    public void handleMessage(Message msg) {

        int received = msg.what;

        // A null target drops every message.
        if (target != null) {
            switch (received) {

                case 10:
                    // The exact class decides the cast; any target that is not exactly
                    // LightActivity is treated as LightService.
                    if (target.getClass().equals(LightActivity.class)) {
                        ((LightActivity) target).updateUnlockState(false, false);
                    } else {
                        ((LightService) target).updatePremiumState(false);
                    }

                    break;

                case 16:
                    if (target.getClass().equals(LightActivity.class)) {
                        ((LightActivity) target).updateUnlockState(true, false);
                    } else {
                        ((LightService) target).updatePremiumState(true);
                    }

                    break;

                case 0:
                    if (target.getClass().equals(LightActivity.class)) {
                        ((LightActivity) target).unbindIabService();
                    } else {
                        ((LightService) target).unbindIabService();
                    }

                    break;

                // For a LightService target this code is ignored.
                case 20:
                    if (target.getClass().equals(LightActivity.class)) {
                        ((LightActivity) target).launchPurchaseFlow();
                    }
                    break;
            }
        }
    }
}
