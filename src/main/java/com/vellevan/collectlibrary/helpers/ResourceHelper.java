/*
 * Sends HTTP GET, POST and PUT requests and returns the response body stream, or an error message,
 * in an HttpResponseStream. Each request method parses the URL, opens a connection kept in a
 * per-thread field, sets an XML or JSON Content-Type, applies timeouts that default to 8000 ms,
 * and on most failures tries again, up to three attempts. After the attempts end, an error text
 * that contains the current user's service address, looked up through UserHelper, is replaced by
 * the server-timeout string. init and shutdown clear both per-thread fields; update first
 * disconnects the stored HTTPS connection. Callers read httpStream and check httpResult, which
 * stays empty on success.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.res.Resources;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class ResourceHelper {
    /**
     * Counts attempts, not extra retries: each failure increments retryCount and the loop stops
     * once it reaches 3, so there are at most three attempts (the first plus two more), with no
     * pause between them.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Connect timeout in milliseconds, used whenever a caller passes zero or a negative value.
     */
    private static final int CONN_TIMEOUT = 8000;
    /**
     * Read timeout in milliseconds, used whenever a caller passes zero or a negative value.
     */
    private static final int SOCKET_TIMEOUT = 8000;

    /**
     * Each thread's own: a request overwrites only its thread's connection, and update() disconnects
     * the HTTPS connection the calling thread stored last.
     */
    public static final ThreadLocal<HttpsURLConnection> httpsURLConnection = new ThreadLocal<HttpsURLConnection>();
    /**
     * Holds the connection used by both httpPostStream overloads. update() does not disconnect it;
     * it only drops the reference through init().
     */
    public static final ThreadLocal<URLConnection> urlConnection = new ThreadLocal<URLConnection>();

    /**
     * Affects only the calling thread's slots. The references are dropped without disconnecting
     * anything.
     */
    public static void init() {
        httpsURLConnection.set(null);
        urlConnection.set(null);
    }

    /**
     * A failure to disconnect is printed and swallowed, so init() still runs and both slots end up
     * cleared.
     */
    public static void update() {
        if (httpsURLConnection.get() != null) {
            try {
                httpsURLConnection.get().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        init();
    }

    /**
     * Does the same as init(): it clears the calling thread's references without disconnecting
     * them.
     */
    public static void shutdown() {
        httpsURLConnection.set(null);
        urlConnection.set(null);
    }

    /**
     * The cast to HttpsURLConnection means a URL whose connection is not HTTPS, such as plain
     * http, throws ClassCastException. That exception falls to the last catch and is tried again
     * like any other error. An HTTP error status makes getInputStream throw an IOException, which
     * is also tried again.
     */
    public static HttpResponseStream httpGetStream(String url, boolean xmlFormat, int connTimeout, int sockTimeout) {
        boolean retry;
        int retryCount;

        // For example, connTimeout 0 gives 8000 and connTimeout 15000 gives 15000. The read
        // timeout follows the same rule.
        int connectionTimeout = (connTimeout > 0 ? connTimeout : CONN_TIMEOUT);
        int socketTimeout = (sockTimeout > 0 ? sockTimeout : SOCKET_TIMEOUT);

        // Fetched once before the loop, because every error branch that reports a fixed message
        // needs these resources.
        Resources res = CollectApp.getCollectResources();

        HttpResponseStream result = new HttpResponseStream();

        // This is a process-wide system property set on every call, so connection reuse is turned
        // off for every HTTP user in the process, not just this request.
        System.setProperty("http.keepAlive", "false");

        retry = true;
        retryCount = 0;
        while (retry) {
            try {
                URL urlAddr = new URL(url);

                // The previous connection is dropped without being disconnected; update() is the
                // only place that disconnects one.
                if (httpsURLConnection.get() != null) {
                    httpsURLConnection.set(null);
                }

                httpsURLConnection.set((HttpsURLConnection) urlAddr.openConnection());

                if (httpsURLConnection.get() != null) {
                    if (xmlFormat) {
                        httpsURLConnection.get().setRequestProperty("Content-Type", "application/xml");
                    } else {
                        httpsURLConnection.get().setRequestProperty("Content-Type", "application/json");
                    }

                    httpsURLConnection.get().setConnectTimeout(connectionTimeout);
                    httpsURLConnection.get().setReadTimeout(socketTimeout);

                    // getInputStream sends the request and waits for the response, so the network
                    // and status errors handled below surface here.
                    result.httpStream = httpsURLConnection.get().getInputStream();
                }

                // Reached only when nothing threw, leaving httpResult as the empty string that
                // marks success.
                retry = false;
            } catch (MalformedURLException me) {
                me.printStackTrace();
                retry = false;
                result.httpResult = res.getString(R.string.error_bad_url);
            } catch (SocketException se) {
                se.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                ++retryCount;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (ClientProtocolException cpe) {
                cpe.printStackTrace();
                ++retryCount;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = cpe.getMessage();
                }
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_unknown_host);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    // getMessage() can return null, in which case httpResult becomes null rather
                    // than the empty success value, and the service-address check below skips it.
                    result.httpResult = ioe.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = e.getMessage();
                }
            }
        }

        // errors mentioning the user's service address are reported as a server timeout
        if (result.httpResult != null && !result.httpResult.isEmpty()) {
            // For example, a final error message such as a failed connect that names the user's
            // service address is shown to the user as the generic server-timeout text instead.
            String username = UserHelper.getCurrentUsername();
            if (username != null) {
                String svcAdd = UserHelper.getUserServiceAddress(username);
                if (svcAdd != null && result.httpResult.contains(svcAdd)) {
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            }
        }

        return result;
    }

    /**
     * This overload uses a plain URLConnection with no cast, so both http and https URLs work.
     * Setting doOutput with no method makes HttpURLConnection send a POST. The body is written
     * inside the try, but the response is read after it, once per attempt.
     */
    public static HttpResponseStream httpPostStream(String url, String data, boolean xmlFormat, int connTimeout, int sockTimeout) {
        boolean retry;
        int retryCount;

        int connectionTimeout = (connTimeout > 0 ? connTimeout : CONN_TIMEOUT);
        int socketTimeout = (sockTimeout > 0 ? sockTimeout : SOCKET_TIMEOUT);

        Resources res = CollectApp.getCollectResources();

        HttpResponseStream result = new HttpResponseStream();

        System.setProperty("http.keepAlive", "false");

        retry = true;
        retryCount = 0;
        while (retry) {
            try {
                // If this line throws, urlConnection keeps the connection from an earlier attempt,
                // or from an earlier call on this thread, and that connection is what the read
                // after the try uses.
                URL urlAddr = new URL(url);

                // This clears the HTTPS slot used by GET and PUT, not urlConnection; urlConnection
                // is replaced only when openConnection succeeds on the next line.
                if (httpsURLConnection.get() != null) {
                    httpsURLConnection.set(null);
                }

                urlConnection.set(urlAddr.openConnection());

                if (urlConnection.get() != null) {
                    if (xmlFormat) {
                        urlConnection.get().setRequestProperty("Content-Type", "application/xml");
                    } else {
                        urlConnection.get().setRequestProperty("Content-Type", "application/json");
                    }

                    urlConnection.get().setDoOutput(true);
                    urlConnection.get().setConnectTimeout(connectionTimeout);
                    urlConnection.get().setReadTimeout(socketTimeout);

                    OutputStream outputStream = null;

                    outputStream = urlConnection.get().getOutputStream();

                    // getBytes() encodes with the platform default charset. Null data throws
                    // NullPointerException, which the last catch counts like any other failure, so
                    // it is tried three times. The stream is not closed here.
                    outputStream.write(data.getBytes());
                }

                // At this point success only means the body was written. The status is read below,
                // and because retry is already false, an error status there is not tried again.
                retry = false;
            } catch (MalformedURLException me) {
                me.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = me.getMessage();
                }
            } catch (SocketException se) {
                se.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                ++retryCount;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (ClientProtocolException cpe) {
                cpe.printStackTrace();
                ++retryCount;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = cpe.getMessage();
                }
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_unknown_host);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = ioe.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = e.getMessage();
                }
            }

            // This runs after every attempt, failed ones included, and uses whatever connection
            // the field still holds. A failure after the last attempt, such as an HTTP error
            // status, is recorded in httpResult unless an attempt already recorded one.
            if (urlConnection.get() != null) {
                try {
                    result.httpStream = urlConnection.get().getInputStream();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Only the last pass records an error here, and only when no catch has
                    // recorded one. This keeps an earlier, more specific message from being
                    // overwritten.
                    if (!retry && (result.httpResult == null || result.httpResult.isEmpty())) {
                        result.httpResult = ioe.getMessage();
                    }
                }
            }
        }

        // Same service-address substitution as in httpGetStream.
        if (result.httpResult != null && !result.httpResult.isEmpty()) {
            String username = UserHelper.getCurrentUsername();
            if (username != null) {
                String svcAdd = UserHelper.getUserServiceAddress(username);
                if (svcAdd != null && result.httpResult.contains(svcAdd)) {
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            }
        }

        return result;
    }

    /**
     * Unlike the String overload, this one clears urlConnection before the loop, so a connection
     * left by an earlier call on this thread is never read. It also closes the body stream after
     * every attempt and does not catch ClientProtocolException or UnknownHostException separately.
     * An unknown host therefore lands in the IOException branch and reports the exception text,
     * not the unknown-host string.
     */
    public static HttpResponseStream httpPostStream(String url, byte[] data, boolean xmlFormat, int connTimeout, int sockTimeout) {
        boolean retry;
        int retryCount;

        int connectionTimeout = (connTimeout > 0 ? connTimeout : CONN_TIMEOUT);
        int socketTimeout = (sockTimeout > 0 ? sockTimeout : SOCKET_TIMEOUT);

        Resources res = CollectApp.getCollectResources();

        HttpResponseStream result = new HttpResponseStream();

        System.setProperty("http.keepAlive", "false");

        retry = true;
        retryCount = 0;

        urlConnection.set(null);

        // Declared outside the loop, so it keeps the previous attempt's stream until a later
        // attempt reassigns it.
        OutputStream outputStream = null;

        while (retry) {
            try {
                URL urlAddr = new URL(url);

                urlConnection.set(urlAddr.openConnection());

                if (urlConnection.get() != null) {
                    if (xmlFormat) {
                        urlConnection.get().setRequestProperty("Content-Type", "application/xml");
                    } else {
                        urlConnection.get().setRequestProperty("Content-Type", "application/json");
                    }

                    urlConnection.get().setDoOutput(true);
                    urlConnection.get().setConnectTimeout(connectionTimeout);
                    urlConnection.get().setReadTimeout(socketTimeout);

                    outputStream = urlConnection.get().getOutputStream();

                    outputStream.write(data);
                }
                retry = false;
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = e.getMessage();
                }
            } catch (SocketException se) {
                se.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = ioe.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = e.getMessage();
                }
            } finally {
                // Closing the body stream here happens before getInputStream below, so the request
                // body is complete before the response is requested.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

            if (urlConnection.get() != null) {
                try {
                    result.httpStream = urlConnection.get().getInputStream();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    // As in the String overload, an error status after a successful write is
                    // recorded only if no earlier message exists, and it is not tried again.
                    if (!retry && (result.httpResult == null || result.httpResult.isEmpty())) {
                        result.httpResult = ioe.getMessage();
                    }
                }
            }
        }

        // Same service-address substitution as in the other request methods.
        if (result.httpResult != null && !result.httpResult.isEmpty()) {
            String username = UserHelper.getCurrentUsername();
            if (username != null) {
                String svcAdd = UserHelper.getUserServiceAddress(username);
                if (svcAdd != null && result.httpResult.contains(svcAdd)) {
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            }
        }

        return result;
    }

    /**
     * Like GET, this method casts to HttpsURLConnection, so only HTTPS URLs work. It has no catch
     * for plain Exception, so runtime errors such as a failed cast or a bad argument propagate to
     * the caller. The response is read inside the try, so an error status is tried again along
     * with the whole body.
     */
    public static HttpResponseStream httpPutStream(String url, String data, boolean xmlFormat, int connTimeout, int sockTimeout) {
        boolean retry;
        int retryCount;

        int connectionTimeout = (connTimeout > 0 ? connTimeout : CONN_TIMEOUT);
        int socketTimeout = (sockTimeout > 0 ? sockTimeout : SOCKET_TIMEOUT);

        Resources res = CollectApp.getCollectResources();

        HttpResponseStream result = new HttpResponseStream();

        System.setProperty("http.keepAlive", "false");

        OutputStream outputStream = null;

        retry = true;
        retryCount = 0;
        while (retry) {
            try {
                URL urlAddr = new URL(url);

                if (httpsURLConnection.get() != null) {
                    httpsURLConnection.set(null);
                }

                httpsURLConnection.set((HttpsURLConnection) urlAddr.openConnection());

                if (httpsURLConnection.get() != null) {
                    if (xmlFormat) {
                        httpsURLConnection.get().setRequestProperty("Content-Type", "application/xml");
                    } else {
                        httpsURLConnection.get().setRequestProperty("Content-Type", "application/json");
                    }

                    httpsURLConnection.get().setConnectTimeout(connectionTimeout);
                    httpsURLConnection.get().setReadTimeout(socketTimeout);
                    httpsURLConnection.get().setRequestMethod("PUT");
                    // The length is counted from the same default-charset bytes that are written
                    // below. For example, "abc" gives 3, and null data gives "0".
                    httpsURLConnection.get().setRequestProperty("Content-Length", String.valueOf(data != null ? data.getBytes().length : 0));

                    // With null or empty data no body is written and doOutput is turned off, so
                    // the request goes out with only the zero Content-Length header.
                    if (data != null && data != null && !data.isEmpty()) {
                        httpsURLConnection.get().setDoOutput(true);

                        outputStream = httpsURLConnection.get().getOutputStream();

                        outputStream.write(data.getBytes());
                    } else
                        httpsURLConnection.get().setDoOutput(false);

                    // An HTTP error status throws IOException here, so it counts as a failed
                    // attempt and the PUT, body included, is sent again up to three times.
                    result.httpStream = httpsURLConnection.get().getInputStream();
                }

                retry = false;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = e.getMessage();
                }
            } catch (SocketException se) {
                se.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            } catch (ClientProtocolException cpe) {
                cpe.printStackTrace();
                ++retryCount;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = cpe.getMessage();
                }
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    result.httpResult = res.getString(R.string.error_unknown_host);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                retryCount++;
                if (retryCount >= RETRY_COUNT) {
                    retry = false;
                    // When the last exception has no message, httpResult stays empty, so a caller
                    // can tell that the request failed only from httpStream still being null.
                    if (ioe.getMessage() != null) {
                        result.httpResult = ioe.getMessage();
                    }
                }
            } finally {
                // outputStream is never reset to null, so after an attempt without a body this can
                // close the stream left from an earlier attempt again.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        // Same service-address substitution as in the other request methods.
        if (result.httpResult != null && !result.httpResult.isEmpty()) {
            String username = UserHelper.getCurrentUsername();
            if (username != null) {
                String svcAdd = UserHelper.getUserServiceAddress(username);
                if (svcAdd != null && result.httpResult.contains(svcAdd)) {
                    result.httpResult = res.getString(R.string.error_server_xout);
                }
            }
        }

        return result;
    }

    /**
     * Holds the outcome of one request. Success leaves httpResult empty with httpStream set, and a
     * failure puts an error message in httpResult. Nothing in this class closes httpStream, so the
     * caller must read and close it.
     */
    public static class HttpResponseStream {
        public InputStream httpStream;
        public String httpResult;

        public HttpResponseStream() {
            httpStream = null;
            // The empty string means no error. Error paths overwrite it, and some can set it to
            // null when an exception carries no message.
            httpResult = "";
        }
    }
}
