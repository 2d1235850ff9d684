/*
 * A user's recorded answer to one terms document; only an agreeType of "AGREE" counts as agreed in
 * TermContainer and TermsResult.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class UserTerms : JSONSerializable {
    companion object {
        const val AGREE_TYPE_AGREE = "AGREE"
        const val AGREE_TYPE_DISAGREE = "DISAGREE"
    }

    @JsonProperty("agreeType")
    var agreeType = AGREE_TYPE_DISAGREE

    @JsonProperty("updatedAt")
    var updatedAt = ""

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
