<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Security gateway: authentication method</title></head>
<body>
<h1>Authentication method of facade <bean:write name="newFacade" property="facadeServerName"/></h1>
<form action="newFacadeExtended.do" method="post">
    <input type="hidden" name="facadeServerName" value="<bean:write name="newFacade" property="facadeServerName"/>"/>
    <input type="hidden" name="wssURL" value="<bean:write name="newFacade" property="wssURL"/>"/>
    <input type="hidden" name="user" value="<bean:write name="newFacade" property="user"/>"/>
    <input type="hidden" name="pass" value="<bean:write name="newFacade" property="pass"/>"/>
    <select name="chosenAuthNMethod">
    <logic:iterate id="method" name="authNMethodList" scope="session">
        <option><bean:write name="method" property="textualRepresentation"/></option>
    </logic:iterate>
    </select>
    <input type="submit" value="Create facade"/>
</form>
</body>
</html>
