package com.welvorix.dpsiplib.utils;

import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtil {
    /**
     * 以multipart/form-data上传参数和文件，返回响应内容，失败返回null
     */
    public static String uploadFiles(String actionUrl, Map<String, String> params,
                                     String[] srcPath, String[] filename, String[] keys) {
        // A 3-second TCP probe to the host and port runs first. If it fails, null is returned
        // without opening the HTTP connection.
        if (!isReachable(actionUrl)) {
            return null;
        }
        // Each part delimiter written below is "--" followed by this value, and the final
        // delimiter adds a trailing "--". Both literals must change together with this value.
        String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
        String MULTIPART_FROM_DATA = "multipart/form-data";

        HttpURLConnection conn = null;
        DataOutputStream outStream = null;
        BufferedReader bufferedReader = null;
        try {
            URL uri = new URL(actionUrl);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoOutput(true);   //允许输出
            conn.setDoInput(true);
            conn.setUseCaches(false);   //不允许使用缓存
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("POST");
            // Asks the server not to keep the connection alive. Each call uses one connection and
            // disconnects it in finally.
            conn.setRequestProperty("connection", "close");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY);
            conn.setRequestProperty("Accept-Language", "zh-cn");
            // Getting the output stream opens the connection, so every request property must be
            // set before this line.
            outStream = new DataOutputStream(conn.getOutputStream());

            StringBuilder sb = null;
            //发送普通的文本的数据
            if (params != null) {
                // One text/plain part is written per map entry, in the map's iteration order.
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String data = "Content-Disposition: form-data; name=\"" + name + "\"\r\n";
                    String params_ = params.get(name);

                    DPLog.logInfo("name: " + name + ", params: " + params.get(name));

                    sb = new StringBuilder();
                    sb.append("-----------7d4a6d158c9");
                    sb.append("\r\n");
                    sb.append(data);
                    sb.append("Content-Type: text/plain\r\n\r\n");
                    sb.append(params_);
                    sb.append("\r\n");

                    outStream.write(sb.toString().getBytes());
                }
            }
            if (srcPath != null) {
                //发送文件数据
                for (int i = 0; srcPath != null && i < srcPath.length; i++) {
                    File file = new File(srcPath[i]);
                    if (!file.exists() || !file.isFile()) {
                        continue;
                    }

                    String data = "Content-Disposition: form-data; name=\"" + keys[i] + "\"; filename=\"" + filename[i] + "\"\r\n";
                    String ctype = "Content-Type: " + getMimeType(filename[i]) + "\r\n";

                    DPLog.logInfo("name: " + filename[i]);

                    sb = new StringBuilder();
                    sb.append("-----------7d4a6d158c9");
                    sb.append("\r\n");
                    sb.append(data);
                    sb.append(ctype);
                    sb.append("\r\n");

                    outStream.write(sb.toString().getBytes());

                    // File bytes are copied in 1 KB chunks straight into the request body.
                    InputStream is = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            outStream.write(buffer, 0, len);
                        }
                        outStream.write("\r\n".getBytes());
                    } finally {
                        is.close();
                    }
                }
            }

            //请求数据结束标志
            outStream.write("-----------7d4a6d158c9--\r\n".getBytes());

            outStream.flush();
            outStream.close();

            // readLine drops line terminators, so a multi-line response comes back joined into one
            // string.
            bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuilder sb2 = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb2.append(line);
            }
            return sb2.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // This is reached only after an exception, so callers get null for an unreachable host, a
        // bad URL or an I/O failure alike.
        return null;
    }

    /**
     * Uploads each bitmap as a JPEG part named "imgs" and returns the response body, or null on
     * failure. Every bitmap that is sent is recycled, so the caller must not use it afterwards.
     */
    public static String uploadBitmaps(String actionUrl, Map<String, String> params,
                                       Bitmap[] bitmaps, String[] filenames) {
        if (!isReachable(actionUrl)) {
            return null;
        }
        DPLog.logInfo("begin to connect...");
        String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
        String MULTIPART_FROM_DATA = "multipart/form-data";

        HttpURLConnection conn = null;
        DataOutputStream outStream = null;
        BufferedReader bufferedReader = null;
        try {
            DPLog.logInfo("-- begin to set header  " + actionUrl);
            URL uri = new URL(actionUrl);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoOutput(true);   //允许输出
            conn.setDoInput(true);
            conn.setUseCaches(false);   //不允许使用缓存
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("connection", "close");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY);
            conn.setRequestProperty("Accept-Language", "zh-cn");

            DPLog.logInfo("-- -- try to build connect, getOutputStream ...");
            outStream = new DataOutputStream(conn.getOutputStream());
            DPLog.logInfo("-- -- connection build successful, start transform");

            StringBuilder sb = null;
            //发送普通的文本的数据
            if (params != null) {
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    DPLog.logInfo("-- -- -- post " + name);
                    String data = "Content-Disposition: form-data; name=\"" + name + "\"\r\n";
                    String params_ = params.get(name);

                    sb = new StringBuilder();
                    sb.append("-----------7d4a6d158c9");
                    sb.append("\r\n");
                    sb.append(data);
                    sb.append("Content-Type: text/plain\r\n\r\n");
                    sb.append(params_);
                    sb.append("\r\n");

                    outStream.write(sb.toString().getBytes());
                }
            }
            if (bitmaps != null) {
                //发送文件数据
                for (int i = 0; bitmaps != null && i < bitmaps.length; i++) {
                    DPLog.logInfo("-- -- -- post " + bitmaps[i]);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The quality-100 JPEG is held fully in memory before it is written, so each
                    // bitmap costs its whole encoded size in heap.
                    bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // filenames must hold at least bitmaps.length entries. The declared
                    // Content-Type comes from the filename extension, not from the JPEG encoding.
                    String data = "Content-Disposition: form-data; name=\"imgs\"; filename=\"" + filenames[i] + "\"\r\n";
                    String ctype = "Content-Type: " + getMimeType(filenames[i]) + "\r\n";

                    sb = new StringBuilder();
                    sb.append("-----------7d4a6d158c9");
                    sb.append("\r\n");
                    sb.append(data);
                    sb.append(ctype);
                    sb.append("\r\n");

                    outStream.write(sb.toString().getBytes());

                    byte[] out = baos.toByteArray();
                    outStream.write(out);

                    outStream.write("\r\n".getBytes());
                    baos.flush();
                    baos.close();

                    // Each bitmap is recycled right after its bytes are written. A failure partway
                    // through the loop leaves the later bitmaps unrecycled.
                    bitmaps[i].recycle();
                    DPLog.logInfo("-- -- -- post " + bitmaps[i] + "success.");
                }
            }
            DPLog.logInfo("-- -- -- post finish");

            //请求数据结束标志
            outStream.write("-----------7d4a6d158c9--\r\n".getBytes());
            outStream.flush();
            outStream.close();

            DPLog.logInfo("-- begin to recive return.");
            bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuilder sb2 = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb2.append(line);
            }
            DPLog.logInfo("-- receive finish");
            return sb2.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            DPLog.logInfo("disconnect,http post end");
        }

        return null;
    }

    /**
     * Uses the text after the last dot, so "a.b.jpg" gives "jpg", and a name without a dot is
     * looked up whole. An unknown extension gives application/octet-stream.
     */
    private static String getMimeType(String filename) {
        String[] tokens = filename.split("[.]");
        String suffix = tokens[tokens.length - 1];
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(suffix);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Sends a GET with 10-second timeouts and returns the body only for HTTP 200, otherwise null.
     */
    public static byte[] downloadBytes(String url) {
        if (!isReachable(url)) {
            return null;
        }

        URL newurl;
        byte[] b = null;
        HttpURLConnection con = null;
        InputStream is = null;

        try {
            newurl = new URL(url);
            con = (HttpURLConnection) newurl.openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            con.setRequestProperty("connection", "close");
            con.connect();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
                b = readStream(is);
                is.close();
            } else {
                DPLog.logInfo("Wrong response code : " + con.getResponseCode() + ":");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return b;
    }

    /**
     * Reads until read returns 0 or -1 and leaves the stream open for the caller to close. Returns
     * null if reading throws.
     */
    public static byte[] readStream(InputStream inStream) {
        int len = -1;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            while ((len = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] tmp = outStream.toByteArray();
        return tmp;
    }

    /**
     * Result of resolveHost. port stays -1 and reachable stays false when parsing or lookup fails.
     */
    public static class IPParam {
        public String host = null;
        public int port = -1;
        public boolean reachable = false;
    }

    /**
     * Opens and closes a real TCP connection, which can take up to 3 seconds plus DNS lookup time.
     */
    public static boolean isReachable(String url) {
        IPParam ipParam = resolveHost(url);
        return ipParam.reachable;
    }

    public static IPParam resolveHost(String url) {
        Pattern pattern = Pattern.compile("([\\w]*://)?([^:|^/]+)(:([\\d]+))?[^\\s]*");
        Matcher matcher = pattern.matcher(url);

        IPParam ipParam = new IPParam();
        if (matcher.find()) {
            ipParam.host = matcher.group(2);

            String s = matcher.group(4);
            // Without an explicit port, 443 is assumed for https URLs and 80 otherwise.
            if (s == null) {
                s = "https://".equalsIgnoreCase(matcher.group(1)) ? "443" : "80";
            }

            try {
                ipParam.port = Integer.valueOf(s);
                // An unresolvable host leaves reachable false, and the exception is only logged.
                ipParam.reachable = testConnection(ipParam);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return ipParam;
    }

    /**
     * Replaces param.host with the resolved IP text, so callers see an address instead of the name
     * afterwards. A failed DNS lookup throws UnknownHostException, and any connect failure,
     * including the 3-second timeout, returns false.
     */
    public static boolean testConnection(IPParam param)
            throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(param.host);
        param.host = addr.getHostAddress();

        Socket sock = null;
        try {
            int port = param.port;
            InetSocketAddress sad = new InetSocketAddress(addr, port);
            sock = new Socket();

            int timeoutMs = 3000;
            sock.connect(sad, timeoutMs);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
