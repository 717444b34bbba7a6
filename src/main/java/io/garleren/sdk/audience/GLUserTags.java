package io.garleren.sdk.audience;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audience service's answer: the tag mapping (tag name -> values) and, optionally, the service
 * URL that later requests go to.
 */
public class GLUserTags {

    /**
     * Gson fills this from the answer's "mapping" field and leaves it null when that field is
     * missing.
     */
    public HashMap<String, ArrayList<String>> mapping;

    private String serviceUrl;

    public String getServiceUrl() {
        return serviceUrl;
    }
}
