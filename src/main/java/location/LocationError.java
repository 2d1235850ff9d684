package location;

/** Why no location can be had. */
public enum LocationError {
    NO_GOOGLE_PLAY_SERVICE,
    LOCATION_SERVICE_DISABLED,
    LOCATION_TERMS_DECLINED,
    GPS_DISABLED,
    PERMISSION_DENIED,
    PERMISSION_NEVER_ASK_DENIED
}
