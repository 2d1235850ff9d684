/*
 * Metadata of one terms document; TermsResult treats MANDATORY as required, counts OPTIONAL ones
 * with alwaysExpose as a reason to show terms, and compares the highest version with a stored
 * value.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class TermsMeta : JSONSerializable {
    companion object {
        const val TYPE_MANDATORY = "MANDATORY"
        const val TYPE_OPTIONAL = "OPTIONAL"
    }

    @JsonProperty("alwaysExpose")
    var alwaysExpose: Boolean = false

    @JsonProperty("id")
    var id: Long = 0L

    @JsonProperty("version")
    var version: Long = 0

    @JsonProperty("auditor")
    var auditor = ""

    @JsonProperty("code")
    var code = ""

    @JsonProperty("createdAt")
    var createdAt = ""

    /**
     * The "DISABLE" default equals neither constant, so such a term is treated as neither
     * mandatory nor optional.
     */
    @JsonProperty("type")
    var type = "DISABLE"

    @JsonProperty("updatedAt")
    var updatedAt = ""

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
