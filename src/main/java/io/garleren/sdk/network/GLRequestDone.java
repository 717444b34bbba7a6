package io.garleren.sdk.network;

/**
 * Outcome of a GLPostReqAsync, called on the main thread.
 */
public interface GLRequestDone {

    void GLRequestSuccess(GLResponse response);

    /**
     * statusCode is NO_RESPONSE (-1) when no HTTP answer came.
     */
    void GLRequestFailed(int statusCode, String errorMessage);
}
