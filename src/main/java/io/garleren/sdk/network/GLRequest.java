package io.garleren.sdk.network;

/**
 * One POST: the payload sent as JSON, the address, and the class the answer is parsed into.
 */
public class GLRequest {

    public final GLRequestPayload payload;
    public final String url;
    /**
     * Gson builds an instance of this class, and callers cast GLResponse.responseObject back to
     * it.
     */
    public final Class<?> responseClass;

    public GLRequest(GLRequestPayload payload, String url, Class<?> responseClass) {
        this.payload = payload;
        this.url = url;
        this.responseClass = responseClass;
    }
}
