/*
 * Renders a throwable's full printed stack trace, causes included, into a String through a
 * StringWriter.
 */
package org.n52.security.extensions.client.securitysystem.web.exceptionHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonExceptionHandler {

    public static String getStackTraceAsString(Throwable pThrowable) {
        StringWriter lWriter = new StringWriter();
        pThrowable.printStackTrace(new PrintWriter(lWriter));
        return lWriter.toString();
    }
}
