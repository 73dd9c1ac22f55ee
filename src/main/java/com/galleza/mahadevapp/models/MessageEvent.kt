/*
 * Immutable event object carrying exactly one non-null message string.
 */
package com.galleza.mahadevapp.models

class MessageEvent(val message: String)
