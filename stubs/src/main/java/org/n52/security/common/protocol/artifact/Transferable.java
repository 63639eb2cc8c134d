/*
 * Stand-in (stubs/): small replacement of the security framework's
 * Transferable: a payload with its content type and encoding.
 */
package org.n52.security.common.protocol.artifact;

import java.io.UnsupportedEncodingException;

public class Transferable {

    private String mContentType;

    private Object mPayload;

    private String mEncoding;

    Transferable(String pContentType, Object pPayload, String pEncoding) {
        mContentType = pContentType;
        mPayload = pPayload;
        mEncoding = pEncoding == null ? "UTF-8" : pEncoding;
    }

    /**
     * @return a String for a textual transferable, the bytes for a stream one
     */
    public Object getPayload() {
        return mPayload;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getPayloadBytes() throws UnsupportedEncodingException {
        if (mPayload instanceof byte[]) {
            return (byte[]) mPayload;
        }
        return mPayload.toString().getBytes(mEncoding);
    }
}
