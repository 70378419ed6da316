/*
 * Holds one procedure entry's six string attributes, each fixed by the constructor and read
 * through a getter. struct_procDetail searches a list of these by getM_imp and uses the first
 * match.
 */
package jcc.webutil;

/*
 * One procedure entry of the control centre's procs.xml:
 * <procstru imp="..." S_Attrs="..." ref="..." endpt0="..." fail="..." arg="..."/>
 */
public class procstru
{
	/**
	 * struct_procDetail.getImplObj calls equals on this value, so an entry built with a null imp
	 * makes that search throw NullPointerException.
	 */
	private String m_imp;
	private String m_Attrs;
	private String m_ref;
	private String m_endpt0;
	private String m_fail;
	private String m_arg;

	public procstru(String imp, String S_Attrs, String ref, String endpt0, String fail, String arg)
	{
		m_imp = imp;
		m_Attrs = S_Attrs;
		m_ref = ref;
		m_endpt0 = endpt0;
		m_fail = fail;
		m_arg = arg;
	}

	public String getM_imp()
	{
		return m_imp;
	}

	public String getM_Attrs()
	{
		return m_Attrs;
	}

	public String getM_ref()
	{
		return m_ref;
	}

	public String getM_endpt0()
	{
		return m_endpt0;
	}

	public String getM_fail()
	{
		return m_fail;
	}

	public String getM_arg()
	{
		return m_arg;
	}
}
