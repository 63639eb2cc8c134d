<html>
<head><title>Security gateway: facade not created</title></head>
<body>
<h1>Facade not created</h1>
<p>The WSS refused the facade's credentials with the chosen authentication method.</p>
<p><a href="admin.jsp">Back to the facades</a></p>
</body>
</html>
