/*
 * Stand-in (stubs/): small replacement of the security framework's
 * ServiceException, written from the gateway's calls.
 */
package org.n52.security.common.protocol.artifact;

public class ServiceException extends Exception {

    private String mErrorCode;

    public ServiceException(String pErrorCode, String pMessage) {
        super(pMessage);
        mErrorCode = pErrorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return the exception as an XML exception report
     */
    public Transferable getAsTransferable() {
        String lMessage = String.valueOf(getMessage()).replace("&", "&amp;").replace("<", "&lt;");
        String lReport = "<?xml version=\"1.0\"?>\n<ServiceExceptionReport><ServiceException code=\""
            + mErrorCode + "\">" + lMessage + "</ServiceException></ServiceExceptionReport>";
        return TransferableFactory.getInstance().createTextualTransferable("application/vnd.ogc.se_xml", lReport, "UTF-8");
    }
}
