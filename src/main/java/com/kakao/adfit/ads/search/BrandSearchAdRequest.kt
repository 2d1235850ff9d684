package com.kakao.adfit.ads.search

import com.kakao.adfit.util.PublicApi

/**
 * 브랜드 검색 광고 요청에 대한 정보를 가지고 있습니다.
 */
@PublicApi
public class BrandSearchAdRequest private constructor(

    /**
     * 광고를 요청할 키워드입니다.
     */
    public val keyword: String

) {

    /**
     * [BrandSearchAdRequest]를 생성하기 위한 빌더입니다.
     *
     * @param keyword 광고를 요청할 키워드입니다.
     */
    @PublicApi
    public class Builder(
        private var keyword: String
    ) {

        /**
         * 키워드를 업데이트 합니다.
         *
         * @param keyword 광고를 요청할 키워드입니다.
         */
        public fun setKeyword(keyword: String): Builder = apply {
            // Each built request keeps the keyword it had at build time. Later changes affect only
            // the next build, and the keyword is not checked here.
            this.keyword = keyword
        }

        /**
         * 업데이트 된 키워드를 가져옵니다.
         */
        public fun getKeyword(): String = keyword

        /**
         * [BrandSearchAdRequest]를 생성합니다.
         */
        public fun build(): BrandSearchAdRequest = BrandSearchAdRequest(keyword)

    }

}
