package location;

import com.kakao.vectormap.LatLng;

/** Hears the fixes an AdManager gets, on the main thread. */
public interface LocationListener {
    void onLocationChanged(LatLng location);

    void onLocationError(LocationError error);
}
