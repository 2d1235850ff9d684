package com.kakao.vectormap.label;

import com.kakao.vectormap.LatLng;

/** Stand-in for the map SDK's label: a point with styles, rank and a tag kept as plain state in its layer; nothing is drawn. */
public final class Label {
    private final LabelLayer layer;
    final String id;
    private final LatLng position;
    private LabelStyles styles;
    private long rank;
    private Object tag;

    Label(LabelLayer layer, String id, LabelOptions options) {
        this.layer = layer;
        this.id = id;
        this.position = options.position;
        this.styles = options.styles;
        this.rank = options.rank;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void changeStyles(LabelStyles styles) {
        this.styles = styles;
    }

    /** The flag asks for an animated change, which the stand-in does not draw. */
    public void changeStyles(LabelStyles styles, boolean animate) {
        changeStyles(styles);
    }

    public void changeRank(long rank) {
        this.rank = rank;
    }

    public void remove() {
        layer.remove(this);
    }
}
