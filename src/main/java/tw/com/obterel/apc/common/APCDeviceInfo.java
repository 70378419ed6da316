/*
 * Holds one device record (name, ID, type, MAC, status) with a vector of child records, and
 * converts the tree to and from a divider-separated string. encodestr writes six fields and then
 * each child, depth-first; decodestr reads fields in that same order and recurses once per child.
 */
package tw.com.obterel.apc.common;

import java.util.Vector;

public class APCDeviceInfo
{
	protected String mDeviceName;
	protected String mDeviceID;
	protected String mDeviceType;
	protected String mMac;
	protected int	 mStatus;
	protected Vector mChild;
	public APCDeviceInfo() {
		mDeviceName="";
		mDeviceID="";
		mDeviceType="";
		mMac="";
		mStatus=0;
		mChild=new Vector();
	}
	public APCDeviceInfo(String name,String deviceID,String deviceType,int status,Vector child) {
		mDeviceName=name;
		mDeviceID=deviceID;
		mDeviceType=deviceType;
		mStatus=status;
		// For a 16-character ID, the MAC is characters 2 through 13 (12 characters), dropping two
		// characters at each end.
		if(deviceID.length()==16)
			mMac=deviceID.substring(2,14);
		else
			mMac="";
		mChild=child;
	}
	public String getMac() {
		return mMac;
	}
	public void setMac(String mac) {
		this.mMac=mac;
	}
	public String getName() {
		return mDeviceName;
	}
	public void setName(String name) {
		this.mDeviceName=name;
	}
	public String getID() {
		return mDeviceID;
	}
	public void setID(String deviceID) {
		this.mDeviceID=deviceID;
	}
	public String getType() {
		return mDeviceType;
	}
	public void  setType(String deviceType) {
		this.mDeviceType=deviceType;
	}
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int status) {
		this.mStatus=status;
	}
	public Vector getChild() {
		return mChild;
	}
	public void setChild(Vector child) {
		this.mChild=child;
	}
	public String encodestr(String divider) {
		String ret="";
		ret+=mDeviceName+divider;
		ret+=mDeviceID+divider;
		ret+=mDeviceType+divider;
		ret+=mMac+divider;
		ret+=(mStatus+divider);
		int size=0;
		if(mChild!=null) size=mChild.size();
		String s=Integer.toString(size);
		// The child count comes before the children so that decodestr knows how many records to
		// read; a null vector encodes as 0.
		ret+=s+divider;
		for(int i=0;i<size;i++) {
			APCDeviceInfo di=(APCDeviceInfo)mChild.get(i);
			s=di.encodestr(divider);
			ret+=s;
		}
		return ret;
	}
	public String decodestr(String data,String divider) {
		String tmp;
	    int idx=data.indexOf(divider);
		tmp=data.substring(0,idx);
		mDeviceName=tmp;
		// Skipping idx+1 assumes a one-character divider, and no field may contain it. If a
		// divider is missing, indexOf returns -1 and substring throws.
		tmp=data.substring(idx+1);
		idx=tmp.indexOf(divider);
		data=tmp.substring(0,idx);
		mDeviceID=data;
		tmp=tmp.substring(idx+1);
		idx=tmp.indexOf(divider);
		data=tmp.substring(0,idx);
		mDeviceType=data;
		tmp=tmp.substring(idx+1);
		idx=tmp.indexOf(divider);
		data=tmp.substring(0,idx);
		mMac=data;
		tmp=tmp.substring(idx+1);
		idx=tmp.indexOf(divider);
		data=tmp.substring(0,idx);
		mStatus=Integer.parseInt(data);
		tmp=tmp.substring(idx+1);
		idx=tmp.indexOf(divider);
		data=tmp.substring(0,idx);
		int size=Integer.parseInt(data);
		tmp=tmp.substring(idx+1);
		// Replaces any existing children rather than appending to them.
		mChild=new Vector();
		for(int i=0;i<size;i++) {
			APCDeviceInfo di=new APCDeviceInfo();
			tmp=di.decodestr(tmp,divider);
			mChild.add(di);
		}
		// Returns the text left after this record and its descendants, so a parent can continue
		// from there. For example, with divider "|", "a|b|c|d|0|0|rest" sets name a, status 0, no
		// children, and returns "rest".
		return tmp;
	}

}
