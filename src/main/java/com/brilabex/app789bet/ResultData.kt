/*
 * Models a JSON object for kotlinx.serialization: snake_case keys map to properties through
 * @SerialName, and every property has a default, so a key missing from the input leaves an empty
 * string, an empty list or null rather than failing decoding.
 */
package com.brilabex.app789bet

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResultData(
    @SerialName("app_token")
    val appToken: String = "",

    val events: ArrayList<Event> = arrayListOf(),

    @SerialName("appsflyer_token")
    val appsflyerToken: String = "",

    @SerialName("event_type")
    val eventType: String? = null,

    @SerialName("open_browser_url")
    val openBrowserUrl: ArrayList<String> = arrayListOf(),

    @SerialName("open_browser_url_tab")
    val openBrowserUrlTab: ArrayList<String> = arrayListOf(),

    @SerialName("show_bottom")
    val showBottom: String = "",

    @SerialName("open_browser")
    val openBrowser: String = "",

    val data: List<String> = emptyList(),

    @SerialName("data_campaign")
    val dataCampaign: List<Map<String, String>>? = null,

    val adgroup: String? = null
)
