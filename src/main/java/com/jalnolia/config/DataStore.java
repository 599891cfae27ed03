/*
 * Sends form-encoded POST requests over HTTPS and returns the response body as text. sendInfo
 * builds an endpoint URL from the configured mobile base URL and wraps one value as a form field.
 * post turns a parameter map into a body. doRequest opens the connection with timeouts chosen by
 * an integer code, writes the body and reads the reply. Every failure in doRequest becomes the
 * string "Timeout", so callers compare against that value instead of catching exceptions.
 */
package com.jalnolia.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.jalnolia.llxprofessional.special.wxapi.SystemTrustManager;

public class DataStore {

    public static Socket socket;
    public static OutputStream outputStream;
    public static String sessionId;
    public static int retryCount;
    public static SocketAddress remoteAddress;
    public static String currentAction;
    public static URL serverUrl;

    private final String acceptHeader = "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n";
    private final String acceptLanguageHeader = "Accept-Language: zh-CN\r\n";
    private final String boundary = "---------------------------7da2137580612";
    private final String endBoundary = "-----------------------------7da2137580612--\r\n";
    private final String contentTypeHeader = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
    private final String connectionHeader = "Connection: Keep-Alive\r\n";
    private final String lineBreak = "\r\n";

    private boolean ready=true;

    /**
     * Posts infouser as the single field sendinfo to the base URL plus encode plus ".action", so
     * encode "query" targets base + "query.action".
     */
    public String sendInfo(String encode, String infouser, int probtime) {
        String url = AppConfig.getInstance().getMobileBaseUrl() + encode+".action";
        Map<String, String> map=new HashMap<String, String>();
        map.put("sendinfo",infouser);
        return post(url,map,true,probtime);
    }

    /**
     * probtime picks connect/read timeouts: 1 gives 6s/8s, 2 gives 22s/20s, 4 gives 8s/8s, and 3
     * or any other value gives 14s/12s. path must be an https URL, because a plain http connection
     * fails the HttpsURLConnection cast and the caller gets "Timeout".
     */
    private static String doRequest(String path, String method, String body, boolean ssl, int probtime) {
        URL url = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        HttpsURLConnection connection = null;
        try {
            // A new TLS context is built on every call, and its socket factory is set on this
            // connection only, not as a process-wide default.
            TrustManager[] trustManagers = {new SystemTrustManager()};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory ssf = sslContext.getSocketFactory();

            url = new URL(path);
            connection = (HttpsURLConnection) url.openConnection();
            if (probtime == 1) {
                connection.setConnectTimeout(6 * 1000);
                connection.setReadTimeout(8 * 1000);
            } else if (probtime == 2) {
                connection.setConnectTimeout(22 * 1000);
                connection.setReadTimeout(20 * 1000);
            } else if (probtime == 3) {
                connection.setConnectTimeout(14 * 1000);
                connection.setReadTimeout(12 * 1000);
            } else if (probtime == 4) {
                connection.setConnectTimeout(8 * 1000);
                connection.setReadTimeout(8 * 1000);
            } else {
                connection.setConnectTimeout(14 * 1000);
                connection.setReadTimeout(12 * 1000);
            }
            connection.setSSLSocketFactory(ssf);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // Only GET connects explicitly; for POST, getOutputStream below opens the connection
            // itself.
            if ("GET".equalsIgnoreCase(method)) {
                connection.connect();
            }
            // A null body, which encodeParams returns for a null or empty map, sends the request
            // with no payload.
            if (body != null) {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(body);
                writer.flush();
                writer.close();
            }
            inputStream = connection.getInputStream();
            inputReader = new InputStreamReader(inputStream, "utf-8");
            reader = new BufferedReader(inputReader);
            String line = null;
            String jsonLine = null;
            StringBuffer sb = new StringBuffer();
            // Lines without the marker are joined with no separators. On the first line containing
            // "json:", the text from its sixth character on is returned and later lines are not
            // read, so json:{"ok":1} gives {"ok":1}.
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("json:") != -1) {
                    jsonLine = line.substring(5, line.length());
                    break;
                } else {
                    sb.append(line);
                }
            }
            // Without a "json:" line the whole body is returned
            if (jsonLine != null) {
                return jsonLine;
            }
            return sb.toString();
        } catch (ConnectException cce) {
            return "Timeout";
        } catch (Exception e) {
            return "Timeout";
        } finally {
            // Runs after both normal returns and "Timeout"; a failure while closing is only
            // printed.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Builds key=value pairs joined by "&", URL-encoding only the values as UTF-8, so
     * {"sendinfo":"a b&c"} becomes sendinfo=a+b%26c. Pair order follows the map's iteration order.
     */
    private static String encodeParams(Map<String, String> params) {
        if (null != params) {
            try {
                StringBuffer buffer = new StringBuffer();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    buffer.append(entry.getKey())
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                            .append("&");

                }
                // Drops the trailing "&". For an empty map, substring(0, -1) throws and the catch
                // leads to null. A null value fails inside URLEncoder and also leads to null.
                return buffer.substring(0, buffer.length() - 1);
            } catch (Exception e) {

            }
        }
        return null;
    }

    public static String post(String path, Map<String, String> params, boolean ssl, int probtime) {
        return doRequest(path, "POST", encodeParams(params), ssl, probtime);
    }
}
