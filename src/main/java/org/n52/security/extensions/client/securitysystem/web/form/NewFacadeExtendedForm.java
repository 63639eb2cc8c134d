package org.n52.security.extensions.client.securitysystem.web.form;

import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

/**
 * The new facade's fields with the authentication method chosen for it.
 */
public class NewFacadeExtendedForm extends FacadeConfiguration {

    private String mChosenAuthNMethod;

    public String getChosenAuthNMethod() {
        return mChosenAuthNMethod;
    }

    public void setChosenAuthNMethod(String pChosenAuthNMethod) {
        mChosenAuthNMethod = pChosenAuthNMethod;
    }
}
