/*
 * Holds two agreement flags bound to snake_case JSON keys, both false until set, and serializes
 * itself through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class AccountStatus : JSONSerializable {
    @JsonProperty("mandatory_agree")
    var mandatoryAgree : Boolean = false
    @JsonProperty("option_agree")
    var optionAgree : Boolean = false

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
