// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request, run on a worker thread by HttpUtils; its callbacks are posted to the main thread.
 * The result is the body as a String, or, with a download target, the written File. A status of
 * 300 or more fails with that status as the code; no reply fails with code 0 and the exception's
 * message. cancel() aborts the request and calls onCancelled at once; no callback follows it.
 */
public class HttpHandler<T> implements Runnable {

    public enum State {
        WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final HttpRequestBase request;
    private final RequestCallBack<T> callBack;
    private final RequestConfig config;
    private final File target;
    private volatile State state = State.WAITING;

    /** A request whose body is returned as a String. */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params,
                       RequestCallBack<T> callBack, RequestConfig config) {
        this(build(method, url, params), callBack, config, null);
    }

    /** A GET whose body is written to target. */
    public HttpHandler(String url, String target, RequestCallBack<T> callBack, RequestConfig config) {
        this(new HttpGet(url), callBack, config, new File(target));
    }

    private HttpHandler(HttpRequestBase request, RequestCallBack<T> callBack, RequestConfig config, File target) {
        this.request = request;
        this.callBack = callBack;
        this.config = config;
        this.target = target;
    }

    private static HttpRequestBase build(HttpRequest.HttpMethod method, String url, RequestParams params) {
        RequestParams p = params == null ? new RequestParams() : params;
        Charset charset = Charset.forName(p.getCharset());
        if (!p.getQueryParams().isEmpty()) {
            // percent-encoded, a space as %20, so the server reads the values back whichever way it decodes
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : p.getQueryParams()) {
                query.append(query.length() == 0 ? "" : "&").append(encode(pair.getName(), charset))
                        .append('=').append(encode(pair.getValue(), charset));
            }
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        if (method == HttpRequest.HttpMethod.GET) {
            return new HttpGet(url);
        }
        HttpPost post = new HttpPost(url);
        if (!p.getFileParams().isEmpty()) {
            MultipartEntityBuilder body = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(charset);
            for (NameValuePair pair : p.getBodyParams()) {
                body.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", charset));
            }
            for (Map.Entry<String, File> e : p.getFileParams().entrySet()) {
                body.addBinaryBody(e.getKey(), e.getValue(), ContentType.APPLICATION_OCTET_STREAM,
                        e.getValue().getName());
            }
            post.setEntity(body.build());
        } else if (!p.getBodyParams().isEmpty()) {
            post.setEntity(new UrlEncodedFormEntity(p.getBodyParams(), charset));
        }
        return post;
    }

    private static String encode(String value, Charset charset) {
        try {
            return URLEncoder.encode(value == null ? "" : value, charset.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public State getState() {
        return state;
    }

    public void cancel() {
        synchronized (this) {
            if (state == State.SUCCESS || state == State.FAILURE || state == State.CANCELLED) {
                return;
            }
            state = State.CANCELLED;
        }
        request.abort();
        callBack.onCancelled();
    }

    private synchronized boolean isCancelled() {
        return state == State.CANCELLED;
    }

    /** Runs the callback on the main thread unless the request was cancelled by then. */
    private void post(final Runnable r) {
        main.post(new Runnable() {
            public void run() {
                if (!isCancelled()) {
                    r.run();
                }
            }
        });
    }

    /** Delivers the one final callback, unless cancelled first. */
    private void finish(final State end, final Runnable r) {
        main.post(new Runnable() {
            public void run() {
                synchronized (HttpHandler.this) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    state = end;
                }
                r.run();
            }
        });
    }

    @Override
    public void run() {
        synchronized (this) {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.STARTED;
        }
        post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        request.setConfig(config);
        CloseableHttpClient client = HttpClients.custom().setConnectionManager(connectionManager())
                .setRedirectStrategy(new LaxRedirectStrategy()).build();
        try {
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() >= 300) {
                fail(status.getStatusCode(), status.getReasonPhrase());
                return;
            }
            state = State.LOADING;
            HttpEntity entity = response.getEntity();
            final Object result;
            if (target == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                read(entity, out);
                Charset charset = entity == null ? null : ContentType.getOrDefault(entity).getCharset();
                result = new String(out.toByteArray(), charset != null ? charset : StandardCharsets.UTF_8);
            } else {
                File dir = target.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't create " + dir);
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    read(entity, out);
                } finally {
                    out.close();
                }
                result = target;
            }
            finish(State.SUCCESS, new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    callBack.onSuccess(new ResponseInfo<T>((T) result));
                }
            });
        } catch (IOException e) {
            if (!isCancelled()) {
                fail(0, e.getMessage());
            }
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Plain http only. Under Robolectric, android-all brings old copies of some org.apache.http.conn
     * classes (the SSL hostname verifiers, ConnectTimeoutException) that httpclient 4.5 can't use:
     * so no SSL socket factory is set up, and a connect timeout is reported as a ConnectException.
     */
    private static HttpClientConnectionManager connectionManager() {
        ConnectionSocketFactory http = new PlainConnectionSocketFactory() {
            @Override
            public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                        InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                        HttpContext context) throws IOException {
                try {
                    return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
                } catch (SocketTimeoutException e) {
                    throw new ConnectException("connect to " + remoteAddress + " timed out");
                }
            }
        };
        // Only the "http" scheme is registered here, so an https URL gets no socket factory;
        // httpclient then throws an IOException, which run() reports as onFailure with code 0.
        // xUtils itself registers an SSL socket factory for "https" on port 443, so https requests
        // can go through there.
        return new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", http).build());
    }

    private void fail(int code, final String msg) {
        final HttpException error = new HttpException(code, msg);
        finish(State.FAILURE, new Runnable() {
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    /** Copies the body, reporting progress at most once a second and once at the end. */
    private void read(HttpEntity entity, OutputStream out) throws IOException {
        if (entity == null) {
            return;
        }
        final long total = entity.getContentLength();
        long done = 0;
        InputStream in = entity.getContent();
        try {
            byte[] buf = new byte[8192];
            long last = System.currentTimeMillis();
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - last >= 1000) {
                    last = now;
                    loading(total, done);
                }
            }
        } finally {
            in.close();
        }
        loading(total, done);
    }

    private void loading(final long total, final long current) {
        if (total <= 0) {
            return;
        }
        post(new Runnable() {
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }
}
