/*
 * Builds a multipart/form-data body in memory for Volley. getBodyContentType announces the
 * per-instance boundary, and getBody writes every text parameter and then every file part between
 * delimiters made from that same boundary. Subclasses supply fields by overriding getParams and
 * getByteData, and either may return null. The reply is not parsed: the whole NetworkResponse goes
 * to the listener. File bytes are held in memory, so their total size is bounded by the heap.
 */
package com.chat.android.core.service;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

/**
 * A multipart/form-data request: text parts from getParams(), file parts from getByteData()
 * (part name = map key, file name = DataPart name). The listener gets the raw reply.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Fixed once per instance so the header from getBodyContentType and every delimiter in getBody
     * use the same value.
     */
    private final String boundary = "chatboundary" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /** The file parts; none by default. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Subclasses return a map from part name to DataPart. Null means the body carries only
        // text parts.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a "--boundary" line, a Content-Disposition line with the
                    // field name, a Content-Type line, and a blank line before the value. A null
                    // value is written as an empty string.
                    write(bos, TWO_HYPHENS + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(bos, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(bos, TWO_HYPHENS + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END
                            + "Content-Type: " + part.getType() + LINE_END + LINE_END);
                    // The file bytes are written raw with no encoding. The CRLF after them ends
                    // the part before the next delimiter.
                    bos.write(part.getContent());
                    write(bos, LINE_END);
                }
            }
            // The closing delimiter is "--" + boundary + "--", which tells the server no parts
            // follow.
            write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // Rewrapped as AuthFailureError because that is the only checked exception getBody may
            // throw.
            throw new AuthFailureError("Cannot build the multipart body", e);
        }
        return bos.toByteArray();
    }

    /**
     * Every header and text value is encoded as UTF-8 bytes.
     */
    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The raw response itself is the result. Its cache headers are parsed so Volley can attach
        // a cache entry.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /** One file part: its file name, bytes and MIME type (guessed from the name). */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
            // The MIME type is guessed from the file name's extension, for example "photo.jpg"
            // gives image/jpeg. An unknown extension or none gives application/octet-stream. The
            // content array is kept as passed.
            String guessed = URLConnection.guessContentTypeFromName(fileName);
            this.type = guessed != null ? guessed : "application/octet-stream";
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
