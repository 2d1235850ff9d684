package com.kakao.vectormap.label;

/** Stand-in for the map SDK's set of label styles, as plain state. */
public final class LabelStyles {
    private final LabelStyle[] styles;

    private LabelStyles(LabelStyle[] styles) {
        this.styles = styles;
    }

    public static LabelStyles from(LabelStyle... styles) {
        return new LabelStyles(styles);
    }
}
