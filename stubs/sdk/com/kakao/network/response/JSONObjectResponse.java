package com.kakao.network.response;

/** Stand-in for the old login SDK's JSON-object response (base of the bundled events-log response): parses the body once. */
public class JSONObjectResponse {
    private final ResponseBody body;

    public JSONObjectResponse(String jsonData) {
        this.body = new ResponseBody(jsonData);
    }

    public ResponseBody getBody() {
        return body;
    }
}
