/*
 * Pulls one-time codes out of incoming SMS and hands them to whichever listener was last bound.
 * Each PDU in the broadcast becomes an SmsMessage. Only senders with a dash, whose part after it
 * equals senderCode, are read. The last four-digit token of the body goes to the shared static
 * listener, which must be bound before the SMS arrives.
 */
package com.galleza.mahadevapp.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import com.galleza.mahadevapp.Utils.senderCode
import com.galleza.mahadevapp.interfaces.SmsListener
import java.util.regex.Pattern

class OTPReceiver : BroadcastReceiver() {

    override fun onReceive(mContext: Context?, intent: Intent?) {
        val bundle = intent!!.extras
        val pdus = bundle!!["pdus"] as Array<Any>?

        for (p in pdus!!) {
            val message = SmsMessage.createFromPdu(p as ByteArray)
            val sender = message.displayOriginatingAddress
            println("Sender : $sender")
            // Addresses without a dash are skipped outright; for "AB-XYZ" the split yields
            // ["AB","XYZ"] and only "XYZ" is compared.
            if (sender.contains("-")) {
                if (sender.split("-")[1] != senderCode) {
                    continue
                }
                val msgStr = message.messageBody
                // With no listener bound the code is silently dropped, and parseCode may hand over
                // an empty string when the body has no four-digit token.
                mListener?.messageReceived(parseCode(msgStr))
            }
        }


    }

    fun parseCode(message: String): String {
        val p = Pattern.compile("\\b\\d{4}\\b") // regex for 4 digit number tokens in string
        val m = p.matcher(message)
        var code = ""
        // Each match overwrites the previous one, so "Code 1234, ref 5678" yields "5678", while
        // "12345" yields nothing because of the word boundaries.
        while (m.find()) code = m.group(0)
        return code
    }

    companion object {
        private var mListener: SmsListener? = null
        fun bindListener(listener: SmsListener) {
            mListener = listener
        }
    }
}
