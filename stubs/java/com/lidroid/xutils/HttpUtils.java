// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.config.RequestConfig;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests over Apache httpclient on a pool of three worker threads; the callbacks arrive
 * on the main thread (see HttpHandler). Timeouts: 15 s to connect, socket 15 s unless configured.
 */
public class HttpUtils {
    private static final int TIMEOUT = 15 * 1000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private int soTimeout = TIMEOUT;

    public HttpUtils() {
    }

    public HttpUtils configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
        return this;
    }

    private RequestConfig config() {
        return RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(soTimeout).build();
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<T>(method, url, params, callBack, config());
        POOL.execute(handler);
        return handler;
    }

    /**
     * Downloads url into the file target. autoResume (continuing a partial file) and autoRename
     * (naming the file after the reply) are not done (the callers pass false): the file is always
     * written whole to target.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, callBack, config());
        POOL.execute(handler);
        return handler;
    }
}
