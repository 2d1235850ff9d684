package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil

class TermsResult : JSONSerializable {
    @JsonProperty("isNew")
    var isNew: Boolean = false

    @JsonProperty("contents")
    var contents: List<TermContainer> = emptyList()

    fun getNotAgreedContents(): List<TermContainer> {
        // Containers with no userTerms are included as not agreed.
        return contents.filter { it.userTerms?.agreeType != UserTerms.AGREE_TYPE_AGREE }
    }

    fun isAllMandatoryTermAgreed(): Boolean {
        // Containers without termsMeta are not counted as mandatory. With no mandatory terms,
        // all() returns true.
        val mandatoryTerms =
            contents.filter { it.termsMeta?.type == TermsMeta.TYPE_MANDATORY }

        return mandatoryTerms.all { it.userTerms?.agreeType == UserTerms.AGREE_TYPE_AGREE }
    }

    /**
     * @param termVersion : If the max meta version in the response is greater than it and some term is not agreed, show Term. Otherwise not.
     */
    fun needToShowTerms(termVersion: Long, shouldSkipCheckAlwaysExpose: Boolean = false): Boolean {
        // 모든 필수 약관이 동의되지 않았다면, 모든 항목을 다시 보여준다.
        if (!isAllMandatoryTermAgreed()) {
            return true
        }

        // Show terms if an optional, always-exposed term is not agreed.
        val alwaysExpose =
            contents.any { it.termsMeta?.type == TermsMeta.TYPE_OPTIONAL && it.getAgreed() == false && it.termsMeta?.alwaysExpose ?: false }

        // The always-expose check runs only after every mandatory term is agreed, and callers can
        // skip it.
        if (!shouldSkipCheckAlwaysExpose &&
            alwaysExpose) {
            return true
        }

        // 최신 termMetaId가 termVersion보다 크고 동의하지 않은 약관이 있으면 약관을 다시 보여준다.
        return getMaxTermMetaId() > termVersion &&
                contents.any { it.getAgreed() == false
        }
    }

    fun getLocationTerm(): TermContainer? {
        // Matched by exact code string. Returns null when no container carries it.
        return contents.firstOrNull { it.termsMeta?.code == "KAKAOBUS_LOCATION" }
    }

    fun getMaxTermMetaId(): Long {
        // Takes the highest termsMeta.version, not the id. A missing meta counts as -1, and an
        // empty list gives -1. Example: versions 3 and 5 give 5, which exceeds termVersion 4.
        return contents.maxOfOrNull { it.termsMeta?.version ?: -1L } ?: -1L
    }

    fun isLocationTermAgreed(): Boolean {
        return getLocationTerm()?.userTerms?.agreeType == UserTerms.AGREE_TYPE_AGREE
    }

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
