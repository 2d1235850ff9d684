package net.daum.mf.map.api;

/** Stand-in for the legacy map SDK's address lookup: only its result listener, which the app implements. */
public class MapReverseGeoCoder {
    public interface ReverseGeoCodingResultListener {
        void onReverseGeoCoderFoundAddress(MapReverseGeoCoder geoCoder, String address);

        void onReverseGeoCoderFailedToFindAddress(MapReverseGeoCoder geoCoder);
    }
}
