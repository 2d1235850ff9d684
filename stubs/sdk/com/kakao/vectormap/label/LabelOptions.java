package com.kakao.vectormap.label;

import com.kakao.vectormap.LatLng;

/** Stand-in for the map SDK's label options: id (may be null), position, styles and rank. */
public final class LabelOptions {
    final String id;
    final LatLng position;
    LabelStyles styles;
    long rank;

    private LabelOptions(String id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    public static LabelOptions from(String id, LatLng position) {
        return new LabelOptions(id, position);
    }

    public static LabelOptions from(LatLng position) {
        return new LabelOptions(null, position);
    }

    public LabelOptions setStyles(LabelStyles styles) {
        this.styles = styles;
        return this;
    }

    public LabelOptions setRank(long rank) {
        this.rank = rank;
        return this;
    }
}
