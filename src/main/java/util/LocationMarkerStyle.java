package util;

import com.zalrotix.seoulbus.R;

/**
 * Icons of the own-location mark: the dot and the ring of its wave.
 */
public enum LocationMarkerStyle {
    DEFAULT(R.drawable.map_location_marker, R.drawable.map_location_wave);

    public final int markerRes;
    public final int waveRes;

    LocationMarkerStyle(int markerRes, int waveRes) {
        this.markerRes = markerRes;
        this.waveRes = waveRes;
    }
}
