package jcc.auth;

/*
 * The control centre's device power states.
 */
public class dev_cons
{
	public static final int POWER_err = -1;
	public static final int POWER_OFF = 0;
	public static final int POWER_ON = 1;
	public static final int POWER_suspend = 2;
}
