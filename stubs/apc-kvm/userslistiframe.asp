<html><head><script type="text/javascript">
var users = new Array();
{users}</script></head><body></body></html>
