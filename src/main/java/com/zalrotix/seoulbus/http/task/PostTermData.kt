/*
 * Request payload that records one agreement choice for a terms meta id, defaulting to "AGREE",
 * and serializes itself through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.http.task

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class PostTermData : JSONSerializable {

    @JsonProperty("termsMetaId")
    var termsMetaId = 0L

    @JsonProperty("agreeType")
    var agreeType = "AGREE"

    override fun serialize() : String? {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
