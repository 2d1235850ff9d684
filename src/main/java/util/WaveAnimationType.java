package util;

/**
 * How the ring around the own-location mark is shown.
 */
public enum WaveAnimationType {
    ShowWaveInfinite
}
