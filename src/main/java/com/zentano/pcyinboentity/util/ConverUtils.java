/*
 * Decodes protobuf byte data into Java strings and returns null instead of throwing when the input
 * is absent, empty or cannot be decoded. The ByteString overload uses UTF-8 when no charset is
 * given and passes the bytes to the byte-array overload, which does the decoding.
 * parseProtoStringList sends each element of a repeated string field through the same path.
 */
package com.zentano.pcyinboentity.util;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

public class ConverUtils {
    /**
     * <p>将{@link ByteString}类型转化为{@link String}类型</p>
     * <em>当{@link ByteString}为null或者长度为0时，返回null</em>
     *
     * @param byteString 需要转化为{@link String}的{@link ByteString}对象
     * @return {@link String}
     * @see ByteString
     */
    public static String bytesToString(ByteString byteString, String charSet) {
        if (byteString == null) {
            return null;
        }

        if (TextUtils.isEmpty(charSet)) {
            charSet = "UTF-8";
        }

        // An empty ByteString becomes a zero-length array here, which the overload turns into
        // null.
        return bytesToString(byteString.toByteArray(), charSet);
    }

    public static String bytesToString(byte[] byteArray, String charSet) {
        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.allocate(byteArray.length);
        buffer.put(byteArray);
        ((Buffer) buffer).flip();
        String result;
        try {
            Charset cs = Charset.forName(charSet);
            // A new decoder reports malformed or unmappable bytes as an exception, which is caught
            // below, so bad input gives null rather than replacement characters.
            CharsetDecoder decoder = cs.newDecoder();
            CharBuffer charBuffer = decoder.decode(buffer.asReadOnlyBuffer());
            result = charBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static List<String> parseProtoStringList(ProtocolStringList protocolStringList) {
        if (protocolStringList == null) {
            return null;
        }
        List<String> stringList = new ArrayList<>();
        List<ByteString> byteStringList = protocolStringList.asByteStringList();
        if (byteStringList != null && byteStringList.size() > 0) {
            String dataString;
            for (ByteString byteString : byteStringList) {
                dataString = bytesToString(byteString, null);
                // Empty or undecodable elements are dropped, so ["a", "", "b"] gives ["a", "b"].
                if (!TextUtils.isEmpty(dataString)) {
                    stringList.add(dataString);
                }
            }
        }
        return stringList;
    }
}
