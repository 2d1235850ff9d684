package location;

/** Whether an AdManager may ask the user for the location permission. */
public enum AdConsentPolicy {
    /** Never asks; a missing permission is reported as PERMISSION_DENIED. */
    DO_NOT_ASK
}
