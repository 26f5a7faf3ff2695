/*
 * An abstract receiver for the SMS-received broadcast. It joins the parts of each message into one
 * body and passes the first standalone four-digit number to the subclass. Subclasses decide what
 * the code is for and must register for that broadcast themselves.
 */
package com.chat.android.core.scimbohelperclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an incoming SMS and hands the first 4-digit code in it to onSmsReceived.
 */
public abstract class ScimboSMSReceiver extends BroadcastReceiver {

    private static final String TAG = "ScimboSMSReceiver";
    /**
     * The look-behind and look-ahead reject digits that sit next to other digits. So "code 1234."
     * yields 1234, while "123456" yields nothing.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) return;
        // Parts of a multipart message are joined first, so a code split across parts is still
        // found. Null parts and null bodies are skipped.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher matcher = CODE.matcher(body);
        if (matcher.find()) {
            Log.d(TAG, "onReceive: code found");
            // Runs inside onReceive on the main thread. Only the first match is delivered, and no
            // match means no call.
            onSmsReceived(matcher.group());
        }
    }

    protected abstract void onSmsReceived(String code);
}
