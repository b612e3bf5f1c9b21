// Stand-in for the Facebook SDK 3 Response (not served by any registry here): what the Request
// stand-in answers.
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

    private final Request request;
    private final GraphUser graphObject;
    private final String error;

    Response(Request request, GraphUser graphObject, String error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
