/*
 * Parses the region lookup response into a Region, logs the detected code and name, and stores the
 * code in AppPreferences. A null region or blank code goes to onError(null) instead. A
 * region-changed event is posted only when the value that AppPreferences.getCityCode returned
 * before the update differs from the new code.
 */
package com.zalrotix.seoulbus.home

import android.text.TextUtils
import eventbus.EventBus as AppEventBus
import com.zalrotix.seoulbus.common.AnalyticsLogger
import com.zalrotix.seoulbus.model.domain.Region
import callback.ArrivalCallback
import prefs.AppPreferences
import util.JsonUtil
import java.util.HashMap

class RegionDetectCallback : ArrivalCallback() {
    override fun onSuccess(respBody: String) {
        val region = JsonUtil.parse(
            JsonUtil.JsonMode.COMMON,
            respBody,
            Region::class.java
        )

        if (region == null || TextUtils.isEmpty(region.getCode())) {
            onError(null)
        } else {
            val parameters: MutableMap<String?, String?> =
                HashMap<String?, String?>()
            parameters.put("Region-Code", region.getCode())
            parameters.put("Region-Name", region.getName1())
            AnalyticsLogger.logEventWithParams("KBE-CityDetected", parameters)

            val prevCityCode: String? = AppPreferences.getCityCode()

            // 값 업데이트
            AppPreferences.setRegionCode(region.getCode())

            // 도시정보가 변경된 경우 이벤트로 알림
            if (!TextUtils.equals(prevCityCode, region.getCode())) {
                AppEventBus.postRegionChanged()
            }
        }
    }
}
