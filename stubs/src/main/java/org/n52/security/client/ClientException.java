/*
 * Stand-in (stubs/): small replacement of the security framework's
 * ClientException, written from the gateway's calls.
 */
package org.n52.security.client;

import java.io.IOException;
import java.io.OutputStream;

import org.n52.security.common.protocol.artifact.ServiceException;

public class ClientException extends RuntimeException {

    public ClientException(String pMessage) {
        super(pMessage);
    }

    /**
     * Writes the message as an exception report.
     */
    public void write(OutputStream pOut) throws IOException {
        pOut.write(new ServiceException("ClientException", getMessage()).getAsTransferable().getPayloadBytes());
    }
}
