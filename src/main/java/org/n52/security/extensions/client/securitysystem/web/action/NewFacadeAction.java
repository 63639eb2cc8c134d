/*
 * Reads the submitted form as a facade configuration, asks the security system at its WSS URL for
 * its capabilities, and keeps both the supported authentication methods and the configuration in
 * the HTTP session before forwarding to "newFacadeExtended". The method-list lookup is protected
 * so the follow-up action can reuse it.
 */
package org.n52.security.extensions.client.securitysystem.web.action;

import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SecurityServiceCapabilities;
import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.xml.sax.InputSource;

public class NewFacadeAction extends Action {

	/**
	 * Logging-facility.
	 */
	private static Logger sLogger = Logger.getLogger(NewFacadeAction.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

			sLogger.info("execute");

			// The form bean is cast straight to FacadeConfiguration, so the Struts mapping must
			// supply a form of that type or a ClassCastException is thrown.
			FacadeConfiguration facadeConfig = (FacadeConfiguration) form;
			
			// The list is what the next page offers for selection; getSession() creates a session
			// if none exists yet.
			request.getSession().setAttribute("authNMethodList", generateAuthNMethodList(facadeConfig.getWssURL()));
			request.getSession().setAttribute("newFacade", facadeConfig);
			
			return (mapping.findForward("newFacadeExtended"));
	}

	/**
	 * Requests version "1.1" capabilities of service "WSS", parses the returned capabilities XML
	 * and returns its supported authentication methods; any failure propagates out of execute as
	 * an Exception.
	 */
	protected List generateAuthNMethodList(String wssURL) throws Exception {
		
		// create an adapter for the SecuritySystem's service
		// TODO: generate link between the SecuritySystem's service-factory and the new SecuritySystem
		WSS1_1Adapter wssAdapter = new WSS1_1Adapter(wssURL, null);
		PolicyEnforcementServiceCapabilities capabilities = (PolicyEnforcementServiceCapabilities) wssAdapter.getCapabilities("1.1", "WSS");
		SecurityServiceCapabilities ssc = new SecurityServiceCapabilities(new InputSource(new StringReader(capabilities.getCapabilitiesXML())));

		return ssc.getSupportedAuthNMethods();
		
	}

}
