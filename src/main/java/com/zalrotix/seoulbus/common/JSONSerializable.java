/*
 * Contract for request and response models that render themselves as a JSON string.
 */
package com.zalrotix.seoulbus.common;

public interface JSONSerializable {
    String serialize();
}
