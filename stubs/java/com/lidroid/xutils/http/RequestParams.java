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
 * make the body multipart/form-data, with the text body parameters as text parts (without files
 * they are a url-encoded form). The charset (UTF-8 by default) encodes them all.
 */
public class RequestParams {
    private final String charset;
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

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

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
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

    List<NameValuePair> getBodyParams() {
        return bodyParams;
    }
}
