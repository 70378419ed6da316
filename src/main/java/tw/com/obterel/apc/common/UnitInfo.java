package tw.com.obterel.apc.common;

import java.io.Serializable;
import java.text.CollationKey;

/**
 * Universal base information about a unit (appliance or group).
 */
public abstract class UnitInfo
	implements Serializable
{
	/** Default constant used for the credential cache mode; always prompt */
	public static final int CACHE_MODE_PROMPT	= 0;
	/** Default constant used for the credential cache mode; always attempt to inherit parent group cache */
	public static final int CACHE_MODE_INHERIT	= 1;
	/** Default constant used for the credential cache mode; cache this unit's own credentials */
	public static final int CACHE_MODE_LOCAL	= 2;

	private boolean		m_isSelected	= false;
	private int			m_nID			= 0;
	private String		m_szName		= "";
	private String		m_szType		= "";
	/**
	 * Unlike the other text fields, the icon starts as null, so readers must allow for null as
	 * well as empty.
	 */
	private String		m_szIcon		= null;
	private String		m_szCustomField1= "";
	private String		m_szCustomField2= "";
	private String		m_szCustomField3= "";
	private String		m_szBrowserUrl	= "";
	private String		m_szAddress		= "";
	private String		m_szComment		= "";
	private String		m_szDescription	= "";
	private String		m_szContact		= "";
	private String		m_szContactPhone= "";
	/**
	 * Collation keys are transient, so they are null after deserialization even if they were set
	 * before.
	 */
	private transient CollationKey	m_ckName;
	private transient CollationKey	m_ckType;
	private transient CollationKey	m_ckCustomField1;
	private transient CollationKey	m_ckCustomField2;
	private transient CollationKey	m_ckCustomField3;
	/**
	 * Units start in inherit mode unless a subclass changes it.
	 */
	private int			m_nCredCacheMode= CACHE_MODE_INHERIT;

	/**
	 * Custom fields, description, contact and comment always start empty here; only the arguments
	 * passed in are taken from the caller.
	 */
	protected UnitInfo(
				int id, String szName, String szType, String szIcon, String szAddress, String szURL )
	{
		m_nID = id;
		m_szName = szName;
		m_szType = szType;
		m_szIcon = szIcon;
		m_szAddress = szAddress;
		m_szBrowserUrl = szURL;
		m_szCustomField1 = "";
		m_szCustomField2 = "";
		m_szCustomField3 = "";
		m_szDescription = "";
		m_szContact = "";
		m_szContactPhone = "";
		m_szComment = "";
	}

	/**
	 * Copy-constructor: copies all data from the given unit to this new one.
	 */
	public UnitInfo( UnitInfo otherUnit )
	{
		// Selection state and credential cache mode are not copied, so the copy is unselected and
		// in inherit mode.
		this.m_nID = otherUnit.m_nID;
		this.m_szName = otherUnit.m_szName;
		this.m_szType = otherUnit.m_szType;
		this.m_szIcon = otherUnit.m_szIcon;
		this.m_szCustomField1 = otherUnit.m_szCustomField1;
		this.m_szCustomField2 = otherUnit.m_szCustomField2;
		this.m_szCustomField3 = otherUnit.m_szCustomField3;
		this.m_szBrowserUrl = otherUnit.m_szBrowserUrl;
		this.m_szAddress = otherUnit.m_szAddress;
		this.m_szComment = otherUnit.m_szComment;
		this.m_szDescription = otherUnit.m_szDescription;
		this.m_szContact = otherUnit.m_szContact;
		this.m_szContactPhone = otherUnit.m_szContactPhone;
		// The collation keys are shared with the source unit rather than rebuilt from the copied
		// strings.
		this.m_ckName = otherUnit.m_ckName;
		this.m_ckType = otherUnit.m_ckType;
		this.m_ckCustomField1 = otherUnit.m_ckCustomField1;
		this.m_ckCustomField2 = otherUnit.m_ckCustomField2;
		this.m_ckCustomField3 = otherUnit.m_ckCustomField3;
	}

	/**
	 * Copy-constructor that also sets the icon for this unit if the copied unit has none.
	 */
	protected UnitInfo( UnitInfo otherUnit, String szIcon )
	{
		this( otherUnit );
		// The given icon is used only when the copied unit's icon is null or empty; a non-empty
		// icon is kept.
		if (this.m_szIcon == null || this.m_szIcon.length() == 0)
			this.m_szIcon = szIcon;
	}

	/**
	 * Returns true if this node represents an appliance; false if this is a group.
	 */
	abstract public boolean isAppliance();

	/**
	 * Five-arg constructor; the browser URL is left empty.
	 */
	protected UnitInfo(
		int		nUID,
		String	szName,
		String	szType,
		String	szIcon,
		String	szAddress )
	{
		// delegate:
		this( nUID, szName, szType, szIcon, szAddress, "" );
	}

	/**
	 * Returns the numeric "unit ID number" of this entry.
	 *
	 * @return		the unit ID # of this node.
	 */
	public int getID()
	{
		return m_nID;
	}

	/**
	 * Changes the ID number associated with this item.
	 * @param	newID		the new unit ID #.
	 * @throws	IllegalStateException if this unit already has an ID greater than zero.
	 */
	public void setID( int newID )
	{
		// The ID can only be assigned while it is zero or negative; once it is positive it is
		// fixed for the life of the object.
		if (m_nID > 0)
			throw new IllegalStateException( "Cannot change the ID# of an existing unit" );

		m_nID = newID;
	}


	/**
	 * Returns the full name of the unit or group.
	 *
	 * @return		the unit or group's descriptive name.
	 */
	public String getName()
	{
		return m_szName;
	}

	/**
	 * Changes the unit or group name.
	 * @param		szNewName		the descriptive display name for this group or unit.
	 */
	public void setName( String szNewName )
	{
		m_szName = szNewName;
	}

	/**
	 * Returns true if the node has been selected.
	 *
	 * @return		whether the item is selected.
	 */
	public boolean getSelected()
	{
		return m_isSelected;
	}

	/**
	 * Changes the selection state of the unit or group.
	 * @param		newCheck		new selection state
	 */
	public void setSelected( boolean newCheck )
	{
		m_isSelected = newCheck;
	}


	/**
	 * Returns the type-designation of this unit or group.
	 *
	 * @return  the unit type-key.
	 */
	public String getType()
	{
		return m_szType;
	}

	protected void doSetType( String szNewType )
	{
		m_szType = szNewType;
	}

	public String getAddress()
	{
		return m_szAddress;
	}
	public void setAddress( String szAddress )
	{
		m_szAddress = szAddress;
	}
	
	/** Returns the text of a pre-defined custom field. */
	public String getCustomField( int nFieldId )
	{
		switch (nFieldId)
		{
			case 1:		return m_szCustomField1;
			case 2:		return m_szCustomField2;
			case 3:		return m_szCustomField3;
			// Any field number other than 1, 2 or 3 returns an empty string instead of failing.
			default:	return "";
		}
	}
	public String getCustomField1()	{ return m_szCustomField1; }
	public String getCustomField2() { return m_szCustomField2; }
	public String getCustomField3() { return m_szCustomField3; }

	/** Sets the text of a particular pre-defined custom field. */
	public void setCustomField( int nFieldId, String szText )
	{
		// Field numbers other than 1, 2 or 3 are ignored without error.
		switch (nFieldId)
		{
			case 1:		m_szCustomField1 = szText;	break;
			case 2:		m_szCustomField2 = szText;	break;
			case 3:		m_szCustomField3 = szText;	break;
		}
	}
	public void setCustomField1( String szText ) { m_szCustomField1 = szText; }
	public void setCustomField2( String szText ) { m_szCustomField2 = szText; }
	public void setCustomField3( String szText ) { m_szCustomField3 = szText; }

	public String getDescription()
	{
		return m_szDescription;
	}
	public void setDescription( String szDescription )
	{
		m_szDescription = szDescription;
	}

	public String getContact()
	{
		return m_szContact;
	}
	public void setContact( String szContact )
	{
		m_szContact = szContact;
	}

	public String getContactPhone()
	{
		return m_szContactPhone;
	}
	public void setContactPhone( String szContactPhone )
	{
		m_szContactPhone = szContactPhone;
	}
	
	/**
	 * Returns the descriptive comment associated with this node.
	 *
	 * @return		the descriptive comment text.
	 */
	public String getComment()
	{
		return m_szComment;
	}

	/**
	 * Sets the comment string attached to this node.
	 * @param	szNewComment				the brief descriptive text associated with this node.
	 */
	public void setComment(
			String 	szNewComment)
	{
		m_szComment = szNewComment;
	}
}
