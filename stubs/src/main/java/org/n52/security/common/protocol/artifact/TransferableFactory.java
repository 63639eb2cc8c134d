/*
 * Stand-in (stubs/): small replacement of the security framework's
 * TransferableFactory, written from the gateway's calls.
 */
package org.n52.security.common.protocol.artifact;

import java.io.IOException;
import java.io.InputStream;

public class TransferableFactory {

    private static TransferableFactory sInstance = new TransferableFactory();

    public static TransferableFactory getInstance() {
        return sInstance;
    }

    public Transferable createTextualTransferable(String pMimeType, String pText, String pEncoding) {
        return new Transferable(pMimeType, pText, pEncoding);
    }

    /**
     * Reads the whole stream, so that the request can be sent again.
     */
    public Transferable createStreamTransferable(String pContentType, InputStream pIn, String pEncoding)
        throws IOException {
        return new Transferable(pContentType, pIn.readAllBytes(), pEncoding);
    }
}
