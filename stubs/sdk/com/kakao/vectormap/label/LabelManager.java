package com.kakao.vectormap.label;

/** Stand-in for the map SDK's label manager: one layer of labels; styles are used as given, since nothing is drawn. */
public final class LabelManager {
    private final LabelLayer layer = new LabelLayer();

    public LabelManager() {
    }

    public LabelLayer getLayer() {
        return layer;
    }

    public LabelStyles addLabelStyles(LabelStyles styles) {
        return styles;
    }
}
