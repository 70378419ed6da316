package jcc.webutil;

import java.util.ArrayList;

/*
 * One <proc name="..."> of the control centre's procs.xml with its procstru entries.
 */
public class struct_procDetail
{
	private String procname;
	private ArrayList<procstru> procObj;

	public struct_procDetail(String procname, ArrayList<procstru> procObj)
	{
		this.procname = procname;
		this.procObj = procObj;
	}

	public String getProcname()
	{
		return procname;
	}

	public ArrayList<procstru> getProcObj()
	{
		return procObj;
	}

	public procstru getImplObj(String imp)
	{
		for (procstru p : procObj)
		{
			if (p.getM_imp().equals(imp))
				return p;
		}
		return null;
	}
}
