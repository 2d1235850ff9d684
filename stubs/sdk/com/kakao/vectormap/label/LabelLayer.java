package com.kakao.vectormap.label;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the map SDK's label layer: the labels by id, as plain state. */
public final class LabelLayer {
    private final Map<String, Label> labels = new LinkedHashMap<>();
    private int unnamed;

    LabelLayer() {
    }

    /** A label without an id gets a made-up one; adding an id again replaces that label. */
    public synchronized Label addLabel(LabelOptions options) {
        String id = options.id != null ? options.id : "label-" + ++unnamed;
        Label label = new Label(this, id, options);
        labels.put(id, label);
        return label;
    }

    public synchronized Label getLabel(String id) {
        return labels.get(id);
    }

    synchronized void remove(Label label) {
        labels.remove(label.id, label);
    }
}
