<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager" %>
<% pageContext.setAttribute("facades", FacadeConfigurationManager.getInstance().getAllFacadeConfigurations().values()); %>
<html>
<head><title>Security gateway: facades</title></head>
<body>
<h1>Facades</h1>
<table border="1">
<tr><th>Facade</th><th>WSS URL</th><th>User</th><th>Authentication method</th><th>WAS URL</th></tr>
<logic:iterate id="facade" name="facades">
<tr>
    <td><a href="facade/<bean:write name="facade" property="facadeServerName"/>"><bean:write name="facade" property="facadeServerName"/></a></td>
    <td><bean:write name="facade" property="wssURL"/></td>
    <td><bean:write name="facade" property="user"/></td>
    <td><bean:write name="facade" property="authNMethod"/></td>
    <td><bean:write name="facade" property="wasURL" ignore="true"/></td>
</tr>
</logic:iterate>
</table>
<h2>New facade</h2>
<html:form action="/newFacade">
    Name: <html:text property="facadeServerName"/><br/>
    WSS URL: <html:text property="wssURL" size="60"/><br/>
    User: <html:text property="user"/><br/>
    Password: <html:password property="pass"/><br/>
    <html:submit value="Next: authentication method"/>
</html:form>
</body>
</html>
