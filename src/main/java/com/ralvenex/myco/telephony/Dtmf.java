package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;

/**
 * Dtmf class provides methods for accessing the dialer to process Dtmf tones.
 * Send DTMF tones if the device is in a call.
 */
public final class Dtmf
{
    /**
     * Extra added to the intent that contains the string containing
     * DTMF tones to be sent to the active call
     */
    public static final String EXTRA_DTMF_TONES =
            "com.ralvenex.myco.telephony.extra.tones";

    /**
     * Broadcast action requesting to send dtmf tones with the EXTRA_DTMF_TONES
     * added to the intent. This function does not provide any form of
     * acknowledgment of completeness nor any other reply.
     */
    public static final String ACTION_SEND_DTMF =
            "com.ralvenex.myco.telephony.action.SEND_DTMF";

    static final String TARGET_PACKAGE = "com.android.dialer";

    /**
     * Only static members; no instances.
     */
    private Dtmf()
    {
    }

    /**
     * Send dtmf tones to the active call.
     * 
     * @param context the caller context.
     * @param tones the string containing the DTMF tones to be sent.
     */
    public static void sendDtmf(Context context, String tones)
    {
        // Fire-and-forget: no result receiver is attached, so the caller never learns whether
        // tones were sent.
        final Intent intent = new Intent(ACTION_SEND_DTMF);

        // Restricts delivery to the dialer package.
        intent.setPackage(TARGET_PACKAGE);
        // The tones string is passed as-is, including null or an empty string.
        intent.putExtra(EXTRA_DTMF_TONES, tones);
        context.sendBroadcast(intent);
    }
}
