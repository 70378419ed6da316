<html><head><title>Connections</title></head>
<body><table>
<tr><td><a href="javascript:launch('video.jnlp?&ripId=520710-0001A1&svrName=web-01&userId={userId}')">web-01</a></td></tr>
<tr><td><a href="javascript:launch('video.jnlp?&ripId=520707-0003C3&svrName=kvm-console&userId={userId}')">kvm-console</a></td></tr>
</table></body></html>
