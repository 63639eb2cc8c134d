<%
    String lFacadeURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
        + request.getContextPath() + "/facade/" + session.getAttribute("facadeServerName");
%>
<html>
<head><title>Security gateway: your facade</title></head>
<body>
<h1>Your facade</h1>
<p>Send your OGC service requests to <a href="<%= lFacadeURL %>"><%= lFacadeURL %></a></p>
</body>
</html>
