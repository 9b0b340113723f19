/*
 * Captures an HTTP response as a fixed snapshot: the constructor reads the status code, copies the
 * whole body into a byte array and decodes those bytes as UTF-8 text, so the result stays usable
 * after the entity is consumed. A missing status line gives -1, a missing entity gives null bytes
 * and null text, and read or decode failures surface as NetworkErrorException.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;

public class ResponseContent {
    private static final int STATUS_NOT_AVAILABLE = -1;

    /**
     * Holds STATUS_NOT_AVAILABLE when the response has no status line.
     */
    private final Integer statusCode;
    private final byte[] contentBytes;
    private final String contentAsString;

    @Override
    public String toString() {
        return "str: " + contentAsString + " bytes len: " + (contentBytes == null ? 0 : contentBytes.length) + " sttus: " + statusCode;
    }
    /**
     * The body stream is read only once, into contentBytes, and the string is decoded from those
     * bytes, so this order must stay.
     */
    public ResponseContent(HttpResponse httpResponse) throws NetworkErrorException {
        statusCode = extractStatusCode(httpResponse);
        contentBytes = extractContentByte(httpResponse);
        contentAsString = convertByteToFormatterString(contentBytes);
    }

    public String getContentAsString() {
        return contentAsString;
    }


    private static InputStream extractContentStream(HttpResponse httpResponse) throws NetworkErrorException {
        InputStream inputStream = null;
        try {
            inputStream = (httpResponse.getEntity() == null) ? null : httpResponse.getEntity().getContent();
        } catch (IllegalStateException e) {
            throw new NetworkErrorException(e.toString());
        } catch (IOException e) {
            throw new NetworkErrorException(e.toString());
        }
        return inputStream;
    }

    private static int extractStatusCode(HttpResponse httpResponse) {
        return (httpResponse.getStatusLine() == null) ? STATUS_NOT_AVAILABLE : httpResponse.getStatusLine().getStatusCode();
    }

    /**
     * Copies the stream in 16 KiB chunks until read returns -1; an empty entity gives an empty
     * array, not null. The stream is closed on every path, and a failing close is only printed.
     */
    private static byte[] extractContentByte(HttpResponse httpResponse) throws NetworkErrorException {
        InputStream inputStream = extractContentStream(httpResponse);

        byte[] buffer = null;
        if (inputStream == null) {
            return buffer;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int bytesRead = -1;
        try {
            byte[] b = new byte[16 * 1024];
            while ((bytesRead = inputStream.read(b, 0, b.length)) != -1) {
                byteArrayOutputStream.write(b, 0, bytesRead);
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            throw new NetworkErrorException(e.toString());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Decodes as UTF-8 line by line and rejoins with "\n": "a\r\nb\n" becomes "a\nb", so CR LF
     * turns into LF and a final line break is dropped. An empty buffer gives "" and a null buffer
     * gives null.
     */
    private static String convertByteToFormatterString(byte[] buffer) throws NetworkErrorException {
        if (buffer == null) {
            return null;
        }

        InputStreamReader sr = null;
        try {
            sr = new InputStreamReader(new ByteArrayInputStream(buffer), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new NetworkErrorException(e.toString());
        }
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(sr);
            String read;

            while ((read = br.readLine()) != null) {
                sb.append("\n").append(read);
            }

            String str = sb.toString();
            // Every line was prefixed with "\n", so a non-empty result always starts with one
            // surplus separator.
            if (str.length() > 0) {
                str = str.substring(1);
            }

            return str;
        } catch (IOException e) {
            throw new NetworkErrorException(e.toString());
        }
    }
}
