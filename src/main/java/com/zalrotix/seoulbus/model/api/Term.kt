/*
 * One localized text of a terms document, giving its display name and URL plus the language code
 * that TermContainer compares with the device locale; the "ko" default is also the fallback
 * language it looks for.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class Term : JSONSerializable {
    @JsonProperty("id")
    var id: Long = 0L

    @JsonProperty("auditor")
    var auditor = ""

    @JsonProperty("createdAt")
    var createdAt = ""

    @JsonProperty("displayName")
    var displayName = ""

    @JsonProperty("language")
    var language = "ko"

    @JsonProperty("name")
    var name = ""

    @JsonProperty("updatedAt")
    var updatedAt = ""

    @JsonProperty("url")
    var url = ""

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }

}
