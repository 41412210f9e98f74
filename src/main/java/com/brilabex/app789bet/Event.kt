/*
 * Serializable event name and token; the name is keyed event_name.
 */
package com.brilabex.app789bet

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Event(
    @SerialName("event_name")
    val eventName: String,

    val token: String
)
