/*
 * Callback for passing on a received message's text, which may be null.
 */
package com.galleza.mahadevapp.interfaces

interface SmsListener {
    fun messageReceived(messageText: String?)
}
