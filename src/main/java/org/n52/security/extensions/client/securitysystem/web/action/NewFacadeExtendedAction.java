/*
 * Finishes creating a facade from the second form. It matches the chosen method text against a
 * freshly fetched method list and copies that method's URN and type, plus the WAS URL for WAS
 * methods, into the form, which is itself the facade configuration. It then authenticates with the
 * form's user and password. Only if that yields a session ID is the facade stored and the user
 * sent to "admin"; every other path forwards to "failure".
 */
package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.NewFacadeExtendedForm;

public class NewFacadeExtendedAction extends NewFacadeAction {

	/**
	 * Logging-facility.
	 */
	private static Logger sLogger = Logger.getLogger(NewFacadeExtendedAction.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

			NewFacadeExtendedForm newFacadeExtendedForm = (NewFacadeExtendedForm) form;
			
			// configure the new facade
			String chosenAuthMethodString = newFacadeExtendedForm.getChosenAuthNMethod();
			// The list is fetched again from the WSS rather than read from the session, so the
			// choice is checked against the service's current capabilities.
			List authNMethodList = generateAuthNMethodList(newFacadeExtendedForm.getWssURL());
			SupportedAuthenticationMethod chosenAuthMethod = findChosenAuthNMethod(authNMethodList, chosenAuthMethodString);
			// Null when the submitted text matches none of the offered methods.
			if (chosenAuthMethod == null) {
				return (mapping.findForward("failure"));
			}
			// The form extends FacadeConfiguration, so the setters below write into the same
			// object that is later stored.
			FacadeConfiguration facade = newFacadeExtendedForm;
			facade.setAuthNMethod(chosenAuthMethod.getMethodURN());
			facade.setAuthNType(chosenAuthMethod.getType());
			// Only WAS methods carry an authentication service URL; for other methods the WAS URL
			// keeps whatever value the form already holds.
			if (chosenAuthMethod instanceof WASAuthenticationMethod) {
				WASAuthenticationMethod wasAuthNMethod = (WASAuthenticationMethod)chosenAuthMethod;				
				facade.setWasURL(wasAuthNMethod.getAccAuthNService().getAuthenticationServiceURL());
			}
			// authenticate at the new SecuritySystem
			SecuritySystemClient secSysClient = new SecuritySystemClient(new URL(facade.getWssURL()));
			String sessionID = secSysClient.authenticate(chosenAuthMethod, new PasswordCredential(facade.getUser(), facade.getPass()), false);			
			if (sessionID != null) {
				// The facade is persisted only after the credentials worked against the WSS, so a
				// failed login never leaves a stored configuration.
				FacadeConfigurationManager.getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE)).store(facade);
				return (mapping.findForward("admin"));
			}
			return (mapping.findForward("failure"));
			
	}
	
	/**
	 * Linear search that returns the first method whose textual representation equals the given
	 * string; a null string matches nothing, giving null.
	 */
	private SupportedAuthenticationMethod findChosenAuthNMethod(List authNMethodList, String chosenAuthMethodString) {
		Iterator iter = authNMethodList.iterator();
		while (iter.hasNext()) {
			SupportedAuthenticationMethod sam = (SupportedAuthenticationMethod)iter.next();
			if (sam.getTextualRepresentation().equals(chosenAuthMethodString)) {
				return sam;
			}
		}
		return null;
	}

}
