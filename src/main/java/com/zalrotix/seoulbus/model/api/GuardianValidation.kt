/*
 * Wraps a single guardian check flag, false by default and bound to the annotated JSON key,
 * serialized through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class GuardianValidation : JSONSerializable {
    @JsonProperty("is_vaild_guadian")
    var isValidGuardian : Boolean = false

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
