package io.garleren.sdk.network;

/**
 * A successful answer, parsed into an instance of the request's response class.
 */
public class GLResponse {

    /**
     * Null when the body was empty or JSON null. Cast it to the request's responseClass.
     */
    public Object responseObject;

    public GLResponse(Object responseObject) {
        this.responseObject = responseObject;
    }
}
