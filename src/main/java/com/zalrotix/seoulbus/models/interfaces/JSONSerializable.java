package com.zalrotix.seoulbus.models.interfaces;

/**
 * Marker interface for models that can be serialized to JSON.
 */
public interface JSONSerializable {
    String serialize();
}
