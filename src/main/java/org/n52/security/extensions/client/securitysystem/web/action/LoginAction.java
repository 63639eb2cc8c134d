package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.File;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.doomdark.uuid.UUIDGenerator;
import org.n52.security.client.ClientException;
import org.n52.security.client.enforcement.capabilities.AcceptedAuthenticationService;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.n52.security.extensions.client.securitysystem.web.SecurityGatewayServlet;
import org.n52.security.extensions.client.securitysystem.web.form.LoginForm;

public class LoginAction extends Action {

	/**
	 * Logging-facility.
	 */
	private static Logger sLogger = Logger.getLogger(LoginAction.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(
								ActionMapping mapping,
								ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response
	) throws Exception {

		LoginForm loginForm = (LoginForm) form;
		
		// determine being a CLEAR USER called to authenticate with his SecuritySystem
		// or the FRONTEND requesting an authentication.
		FacadeConfigurationManager facadeManager = FacadeConfigurationManager.getInstance(new File(SecurityGatewayServlet.FACADE_CONFIG_FILE));
		String username = loginForm.getUsername();
		String password = loginForm.getPassword();
		URL wssURL = new URL(loginForm.getWssURL());
		//TODO: build up the SecuritySystemClient earlier
		SecuritySystemClient secSysClient = new SecuritySystemClient(wssURL);
		String lWssSessionID = null;

		// get a reference to an already existing facade
		FacadeConfiguration facade = facadeManager.get(wssURL.toString(), username, password); 
		if (facade != null) {
			// lWssSessionID == null --> user cannot use the frontend and EXPLICITelly has to use the SecuritySystem itself.
			// lWssSessionID not null --> user has still been linked to a facade
			SupportedAuthenticationMethod authMethod;
			if (facade.getWasURL() != null) {
				authMethod = new WASAuthenticationMethod(new AcceptedAuthenticationService("wasDummyName", facade.getWasURL(), new String[]{"1.1"}));
			} else {
				authMethod = new SupportedAuthenticationMethod(facade.getAuthNMethod(), facade.getAuthNType());
			}
			Credential credential = new PasswordCredential(username, password);
			lWssSessionID = secSysClient.authenticate(authMethod, credential, false);
		} else {
			lWssSessionID = secSysClient.authenticate(username, password);
			if (lWssSessionID != null) {
				long lFacadeExpirationInstant = facadeManager.getTransientFacadeTimeout() + System.currentTimeMillis();
				facade = buildUpFacade(secSysClient, request,
						wssURL.toString(), username, password,
						lFacadeExpirationInstant);
				facadeManager.addTransient(facade);
			}
		}

		// TODO: useful?
		request.getSession(true).setAttribute("username", username);

		if (lWssSessionID != null) {
			request.getSession(true).setAttribute("facadeServerName", facade.getFacadeServerName());
			return (mapping.findForward("success"));
		} else {
			// something went wrong.. could not loggin, raise an error message.
			ActionMessages lErrors = new ActionMessages();
			lErrors.add("unknown user", new ActionMessage("failure.text.loginFailed", username));
			saveErrors(request, lErrors);
			return mapping.findForward("failure");
		}
	}
	
	
	/**
	 * Build's up a new facade for the user.
	 * 
	 * @param secSysClient
	 * @param pRequest
	 * @param wssURL
	 * @param user
	 * @param password
	 * @param pExpirationInstant
	 * @return
	 * @throws ServiceException
	 */
	private FacadeConfiguration buildUpFacade(SecuritySystemClient secSysClient,
			HttpServletRequest pRequest, String wssURL, String user,
			String password, long pExpirationInstant)
			throws ServiceException {
		//generate a unique facadeName
		String facadeName = UUIDGenerator.getInstance().generateRandomBasedUUID().toString();
		
		// retrieving the supported authentication methods of the SecuritySystem
		SupportedAuthenticationMethod[] authenticationMethods = secSysClient.getAuthenticationMethods();
		if (authenticationMethods.length > 0) {
			String authNMethod = authenticationMethods[0].getMethodURN();
			String authNType = authenticationMethods[0].getType();
			FacadeConfiguration facade = new FacadeConfiguration(facadeName, wssURL, user, password, authNMethod, authNType, pExpirationInstant);
			if (authenticationMethods[0] instanceof WASAuthenticationMethod) {
				facade.setWasURL(((WASAuthenticationMethod)authenticationMethods[0]).getAccAuthNService().getAuthenticationServiceURL());
			}
			return facade;
		} else {
			throw new ClientException("No AuthenticationMethod could be found.");
		}
	}
}
