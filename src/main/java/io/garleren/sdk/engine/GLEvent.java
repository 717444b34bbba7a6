package io.garleren.sdk.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handed in by the caller through GLManager.setGarlerenTagsCallback; receives the audience tags or
 * the error of the request.
 */
public interface GLEvent {

    void garlerenTagsUpdated(HashMap<String, ArrayList<String>> tags);

    /**
     * The tests expect GLPostReqAsync.NO_RESPONSE here when the service gave no answer.
     */
    void tagsUpdateError(int statusCode, String errorMessage);
}
