package util;

import com.kakao.vectormap.KakaoMap;
import com.kakao.vectormap.LatLng;
import com.kakao.vectormap.label.Label;
import com.kakao.vectormap.label.LabelLayer;
import com.kakao.vectormap.label.LabelOptions;
import com.kakao.vectormap.label.LabelStyle;
import com.kakao.vectormap.label.LabelStyles;

/**
 * The own-location mark on the map: a dot label, with a ring label under it while a wave is shown,
 * drawn above the stop labels.
 */
public class LocationMarker {
    private final KakaoMap map;
    private final LocationMarkerStyle style;
    private LatLng position;
    private WaveAnimationType wave = null;
    private Label marker = null;
    private Label ring = null;

    public LocationMarker(KakaoMap map, LatLng position, LocationMarkerStyle style) {
        this.map = map;
        this.position = position;
        this.style = style;
    }

    /** Shows the mark at the position; onShown, when given, runs once it is on the map. */
    public void show(LatLng position, WaveAnimationType wave, Runnable onShown) {
        hide();
        this.position = position;
        this.wave = wave;
        if (wave != null) {
            ring = addLabel(style.waveRes, 3);
        }
        marker = addLabel(style.markerRes, 4);
        if (onShown != null) {
            onShown.run();
        }
    }

    public void moveTo(LatLng position) {
        if (marker != null) {
            show(position, wave, null);
        } else {
            this.position = position;
        }
    }

    public void hide() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        if (ring != null) {
            ring.remove();
            ring = null;
        }
    }

    private Label addLabel(int iconRes, int rank) {
        LabelStyles styles = map.getLabelManager().addLabelStyles(LabelStyles.from(LabelStyle.from(iconRes)));
        LabelLayer layer = map.getLabelManager().getLayer();
        return layer.addLabel(LabelOptions.from(position).setStyles(styles).setRank(rank));
    }
}
