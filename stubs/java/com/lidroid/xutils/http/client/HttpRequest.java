// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    /** The callers send POST; downloads use GET. */
    public enum HttpMethod {
        GET, POST
    }
}
