package com.galleza.mahadevapp.models

/**
 * The message is non-null and fixed at construction.
 */
class MessageEvent(message: String) {
    val message: String

    init {
        this.message = message
    }
}
