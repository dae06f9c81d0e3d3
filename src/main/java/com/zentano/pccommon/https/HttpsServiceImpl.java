/*
 * Sends a protobuf message as the raw body of an HTTPS POST and parses a 200 reply into the
 * requested message class. The parsing works by reflectively calling that class's static
 * parseFrom(InputStream). Any other status code, and any exception, produce null, so callers must
 * treat null as failure. The output stream and whichever input stream was opened are closed in
 * finally.
 */
package com.zentano.pccommon.https;

import com.google.protobuf.GeneratedMessageV3;
import com.zentano.pccommon.utils.ReflectUtil;
import com.zentano.pclogger.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsServiceImpl implements IHttpsService {
    private static final String TAG = "HttpsServiceImpl";

    /**
     * Used as both the connect and the read timeout, so a single call can wait on each limit in
     * turn.
     */
    private static final int TIME_OUT = 15 * 1000;

    @SuppressWarnings("unchecked")
    @Override
    public <T extends GeneratedMessageV3> T request(String host, GeneratedMessageV3 requestMessage, Class<T> responeSign) {
        HttpsURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(host);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            out = connection.getOutputStream();
            out.write(requestMessage.toByteArray());
            out.flush();
            int resCode = connection.getResponseCode();
            Logger.i(TAG + " request " + url + " response code=" + resCode);
            // Only exactly 200 is parsed; any other status, including other 2xx codes, returns
            // null.
            if (resCode == 200) {
                in = connection.getInputStream();
                // responeSign must expose a static parseFrom(InputStream), as generated protobuf
                // classes do. If the call throws, the catch logs it and null is returned.
                return (T) ReflectUtil.invokeStaticMethod(responeSign, "parseFrom", new Class[]{InputStream.class}, new Object[]{in});
            }
            in = connection.getErrorStream();
            // The error stream is taken only so that finally closes it; its content is never read.
            return null;
        } catch (Exception e) {
            Logger.e(TAG + " exception = " + e.toString());
        } finally {
            // Each close has its own try, so a failure closing the output stream does not skip
            // closing the input stream.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e1) {
                Logger.e(TAG + " exception = " + e1.toString());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                Logger.e(TAG + " exception = " + e2.toString());
            }
        }
        // Reached only after an exception has been caught and logged.
        return null;
    }
}
