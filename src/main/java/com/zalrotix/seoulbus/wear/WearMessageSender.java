/*
 * Encodes the body once, then asks for the connected nodes asynchronously. In the callback it
 * sends the same bytes on the same path to each node found. When no node is connected, the loop
 * runs zero times and nothing is sent.
 */
package com.zalrotix.seoulbus.wear;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/** Sends one message (path and UTF-8 body) from the phone to every connected node, the paired watch. */
final class WearMessageSender {

    private WearMessageSender() {
    }

    static void send(final GoogleApiClient client, final String path, String content) {
        // Encoded before the asynchronous lookup, so every node receives the same array.
        final byte[] data = content.getBytes();
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                for (Node node : result.getNodes()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), path, data);
                }
            }
        });
    }
}
