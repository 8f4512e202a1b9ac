/*
 * Mutable, chainable request settings for NetService. connect rewrites url as it follows redirects
 * and may add a Referer, so after use the instance holds the last hop.
 */
package com.obdavex.common.net;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request. It holds its own copy of the headers, so adding one (such as Range) changes no
 * shared map.
 */
@Data
@Accessors(chain = true)
public class RequestParam {
    private String url;
    private String requestMethod = "GET";
    private Map<String, String> headers = new HashMap<>();
    /**
     * Sends the previous address as Referer when following a redirect.
     */
    private boolean reDirectAddReferer;
    /**
     * Reads the body of a 403 reply instead of failing.
     */
    private boolean allow403;

    public static RequestParam newInstance(String url) {
        return new RequestParam().setUrl(url);
    }

    public RequestParam setHeaders(Map<String, String> headers) {
        // Copies the map, so later changes to the caller's map don't reach this request; null
        // becomes an empty map.
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
        return this;
    }

    public RequestParam addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Empties only this request's own copy of the headers.
     */
    public void clearHeaders() {
        headers.clear();
    }
}
