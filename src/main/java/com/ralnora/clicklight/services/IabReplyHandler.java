/*
 * Handles IabService client registration: a message with what 45 adds its replyTo messenger as a
 * client, 46 removes it, and any other code goes to the base Handler.
 */
package com.ralnora.clicklight.services;

import android.os.Handler;
import android.os.Message;

public class IabReplyHandler extends Handler {

    public IabReplyHandler() {
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case 45:
                IabService.addClient(msg.replyTo);
                break;

            case 46:
                IabService.removeClient(msg.replyTo);
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
