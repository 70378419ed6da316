package jcc.webutil;

import java.util.ResourceBundle;

/*
 * The control centre's labels: the bundle "ccau" on the classpath, with keys
 * "proc.<procname>.<imp>.<attr>" for the procedures it hands to the libraries.
 */
public class ccauI18n
{
	public static ResourceBundle getResourceBundle()
	{
		return ResourceBundle.getBundle("ccau");
	}
}
