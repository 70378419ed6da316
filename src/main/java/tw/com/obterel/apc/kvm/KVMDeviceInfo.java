/*
 * Holds a KVM-attached device's adapter, port, action and power settings on top of the shared
 * device record, and turns a tree of such records into a flat delimited string and back. encodestr
 * writes ten fields, each followed by the separator, then the child count, then each child's
 * encoding in turn. decodestr reads the same fields in the same order, decodes each child
 * recursively from the remaining text, and returns whatever is left, so a parent can carry on from
 * where its child stopped. The static table maps device type codes to model names for getType.
 */
package tw.com.obterel.apc.kvm;

import java.util.Hashtable;
import java.util.Vector;

import tw.com.obterel.apc.common.APCDeviceInfo;

public class KVMDeviceInfo extends APCDeviceInfo {

    /**
     * Shared by all instances and filled once by the static block; the keys are type-code strings.
     */
    protected static Hashtable mTypeMap = new Hashtable();
    protected String mAdapterName;
    protected int mPort;
    protected String mAdapterType;
    protected String mActionType;
    protected String mActionKey;
    protected String mIP;

    protected boolean mPowerEnable;

    // device type code -> model name
    static {
        mTypeMap.put("520705", "AP5630");
        mTypeMap.put("520706", "AP5631");
        mTypeMap.put("520707", "AP5632");
        mTypeMap.put("520709", "AP5634");
        mTypeMap.put("520710", "AP5635");
        mTypeMap.put("520713", "AP5636");
        mTypeMap.put("520698", "AP5602");
        mTypeMap.put("520701", "AP5610");
        mTypeMap.put("520703", "AP5615");
        mTypeMap.put("520704", "AP5616");
    }

    /**
     * decodestr creates children through this constructor and then fills every encoded field by
     * parsing.
     */
    public KVMDeviceInfo() {
    }

    public KVMDeviceInfo(String deviceName, String adapterName, String apcDeviceName, int port, 
            int state, String deviceType, String adapterType, String actionType, 
            String actionKey, String ip, String mac, boolean powerEnable, Vector child){
        super(deviceName, apcDeviceName, deviceType, state, child);
        this.mAdapterName = adapterName;
        this.mPort = port;
        this.mAdapterType = adapterType;
        this.mActionType = actionType;
        this.mActionKey = actionKey;
        // mMac is inherited, so it is set here rather than passed to the superclass constructor.
        this.mMac = mac;
        this.mIP = ip;
        this.mPowerEnable = powerEnable;
    }

    /**
     * Returns null for any code not in the table.
     */
    public static String getType(String deviceType) {
        return (String) mTypeMap.get(deviceType);
    }

    public boolean getEnablePower() {
        return mPowerEnable;
    }
    
    public void setEnablePower(boolean enable) {
        mPowerEnable = enable;
    }
    
    public String getIP() {
        return mIP;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public String getAdapterName() {
        return mAdapterName;
    }
    
    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }
    
    public int getPort() {
        return mPort;
    }
    
    public void setPort(int port) {
        mPort = port;
    }
    
    public String getAdapterType() {
        return mAdapterType;
    }
    
    public void setAdapterType(String adapterType) {
        mAdapterType = adapterType;
    }
    
    public String getActionType() {
        return mActionType;
    }
    
    public void setActionType(String actionType) {
        mActionType = actionType;
    }
    
    public String getActionKey() {
        return mActionKey;
    }
    
    public void setActionKey(String actionKey) {
        mActionKey = actionKey;
    }

    /**
     * Field order here must match decodestr exactly. For a leaf with separator "|", the output is
     * "name|id|type|mac|1|adapter|3|atype|act|key|0|", with the separator after the count as well.
     */
    @Override
    public String encodestr(String splitstr) {
        String ret = "";

        ret = this.mDeviceName + splitstr;
        ret += this.mDeviceID + splitstr;
        ret += this.mDeviceType + splitstr;
        ret += this.mMac + splitstr;
        ret += this.mStatus + splitstr;
        ret += this.mAdapterName + splitstr;
        ret += this.mPort + splitstr;
        ret += this.mAdapterType + splitstr;
        ret += this.mActionType + splitstr;
        ret += this.mActionKey + splitstr;

        int childrensize = 0;
        // A null child list is written as a count of 0.
        if (mChild != null) {
            childrensize = mChild.size();
        }
        ret += Integer.toString(childrensize) + splitstr;
        for (int i = 0; i < childrensize; i++) {
            // Every child must be a KVMDeviceInfo, or the cast throws ClassCastException.
            KVMDeviceInfo devinfo = ((KVMDeviceInfo) mChild.get(i));
            String tmp = devinfo.encodestr(splitstr);
            ret += tmp;
        }
        return ret;
    }

    /**
     * Each field must be followed by the separator. Otherwise indexOf returns -1 and substring
     * throws. Fields must also not contain the separator.
     */
    @Override
    public String decodestr(String str, String splitstr) {
        String ret = "";
        int index = -1;

        index = str.indexOf(splitstr);
        this.mDeviceName = str.substring(0, index);

        // Skipping index + 1 steps over exactly one character, so the separator must be a single
        // character.
        ret = str.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mDeviceID = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mDeviceType = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mMac = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        // Status, port and child count go through parseInt and throw NumberFormatException if the
        // text is not an integer.
        this.mStatus = Integer.parseInt(ret.substring(0, index));

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mAdapterName = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mPort = Integer.parseInt(ret.substring(0, index));

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mAdapterType = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mActionType = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        this.mActionKey = ret.substring(0, index);

        ret = ret.substring(index + 1);
        index = ret.indexOf(splitstr);
        int childrensize = Integer.parseInt(ret.substring(0, index));


        ret = ret.substring(index + 1);
        // The child list is always replaced, so a count of 0 leaves an empty Vector rather than
        // null.
        mChild = new Vector<KVMDeviceInfo>();
        for (int i = 0; i < childrensize; i++) {
            KVMDeviceInfo tmpinfo = new KVMDeviceInfo();
            // Each child consumes its own fields and its descendants and hands back the rest for
            // the next sibling.
            ret = tmpinfo.decodestr(ret, splitstr);
            mChild.add(tmpinfo);
        }

        return ret;
    }
}
