/*
 * Stand-in (stubs/): small replacement of the security framework's
 * Credential type.
 */
package org.n52.security.common.authentication;

public interface Credential {
}
