/*
 * Parses one Msvm_ComputerSystem object's text into fields by reading Key = value lines. The
 * constructor does all the parsing, and absent keys leave empty strings or an EnabledState of 0.
 */
package tw.com.obterel.hyper;

public class HyperVObj {
	
	private String m_Type = "";
	private String m_Desc = "";
	private String m_Name = "";
	private String m_HealthState = "";
	private long   m_EnableState = 0;
	private String m_uuid = "";
	
	
	public HyperVObj(String info)
	{
		 m_Type = getProperty("Caption", info);
		 m_Desc = getProperty("Description", info);
		 m_Name = getProperty("ElementName", info);		 
		 m_uuid = getProperty("Name", info);			 
		 // Long.parseLong throws NumberFormatException if the value found is not numeric.
		 String strStatus = getProperty("EnabledState", info);
		 if ((strStatus != null) && (strStatus != ""))
			 m_EnableState = Long.parseLong(strStatus);
		 m_HealthState = getProperty("HealthState", info);
		 
	}
	
	public String getM_Type() {
		return m_Type;
	}
	public String getM_Desc() {
		return m_Desc;
	}
	public String getM_Name() {
		return m_Name;
	}
	public String getM_HealthState() {
		return m_HealthState;
	}

	public long getM_EnableState() {
		return m_EnableState;
	}	
	
	public String getM_uuid() {
		return m_uuid;
	}

	/**
	 * Splits on newline-tab, strips quotes and semicolons, and accepts a line only when it starts
	 * with prop followed by " =", so Name never matches ElementName. ElementName = "vm1"; becomes
	 * vm1 after skipping prop.length()+2 characters and trimming. Returns empty when no line
	 * matches.
	 */
	private String getProperty(String prop, String info)
	{
		String lines[];
		
		String val = "";
		
		
		//  ElementName = "vm-example-01";
		
		lines = info.split("\n\t");
		
		for(int m = 0; m < lines.length; m++)
		{
			lines[m] = lines[m].replaceAll("\"", "");
			lines[m] = lines[m].replaceAll(";", "");
			if(lines[m].indexOf(prop + " =") == 0)
			{
				val = lines[m];
				val = val.substring(prop.length() + 2).trim();
				break;
			}
		}
		
		return val;
	}
	
	
}
