/*
 * Keeps a photo Point, the integers pan, tilt and zoom, and a panoId string in public fields with
 * no annotations, and serializes them through JsonUtil.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;

import util.JsonUtil;

public class RoadViewInfo implements JSONSerializable {
    public Point    photoPoint;
    public Integer  pan       ;
    public Integer  tilt      ;
    public Integer  zoom      ;
    public String   panoId    ;

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

}
