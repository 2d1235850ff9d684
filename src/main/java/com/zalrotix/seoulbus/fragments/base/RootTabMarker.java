package com.zalrotix.seoulbus.fragments.base;

/**
 * Marks a fragment that can stand at the root of a tab in TabContentActivity; there the back key
 * asks for a second press before leaving.
 */
public interface RootTabMarker {
}
