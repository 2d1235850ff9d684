/*
 * Groups one terms document's metadata, the user's current answer and its localized texts; title
 * and URL both come from the same chosen Term.
 */
package com.zalrotix.seoulbus.model.api

import com.zalrotix.seoulbus.common.JSONSerializable
import com.fasterxml.jackson.annotation.JsonProperty
import util.JsonUtil
import java.util.Locale

class TermContainer : JSONSerializable {
    @JsonProperty("termsMeta")
    var termsMeta: TermsMeta? = null
    @JsonProperty("userTerms")
    var userTerms: UserTerms? = null
    @JsonProperty("terms")
    var terms: List<Term> = emptyList()

    /**
     * Picks the Term whose language equals the default locale's language, else the "ko" one, else
     * the last in the list; terms must be non-empty or last() throws.
     */
    private fun getTermByLanguage(): Term {
        var term = terms.find {
            it.language == Locale.getDefault().language
        }

        if (term == null) {
            term = terms.find {
                it.language == "ko"
            }

            if (term == null) {
                term = terms.last()
            }
        }

        return term
    }

    /**
     * A missing userTerms counts as not agreed.
     */
    fun getAgreed() : Boolean {
        return userTerms?.agreeType == UserTerms.AGREE_TYPE_AGREE
    }

    fun getTitle() : String {
        return getTermByLanguage().displayName
    }

    fun getUrl() : String {
        return getTermByLanguage().url
    }

    override fun serialize() : String {
        return JsonUtil.serialize(JsonUtil.JsonMode.COMMON, this)
    }
}
