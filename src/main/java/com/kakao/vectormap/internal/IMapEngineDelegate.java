/*
 * Single call that takes a native engine handle to clear its map cache.
 */
package com.kakao.vectormap.internal;

public interface IMapEngineDelegate {
    void clearMapCache(long engineInstance);
}
