<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Security gateway: login</title></head>
<body>
<h1>Login</h1>
<html:messages id="error"><p><bean:write name="error"/></p></html:messages>
<html:form action="/login">
    User: <html:text property="username"/><br/>
    Password: <html:password property="password" redisplay="false"/><br/>
    WSS URL: <html:text property="wssURL" size="60"/><br/>
    <html:submit value="Login"/>
</html:form>
<p><a href="admin.jsp">Facade administration</a></p>
</body>
</html>
