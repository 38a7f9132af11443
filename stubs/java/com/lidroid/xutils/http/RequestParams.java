// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a request: query-string parameters go into the URL (for a POST too), files
 * make the body multipart/form-data. The charset (UTF-8 by default) encodes both.
 */
public class RequestParams {
    private final String charset;
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public RequestParams() {
        this("UTF-8");
    }

    public RequestParams(String charset) {
        this.charset = charset;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    String getCharset() {
        return charset;
    }

    List<NameValuePair> getQueryParams() {
        return queryParams;
    }

    Map<String, File> getFileParams() {
        return fileParams;
    }
}
