/*
 * Drives an HP Onboard Administrator through its text command line. Replies with a fixed layout
 * become chassis and blade data, and the class also issues power and DVD-connect commands for
 * blade bays. Every query goes through execCommand, which sends one command over the inherited
 * managementInterface, strips the echoed command and raises session-limit and privilege errors.
 * Each caller then reads the reply line by line, skipping a set number of lines and cutting values
 * out at fixed column positions. connect must succeed before the other calls, since it opens the
 * interface and checks the device type and the user's Admin rights. getBladeBays combines several
 * commands per bay, calling getBayUuid and getBladePowerStatus for each installed blade.
 */
package tw.com.obterel.bladeserver.hp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import tw.com.obterel.bladeserver.BayEmptyException;
import tw.com.obterel.bladeserver.BayOutOfRangeException;
import tw.com.obterel.bladeserver.BladeBay;
import tw.com.obterel.bladeserver.InsufficientPrivilegeException;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ManagementModule;
import tw.com.obterel.bladeserver.PowerStatus;
import tw.com.obterel.bladeserver.SessionMaxReachedException;

/**
 * HP Onboard Administrator class
 * 
 */
public class OA extends ManagementModule {
	/**
	 * execCommand maps a reply to InsufficientPrivilegeException only when the whole remaining
	 * reply equals this text.
	 */
	private static final String INSUFFICIENT_PRIVILEGE_MESSAGE = "ERROR: Insufficient user privileges to perform operation.";
	/**
	 * execCommand maps a reply to SessionMaxReachedException only when the whole remaining reply
	 * equals this text.
	 */
	private static final String MAX_SESSION_MESSAGE = "Limit of total connections allowed has been exceeded. Please try again later.";
	/**
	 * Compared against the trimmed second reply line of SHOW SERVER TEMP to detect an empty bay
	 * before the header is parsed.
	 */
	private static final String TARGET_BAY_EMPTY_MESSAGE = "No Server Blade Installed";
	/**
	 * Matched against the fourth space-separated token of a reply line. A line whose words are,
	 * say, "Bay 5 is empty." therefore marks a bay as empty, and the second token "5" names it in
	 * the multi-bay methods.
	 */
	private static final String TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER = "empty.";
	/**
	 * Compared with a whole reply line; each bay-targeted command treats a match as an
	 * out-of-range bay number.
	 */
	private static final String TARGET_BAY_OUT_OF_RANGE_MESSAGE = "Invalid Arguments";

	/**
	 * The values expected after ": " on the SHOW SERVER STATUS line; any other value maps to
	 * PowerStatus.UNKNOWN.
	 */
	private static final String BLADE_POWER_ON = "On";
	private static final String BLADE_POWER_OFF = "Off";
        
	/**
	 * isOa accepts the device when this text appears anywhere in the SHOW OA INFO reply.
	 */
	private static final String OA_ID = "Onboard Administrator"; 
	/**
	 * The 26 letters appended, in collection order, to UUIDs shared by neighbouring Integrity bays
	 * in getBladeBays. The index wraps with modulo 26, so a 27th entry would get "A" again.
	 */
	private static final String[] UUID_TAIL = new String[]{"A", "B", "C", "D", "E", "F", "G", 
		"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", 
		"X", "Y", "Z"};
	
	/**
	 * Separator that getBayUuid places between the bay number and the UUID for Integrity BL870c i2
	 * blades. getBladeBays searches for it to split the two parts apart again.
	 */
	private static final String SPECIALMARK = "##$$&&**";
	
	/**
	 * Construct a new <code>OA</code> class with specified connection arguments
	 * 
	 * @param mi
	 *            the management interface
	 */
	public OA(ManagementInterface mi) {
		super(mi);
	}

	@Override
	public void connect() throws IOException, AuthenticationException, InsufficientPrivilegeException {
		// Opens the session first because both identity checks below run commands through it.
		managementInterface.open();
		// Each failed check closes the session before throwing, so neither a wrong device nor a
		// non-Admin user leaves the interface open.
		if (!isOa()) {
			disconnect();
			// UnknownServiceException extends IOException, which lets it leave through the
			// declared throws clause.
			throw new UnknownServiceException("Target device is not identified as an Onboard Administrator");
		}

		if (!isAdministrator()) {
			disconnect();
			throw new InsufficientPrivilegeException("ERROR: The user's type is not Admin");
		}
	}

	/**
	 * Reads SHOW USER and reports true only when the fourth line of the trimmed reply holds "User
	 * Rights:" followed somewhere later by "Admin". I/O and authentication failures propagate to
	 * connect. Privilege, session-limit and any other exceptions are swallowed and yield false,
	 * which connect then turns into InsufficientPrivilegeException.
	 */
	private boolean isAdministrator() throws IOException, AuthenticationException {
		StringReader sr = null;
		BufferedReader br = null;
		boolean isAdmin = false;

		String command = "SHOW USER";
		String result = null;
		String line = null;
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			
			// Skips the first three lines; readLine returns null past the end, so a short reply
			// leaves null for the check below rather than failing here.
			for (int i = 0; i < 3; i++) {
				br.readLine();
			}
			
			// Only the first line after the header is checked
			if (br.ready()) {
				line = br.readLine();
				if (line != null) {
					int userRightsIndex = line.indexOf("User Rights:");
					// Adding 12, the length of "User Rights:", confines the "Admin" search to the
					// text after the label. "User Rights: Admin" passes, and a line without the
					// label never does.
					if (userRightsIndex > -1 && line.substring(userRightsIndex + 12).indexOf("Admin") > -1) {
						isAdmin = true;
					}
				}
			}

		} catch (IOException e) {
			throw e;
		} catch (AuthenticationException e) {
			throw e;
		} catch (InsufficientPrivilegeException e) {
		} catch (SessionMaxReachedException e) {
		} catch (Exception e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}
		return isAdmin;
		
	}

	/**
	 * Returns true when the SHOW OA INFO reply contains OA_ID anywhere. Every checked failure from
	 * execCommand is swallowed and reads as false, so connect reports any such failure as a non-OA
	 * device.
	 */
	private boolean isOa() throws IOException, AuthenticationException {
		String result;
		boolean isOa = false;

		String command = "SHOW OA INFO";

		try {
			result = execCommand(command);
			int res = result.indexOf(OA_ID);
			if (res != -1)
				isOa = true;
		} catch (IOException e) {
		} catch (AuthenticationException e) {
		} catch (SessionMaxReachedException e) {
		} catch (InsufficientPrivilegeException e) {
		}

		return isOa;
	}

	/**
	 * Disconnect the OA.
	 */
	@Override
	public void disconnect() {
		// Closes the inherited interface; connect also calls this on both of its failure paths.
		managementInterface.close();
	}

	/**
	 * Query for the product type of the ProLiant Blade Chassis.
	 * The supported types are c7000 and c3000.
	 * 
	 * @return the product type
	 * 
	 * @throws IOException      
	 * @throws InsufficientPrivilegeException  
	 */
	@Override
	public int getProductType() throws IOException, InsufficientPrivilegeException{
		String command;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW OA INFO ALL";
		String result = null;
		// Stays -1 when no known product name is found or any exception occurs, since the catch
		// below swallows everything.
		int productType = -1;

		int indexInfo = 0;
		int indexStartPos = 15; // Product Name  :
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			// Discards the first reply line. The scan below then continues only while consecutive
			// lines carry "Product Name  :"; the first line lacking the label ends it.
			for (int i = 0; i < 1; i++) {
				br.readLine();
			}
			
			while (br.ready()) {
				line = br.readLine();

				if (line == null)
					break;
				else {
					indexInfo = line.indexOf("Product Name  :");
					if (indexInfo < 0)
						break;
				}
																
				// indexInfo + 15 lands just past the label's colon, so a line "Product Name  : Enc
				// c3000" yields "Enc c3000", which then maps to HP_C3000. A match on c7000 is
				// tried first.
				String productName = line.substring(indexInfo + indexStartPos).trim();
				if( productName.indexOf("c7000") > -1) {
					productType = HP_C7000;
					break;
				}
					
				if( productName.indexOf("c3000") > -1) {
					productType = HP_C3000;
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		return productType;
	}
	
	/**
	 * Returns the chassis name.
	 * 
	 * @return chassis name
	 * 
	 * @throws IOException
	 * @throws InsufficientPrivilegeException
	 */
	@Override
	public String getChassisName() throws IOException, InsufficientPrivilegeException {		
		String chassisName = null;
		String command;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW ENCLOSURE INFO";
		String result = null;
		// I/O and privilege failures are held here and rethrown only after the finally block has
		// closed the readers. Authentication and session-limit failures are swallowed, so the
		// method then returns null. The other query methods below follow the same pattern.
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		int indexStartPos = 17; // start of the enclosure name value

		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			// The first line is discarded; the name is everything from column 17 of the second
			// line, trimmed.
			line = br.readLine();
			line = br.readLine();
			chassisName = line.substring(indexStartPos).trim();
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}
		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return chassisName;
	}

	/**
	 * Returns the chassis uuid.
	 * 
	 * @return chassis uuid
	 * 
	 * @throws IOException
	 * @throws InsufficientPrivilegeException
	 */
	@Override
	public String getChassisUuid() throws IOException, InsufficientPrivilegeException {
		String chassisUuid = null;
		String command;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW ENCLOSURE INFO";
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		int indexStartPos = 7; // start of the uuid value

		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			// Reads line one, skips lines two to five and takes the sixth line from column 7
			// onward. The UUID must therefore sit on the sixth line of the trimmed SHOW ENCLOSURE
			// INFO reply.
			line = br.readLine();

			for (int i = 0; i < 4; i++) {
				br.readLine();
			}

			line = br.readLine();
			chassisUuid = line.substring(indexStartPos).trim();
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return chassisUuid;
	}

	/**
	 * Query for the temperature of the ProLiant Blade Chassis.
	 * 
	 * @return the temperature of the blade chassis
	 * 
	 * @throws IOException  
	 * @throws InsufficientPrivilegeException
	 */
	@Override
	public TableModel getTemperature() throws IOException, InsufficientPrivilegeException {
		DefaultTableModel tm = null;
		String command;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW ENCLOSURE TEMP";
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		// Column start positions and widths; two columns between the
		// description and the temperature are skipped
		int indexDesc = 0; // Description
		int widthDesc = 22;
		// The start positions work out to 0 for the description and 44 for the temperature (22 + 1
		// + 6 + 15). The degraded threshold starts at 54 and failure at 64, running to the end of
		// the line.
		int indexTemp = indexDesc + widthDesc + 1 + (5 + 1) + (14 + 1); // Temperature, e.g.: 15C 59F
		int widthTemp = 9;
		int indexDegraded = indexTemp + widthTemp + 1; // Degraded, e.g.: 50C 122F
		int widthDegraded = 9;
		int indexFailure = indexDegraded + widthDegraded + 1; // Failure, e.g.: 53C 127F
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			// The header line supplies the four column captions, cut at the same positions as the
			// data.
			line = br.readLine();
			String captionDesc = line.substring(indexDesc, indexDesc + widthDesc)
					.trim();
			String captionTemp = line
					.substring(indexTemp, indexTemp + widthTemp).trim();
			String captionDegraded = line.substring(indexDegraded, indexDegraded + widthDegraded).trim();
			String captionFailure = line.substring(indexFailure).trim();

			tm = new DefaultTableModel();
			tm.addColumn(captionDesc);
			tm.addColumn(captionTemp);
			tm.addColumn(captionDegraded);
			tm.addColumn(captionFailure);

			// The line between the header and the data is read and discarded.
			line = br.readLine();

			// Only the first sensor line is reported
			line = br.readLine();
			String desc = line.substring(indexDesc, indexDesc + widthDesc).trim();
			String temp = line.substring(indexTemp, indexTemp + widthTemp).trim();
			// Splitting on "C" keeps only the Celsius figure, so "15C 59F" becomes "15"; both
			// thresholds are reduced the same way.
			String tempArray[] = temp.split("C");
			String degraded = line.substring(indexDegraded, indexDegraded + widthDegraded).trim();
			String degradedArray[] = degraded.split("C");
			String failure = line.substring(indexFailure).trim();
			String failureArray[] = failure.split("C");
			
			String[] values = new String[]{desc, tempArray[0], degradedArray[0], failureArray[0]};

			// The returned model holds exactly one row, the first sensor line after the header.
			tm.addRow(values);
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return tm;
	}

	/**
	 * Query for the voltage value of the ProLiant Blade Chassis.
	 * 
	 * @return the voltage of the blade chassis
	 * 
	 * @throws IOException  
	 * @throws InsufficientPrivilegeException  
	 */
	@Override
	public TableModel getVoltage() throws IOException, InsufficientPrivilegeException{
		DefaultTableModel tm = null;
		String command;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW POWER";
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		// Column start positions and widths
		int indexItem = 0; // Item
		int widthItem = 28;
		// Offsets come to 0 for item (28 wide), 29 for value (4 wide) and 34 for units (5 wide).
		// Type starts at 40 and runs to the line end.
		int indexValue = indexItem + widthItem + 1; // Value: 54.0
		int widthValue = 4;
		int indexUnits = indexValue + widthValue + 1; // Units: V
		int widthUnits = 5;
		int indexType = indexUnits + widthUnits + 1; // Type: Input
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			// Four lines of preamble are skipped; the captions are fixed strings rather than being
			// read from the reply.
			for (int i = 0; i < 4; i++) {
				br.readLine();
			}

			String captionItem = "Item";
			String captionValue = "Value";
			String captionUnits = "Units";
			String captionType = "Type";
		
			tm = new DefaultTableModel();
			tm.addColumn(captionItem);
			tm.addColumn(captionValue);
			tm.addColumn(captionUnits);
			tm.addColumn(captionType);
			
			while (true) {
				line = br.readLine();
				// Rows stop at the end of the reply or at the first line shorter than five
				// characters, such as a blank separator.
				if (line == null || line.length() < 5)
					break;

				String item = line.substring(indexItem, indexItem + widthItem).trim();
				// Only the text before the first colon names the item, so "Input:" becomes
				// "Input".
				String itemArray[] = item.split(":");
				String value = line.substring(indexValue, indexValue + widthValue).trim();
				String units = line.substring(indexUnits, indexUnits + widthUnits).trim();
				String type = line.substring(indexType).trim();
	
				String[] values = new String[]{itemArray[0], value, units, type};
	
				tm.addRow(values);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return tm;
	}

	/**
	 * Query for the list of blade ID in BladeBay.
	 * 
	 * @return the lists of blade ID in BladeBay
	 * 
	 * @throws IOException  
	 * @throws InsufficientPrivilegeException   
	 */
	@Override
	public List<BladeBay> getBladeBays() throws IOException, InsufficientPrivilegeException{
		String command;
		List<BladeBay> blade = new ArrayList<BladeBay>();
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW SERVER NAMES";
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		// Collects, as bay + marker + UUID strings, the Integrity bays whose UUID matches the bay
		// numbered just before them; each string is added once.
		Vector<String> vecUuidOfTR = new Vector<String>();
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			line = br.readLine();
			line = br.readLine();
			// The second reply line must be the dashed separator because the column layout is
			// learned from it; anything else makes the call fail with an IOException.
			if(!line.startsWith("-")) {
				throw new IOException("command execute failed");
			}
			
			// Derive the column boundaries from the dashed separator line
			int bayStart = 0;
			String[] indexArray = new String[7];
			int indexStart = 0;
			int indexEnd = 0;
			int numKey = 0;
			int old = -1; 
			String lastUUID = "";
			// Each dash run becomes one "start;end" pair. start is one past the last non-dash
			// before the run, and end is the run's last dash; the final character always closes
			// the last column. For "---- ------" this gives "0;3" and "5;10". The array holds
			// seven columns, and entries 0, 1, 2 and 5 are read below.
			for(int i = 0;i<line.length();i++){
				if(i<line.length()-1){
					if(line.substring(i, i+1).equals("-")&& line.substring(i+1, i+2).equals("-")){
						continue;
					}
					if(line.substring(i, i+1).equals("-")&& !line.substring(i+1, i+2).equals("-")){
						indexStart = old+1;
						indexEnd = i; 
						indexArray[numKey] = indexStart + ";" + indexEnd;
						numKey++;
						continue;
					} 
					// Combined with the two checks above, this fires only for a non-dash followed
					// by a dash, recording the gap just before a run.
					if((line.substring(i, i+1).equals("-")|| line.substring(i+1, i+2).equals("-"))&&
							!line.substring(i, i+1).equals("-")&& line.substring(i+1, i+2).equals("-")) {
						old = i;
						continue;
					}
				}else {
					indexStart = old+1;
					indexEnd = i; 
					indexArray[numKey] = indexStart + ";" + indexEnd;
					numKey++;
				}
			}
			
			int bladeID;
			// from here on, the previous bay number
			old = -1;
			
			String tmp;
			// Rows are read until the reply ends or until a line whose first non-blank character
			// is not a digit, which ends the bay table.
			while (true) {
				if (!br.ready())
					break;

				line = br.readLine();
				if (line == null)
					break;
				else {
					tmp = line.trim().substring(0, 1);
					try {
						Integer.parseInt(tmp);			
					} catch (Exception exception) {
						break;
					}					
				}
				
				BladeBay bladeBay = null;
				String name = null;

		               
				// Name value that marks an empty bay.
				tmp = "[Absent]";
				int firstpos = Integer.parseInt(indexArray[bayStart].split(";")[0]);
				int lastpos = Integer.parseInt(indexArray[bayStart].split(";")[1]);
				String bayValue = line.substring(firstpos, lastpos+1).trim();
				
				// A row whose bay column does not parse as a number is skipped without ending the
				// loop.
				try {
					bladeID = Integer.parseInt(bayValue);
				} catch (Exception e) {
					continue;
				} 

				
				// A row repeating the previous bay number is skipped, so a bay spread over several
				// rows is recorded once, from its first row.
				if (bladeID == old){
					continue;
				}else {
					old = bladeID;
				}
				

				boolean isInstalled = false;

				// a bay without sufficient privileges is treated as not installed
				if (line.indexOf("[Insufficient privileges]") < 0)
				{
					// A line too short to reach the sixth column's start, or whose trimmed length
					// ends before the third column, counts as empty. Otherwise the second column
					// holds the name, and any name other than [Absent] means the bay is installed.
					if (line.length() < Integer.parseInt(indexArray[5].split(";")[0])
						|| line.trim().length() < Integer.parseInt(indexArray[2].split(";")[0])) {
						isInstalled = false;
					} else {
						firstpos = Integer.parseInt(indexArray[1].split(";")[0]);
						lastpos = Integer.parseInt(indexArray[1].split(";")[1]);
						name = line.substring(firstpos, lastpos+1).trim();
						isInstalled = !name.equals(tmp);
					}
				}
				
				bladeBay = null;
				if (isInstalled) {
					// Each installed bay costs two more commands, SHOW SERVER INFO here and SHOW
					// SERVER STATUS below.
					String uuidStr = getBayUuid(bladeID);
					int indexTR = uuidStr.indexOf(SPECIALMARK);
					if (indexTR > -1) {
						String original = uuidStr;
						uuidStr = uuidStr.substring(indexTR + SPECIALMARK.length());
						// For a marked UUID, r_r rebuilds the string the previous bay would have
						// produced with this same UUID. Example: bay 4 returns "4" + marker + "X",
						// so r_r is "3" + marker + "X". If bay 3 was the last marked bay with UUID
						// X, both strings go into vecUuidOfTR.
						int r = Integer.parseInt(original.substring(0, indexTR)) - 1;
						String r_r = r + original.substring(indexTR);
						if (lastUUID.equals(r_r)) {
							if (!vecUuidOfTR.contains(lastUUID)) {
								vecUuidOfTR.add(lastUUID);
							}
							if (!vecUuidOfTR.contains(original)) {
								vecUuidOfTR.add(original);
							}
						}
						// Updated on each marked bay; unmarked bays leave it alone, but the test
						// above still needs the bay numbers to differ by exactly one.
						lastUUID = original;
					}				
					bladeBay = new BladeBay(bladeID, isInstalled, name, uuidStr);

					// A failed power query is swallowed, and this method then sets no status on
					// the bay.
					try {
						PowerStatus status = getBladePowerStatus(bladeBay);
						bladeBay.setstatus(status);
					} catch (Exception e) { 
					}
				} else {
					// Empty bays, and bays whose row lacks the privilege to be read, get empty
					// name and UUID strings.
					bladeBay = new BladeBay(bladeID, isInstalled, "", "");
				}

				blade.add(bladeBay);
			}

		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		
		try {
			// When two or more bays share a UUID, each gets that UUID plus a letter in collection
			// order, so bays 3 and 4 sharing X become XA and XB. blade.get(bay - 1) relies on the
			// list position being the bay number minus one. Any exception here is swallowed and
			// leaves the remaining UUIDs unsuffixed.
			if(vecUuidOfTR.size() > 1) {
				for (int i = 0; i < vecUuidOfTR.size(); i++) {
					String original = vecUuidOfTR.get(i);
					int indexTR = original.indexOf(SPECIALMARK);
					int bay = Integer.parseInt(original.substring(0, indexTR));
					String ending = UUID_TAIL[i % UUID_TAIL.length];
					String uuid = original.substring(indexTR + SPECIALMARK.length()) + ending;
					blade.get(bay - 1).setBladeUuid(uuid);
				}
			}
		} catch (Exception exception) {
		}
		// The list passes through the superclass's renewUUID, and its result is what the caller
		// receives.
		blade = renewUUID(blade);
		
		return blade;
	}

	/**
	 * Query for the temperature of the ProLiant Blade.
	 * 
	 * @param bladeBay
	 *            the blade
	 * 
	 * @return the temperature of the blade
	 * 
	 * @throws IOException  
	 * @throws BayEmptyException     
	 * @throws BayOutOfRangeException  
	 * @throws InsufficientPrivilegeException     
	 */
	@Override
	public TableModel getBladeTemperature(BladeBay bladeBay) throws IOException,
			BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String command;
		DefaultTableModel tm = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		// The bay index is appended to the command, e.g. "SHOW SERVER TEMP 3".
		command = String.format("%s %d", "SHOW SERVER TEMP", bladeBay.getBayIndex());
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		// Column start positions and widths; one column between the
		// item and the value is skipped
		int indexItem = 0; // Item 
		int widthItem = 34;
		// Item takes columns 0 to 33 and the value starts at 45 (34 + 1 + 10). The threshold
		// starts at 55 and failure at 64, running to the line end.
		int indexValue = indexItem + widthItem + 1 + ( 9 + 1 ); // Value: 22C, N/A
		int widthValue = 9;
		int indexThreshold = indexValue + widthValue + 1; // e.g.: 50C 122F
		int widthThreshold = 8;
		int indexFailure = indexThreshold + widthThreshold + 1;
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();
			// A first reply line equal to "Invalid Arguments" signals a bad bay number; the
			// exception's message is the constant's name, not its text.
			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				String msg = "TARGET_BAY_OUT_OF_RANGE_MESSAGE";
				throw new BayOutOfRangeException(msg);
			}
			line = br.readLine();
			// The second line is either the empty-bay message or the column header used for the
			// captions.
			if (line.trim().equals(TARGET_BAY_EMPTY_MESSAGE) ) {
				String msg = "TARGET_BAY_EMPTY_MESSAGE";
				throw new BayEmptyException(msg);
			}

			String captionItem = line.substring(indexItem, indexItem + widthItem).trim();
			String captionValue = line.substring(indexValue, indexValue + widthValue).trim();
			String captionThreshold = line.substring(indexThreshold, indexThreshold + widthThreshold).trim();
			String captionFailure = line.substring(indexFailure).trim();
			
			tm = new DefaultTableModel();
			tm.addColumn(captionItem);
			tm.addColumn(captionValue);
			tm.addColumn(captionThreshold);
			tm.addColumn(captionFailure);

			// Discards the line that follows the header, before the data rows start.
			line = br.readLine();
			while (true) {
				line = br.readLine();

				if (line == null || line.length() < 5) // the table may end the reply
					break;
				String item = line.substring(indexItem, indexItem + widthItem).trim();
				
				// The value is cut to the line end so that an "N/A" reading can be recognised on
				// its own. Such sensors get a row with empty threshold and failure cells.
				String value = line.substring(indexValue).trim();
				if( value.equals("N/A") ) {
					String[] values = new String[]{item, value, "", ""};					
					tm.addRow(values);
					continue;
				}
				
				// Only the Celsius figure before "C" is kept for the value and both thresholds, so
				// "22C" gives "22".
				String valueArray[] = value.split("C");							
				String threshold = line.substring(indexThreshold, indexThreshold + widthThreshold).trim();
				String thresholdArray[] = threshold.split("C");
				String failure = line.substring(indexFailure).trim();
				String failureArray[] = failure.split("C");
						
				String[] values = new String[]{item, valueArray[0], thresholdArray[0], failureArray[0]};
				tm.addRow(values);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return tm;

	}

	/**
	 * Not supported by the OA; always throws UnsupportedOperationException.
	 * 
	 * @param bladeBay the blade
	 * 
	 * @return never returns
	 * 
	 * @throws IOException  
	 * @throws BayEmptyException 
	 * @throws BayOutOfRangeException     
	 * @throws InsufficientPrivilegeException               
	 */
	@Override
	public TableModel getBladeVoltage(BladeBay bladeBay) throws IOException,
			BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		throw new UnsupportedOperationException(
				"OA not support getBladeVoltage(BladeBay bladeBay).");
	}

	/**
	 * Query the bay list of the blades that are servers for Virtual Media
	 * 
	 * @return the MT server info.
	 * 
	 * @throws IOException
	 * @throws InsufficientPrivilegeException
	 */
	@Override
	public List<BladeBay> getMTOwners() throws IOException, InsufficientPrivilegeException{
		String command;
		List<BladeBay> servers = new ArrayList<BladeBay>();
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;

		command = "SHOW SERVER DVD ALL";
		String result = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		
		int widthBay = 3; // Bay
		int indexConnect = widthBay + 1; // Connected       

		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);

			// Six lines of preamble come before the per-bay rows.
			for (int i = 0; i < 6; i++) {
				br.readLine();
			}
						
			String positive = "Yes";
			String tmp = null;
			int bladeId = 0;
			while (true) {
				if (!br.ready())
					break;

				line = br.readLine();

				if (line == null)
					break;								
				
				BladeBay bladeBay = null;
				boolean connected;
				
				// Columns 0 to 2 hold the bay number. The first word from column 4 onward says
				// whether the DVD is connected, and only "Yes" counts.
				bladeId = Integer.parseInt(line.substring(0, widthBay).trim());

				tmp = line.substring(indexConnect).trim();
				tmp = tmp.split(" ")[0];

				connected = tmp.equals(positive);
				if( connected ) {
					// Each connected bay is looked up with its own SHOW SERVER INFO command
					// through getBladeInfo.
					bladeBay = getBladeInfo( bladeId );
					servers.add(bladeBay);
				}						
				
				// Bay 16 is the last row read, even if more text follows it.
				if(bladeId == 16)
					break;
			}

		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return servers;
	}

	/**
	 * Set the servers for Virtual Media
	 * 
	 * @param bladeBay
	 *            the blade that will be MT server.
	 * 
	 * @throws IOException  
	 * @throws BayEmptyException  
	 * @throws BayOutOfRangeException   
	 * @throws InsufficientPrivilegeException  
	 */
	@Override
	public void setMTOwner(BladeBay bladeBay) throws IOException,
			BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		// Sends e.g. "SET SERVER DVD CONNECT 5" and inspects only the first reply line.
		String command = String.format("%s %d", "SET SERVER DVD CONNECT", bladeBay.getBayIndex());

		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
				
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			String [] lineSplit = line.split(" ");
			// A fourth token of "empty." raises BayEmptyException carrying the device's own line.
			// The out-of-range check runs only when that test fails.
			if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
				throw new BayEmptyException(line);
			}
			else if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				String msg = "TARGET_BAY_OUT_OF_RANGE_MESSAGE";
				throw new BayOutOfRangeException(msg);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		}
		
		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;
	}

	/**
	 * Set multiple blades as MT servers.
	 * 
	 * @param list
	 *            the blades that will be MT servers.
	 * 
	 * @throws IOException 
	 * @throws BayEmptyException      
	 * @throws BayOutOfRangeException    
	 * @throws InsufficientPrivilegeException    
	 */
	@Override
	public void setMTOwners(List<BladeBay> list) throws IOException,
			BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
				
		String command = "SET SERVER DVD CONNECT";
		String bays = "";
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		int emptyNumber = 0;
		String emptyBays = "";					
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
				
		int idx = 0;
		// Builds a comma-separated bay list with no spaces, so bays 1, 3 and 5 give "1,3,5". An
		// empty list leaves the command ending in a space with no bays.
		for(BladeBay bay : list) {
			
			if(idx == 0) {
				bays = String.format("%d", bay.getBayIndex());
			}else {
				bays = String.format("%s,%d", bays, bay.getBayIndex());
			}			
			++idx;
		}

		command = String.format("%s %s", command, bays);
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = null;
									
			boolean bEmpty = false;
			emptyBays = "";
			emptyNumber = 0;			
			// Every reply line is checked, because the device can answer per bay. Empty bays are
			// gathered by their second token, while an out-of-range line aborts at once.
			while (true) {
				if (!br.ready())
					break;

				line = br.readLine();
				if (line == null)
					break;
				else{
					// check if set as empty server				
					String [] lineSplit = line.split(" ");
					if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
						bEmpty = true;
						if( emptyNumber == 0 )
							emptyBays = String.format("%s", lineSplit[1]);
						else
							emptyBays = emptyBays + "," + String.format("%s", lineSplit[1]);
						emptyNumber++;									
					}
										
					if(line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
						throw new BayOutOfRangeException(
								"TARGET_BAY_OUT_OF_RANGE_MESSAGE");
					}
				}				
			}
			
			// Empty bays are reported together after the whole reply is read: one bay gives "5 is
			// empty." and several give "5,7 are empty. ".
			if( bEmpty ) {
				line = "";
				if( emptyNumber == 1 )
					line = String.format("%s is empty.", emptyBays);
				else
					line = String.format("%s are empty. ", emptyBays);
				
				throw new BayEmptyException(line);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		}
	
		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;		
	}

	/**
	 * Remove a blade as MT server.
	 * 
	 * @param bladeBay
	 *            the blade that will no longer be MT server.
	 * 
	 * @throws IOException  
	 * @throws BayEmptyException     
	 * @throws BayOutOfRangeException    
	 * @throws InsufficientPrivilegeException      
	 */
	public void removeMTOwner(BladeBay bladeBay) throws IOException,
			BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		// Only the first reply line is checked, and only for the out-of-range message.
		String command = String.format("%s %d", "SET SERVER DVD DISCONNECT", bladeBay.getBayIndex());
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			String [] lineSplit = line.split(" ");
			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				String msg = "TARGET_BAY_OUT_OF_RANGE_MESSAGE";
				throw new BayOutOfRangeException(msg);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		}
		
		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;				
	}

	/**
	 * Remove selected blades as MT servers.
	 * 
	 * @param list
	 *            the blades that will no longer be MT servers.
	 * 
	 * @throws IOException  
	 * @throws BayEmptyException      
	 * @throws BayOutOfRangeException  
	 * @throws InsufficientPrivilegeException    
	 */
	public void removeMTOwners(List<BladeBay> list) throws IOException, BayEmptyException,
			BayOutOfRangeException, InsufficientPrivilegeException {
				
		String command = "SET SERVER DVD DISCONNECT";
		String bays = "";
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;		
		int emptyNumber = 0;
		String emptyBays = "";
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		
		// Uses the same bay-list format as setMTOwners, e.g. "SET SERVER DVD DISCONNECT 1,3,5".
		int idx = 0;
		for(BladeBay bay : list) {
			
			if(idx == 0) {
				bays = String.format("%d", bay.getBayIndex());
			}else {
				bays = String.format("%s,%d", bays, bay.getBayIndex());
			}			
			++idx;
		}
		
		command = String.format("%s %s", command, bays);
		
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = null;
			
			boolean bEmpty = false;
			emptyBays = "";
			emptyNumber = 0;
			
			// Same per-line scan as setMTOwners: empty bays are gathered and reported together,
			// and an out-of-range line aborts immediately.
			while (true) {
				if (!br.ready())
					break;

				line = br.readLine();
				if (line == null)
					break;
				else{
					// check if set as empty server				
					String [] lineSplit = line.split(" ");
					if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
						bEmpty = true;
						if( emptyNumber == 0 )
							emptyBays = String.format("%s", lineSplit[1]);
						else
							emptyBays = emptyBays + "," + String.format("%s", lineSplit[1]);
						emptyNumber++;									
					}
					
					if(line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
						throw new BayOutOfRangeException(
								"TARGET_BAY_OUT_OF_RANGE_MESSAGE");
					}
				}				
			}			
			
			if( bEmpty ) {
				line = "";
				if( emptyNumber == 1 )
					line = String.format("%s is empty.", emptyBays);
				else
					line = String.format("%s are empty. ", emptyBays);
				
				throw new BayEmptyException(line);
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		}		
		
		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;				
	}

	/**
	 * Runs SHOW SERVER STATUS for one bay and maps the value after ": " on the reply's second line
	 * to ON, OFF or UNKNOWN.
	 */
	private PowerStatus getBladePowerStatus(BladeBay bladeBay)
			throws IOException, BayEmptyException, BayOutOfRangeException,
			InsufficientPrivilegeException {
		PowerStatus status = null;
		String command = String.format("%s %d", "SHOW SERVER STATUS", bladeBay.getBayIndex());
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		try {
			result = execCommand(command);

			// Privilege is checked by substring on the raw reply, before any parsing, because
			// execCommand only recognises its own exact message.
			if (result.indexOf("Insufficient privileges") > -1) {
				throw new InsufficientPrivilegeException("Insufficient privileges for operation.");
			} else {
				sr = new StringReader(result.trim());
				br = new BufferedReader(sr);

				line = br.readLine();
				line = br.readLine();
				if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
					String msg = "TARGET_BAY_OUT_OF_RANGE_MESSAGE";
					throw new BayOutOfRangeException(msg);
				}

				// Splitting on ": " takes the second piece, so a line reading "Power: On" gives
				// "On" and PowerStatus.ON.
				String[] splitedLine = line.split(": ");
				line = splitedLine[1];
				if (BLADE_POWER_ON.equals(line)) {
					status = PowerStatus.ON;
				} else if (BLADE_POWER_OFF.equals(line)) {
					status = PowerStatus.OFF;
				} else {
					status = PowerStatus.UNKNOWN;
				}
			}
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		return status;
	}

	/**
	 * Power on a blade.
	 * 
	 * @param bladeId
	 *            the bay number of the blade that will be powered on
	 * 
	 * @return 0 on success, -1 on failure
	 */
	@Override
	public int powerOn(int bladeId){
		// Returns 0 unless a failure is seen. Each failure, whether reported in the reply or
		// thrown, becomes -1, so callers cannot tell the reasons apart.
		String command = String.format("%s %d", "POWERON SERVER", bladeId);
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			// Out-of-range and empty-bay replies return -1 from inside the try, and the finally
			// block still closes the readers.
			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				return -1;
			}

			String [] lineSplit = line.split(" ");
			if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
				return -1;
			}			
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
			return -1;
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
			return -1;
		} finally {
			if (br != null) {
				// A close failure is ignored so that it cannot replace the value being returned.
				try{
					br.close();
				}catch(Exception e){
					
				}
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			return -1;
		
		if (insufficientPrivilegeException != null)
			return -1;
		
		return 0;
	}

	/**
	 * Power off a blade.
	 * 
	 * @param bladeId
	 *            the bay number of the blade that will be powered off
	 * 
	 * @return 0 on success, -1 on failure
	 */
	@Override
	public int powerOff(int bladeId){
		// FORCE is appended, e.g. "POWEROFF SERVER 2 FORCE"; the reply handling matches powerOn.
		String command = String.format("%s %d FORCE", "POWEROFF SERVER", bladeId);
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				return -1;
			}

			String [] lineSplit = line.split(" ");
			if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
				return -1;
			}			
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
			return -1;
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
			return -1;
		} finally {
			if (br != null) {
				try{
					br.close();
				}catch(Exception e){
					
				}
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}
		
		if (ioException != null)
			return -1;
		
		if (insufficientPrivilegeException != null)
			return -1;

		return 0;
	}

	/**
	 * Soft off a blade.
	 * 
	 * @param bladeId
	 *            the bay number of the blade that will be powered off
	 * 
	 * @return 0 on success, -1 on failure
	 */
	@Override
	public int powerSoftoff(int bladeId) {
		// Sends the same command as powerOff but without FORCE; the reply handling is identical.
		String command = String.format("%s %d", "POWEROFF SERVER", bladeId);
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		try {
			result = execCommand(command);
			
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				return -1;
			}

			String [] lineSplit = line.split(" ");
			if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
				return -1;
			}			
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
			return -1;
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
			return -1;
		} finally {
			if (br != null) {
				try{
					br.close();
				}catch(Exception e){
					
				}
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			return -1;
		
		if (insufficientPrivilegeException != null)
			return -1;

		return 0;
		
	}

	/**
	 * Restart a blade.
	 * 
	 * @param bladeId
	 *            the bay number of the blade that will be restarted
	 * 
	 * @return 0 on success, -1 on failure
	 */
	@Override
	public int powerRestart(int bladeId){
		// Sends "REBOOT SERVER n" and reports -1 or 0 exactly as powerOn does.
		String command = String.format("%s %d", "REBOOT SERVER", bladeId);
		String result = null;
		StringReader sr = null;
		BufferedReader br = null;
		String line = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		
		try {
			result = execCommand(command);

			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			if (line.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
				return -1;
			}

			String [] lineSplit = line.split(" ");
			if( lineSplit.length >= 4 && lineSplit[3].equals(TARGET_BAY_EMPTY_MESSAGE_FOR_OTHER) ) {
				return -1;
			}			
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
			return -1;
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
			return -1;
		} finally {
			if (br != null) {
				try{
					br.close();
				}catch(Exception e){
					
				}
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

		if (ioException != null)
			return -1;
		
		if (insufficientPrivilegeException != null)
			return -1;
		
		return 0;
	}
 
	/**
	 * Returns the UUID from the eighth line of SHOW SERVER INFO for one bay. The bay number and
	 * SPECIALMARK are prefixed when the reply names the Integrity BL870c i2 product.
	 */
	private String getBayUuid(int bayNumber)
		throws IOException, InsufficientPrivilegeException {
		
		String command = String.format("%s %d", "SHOW SERVER INFO", bayNumber);
	
		String result = null;
		String line = null;
		BufferedReader bufferedReader = null;
		StringReader stringReader = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;

		String uuidStr = "";
		boolean trMachine = false;
		
		try {
			result = execCommand(command);
			
			// The product check scans the whole reply, so it does not depend on which line names
			// the product.
			if (result.indexOf("Product Name: Integrity BL870c i2") > -1) {
				trMachine = true;
			}
			
			stringReader = new StringReader(result.trim());
			bufferedReader = new BufferedReader(stringReader);
			// Line one is read and six more are skipped; the eighth line carries the UUID after ":
			// ".
			line = bufferedReader.readLine();

			for (int i = 0; i < 6; i++){
				bufferedReader.readLine();
			}
			
			line = bufferedReader.readLine();
			String[] serialNoTemp = line.split(": ");
			
			// no UUID value reported
			if(serialNoTemp.length == 1) {
				// An eighth line without ": " returns an empty string at once, with no bay prefix
				// even for an Integrity blade, so getBladeBays finds no marker in it.
				return uuidStr;
			}
			
			uuidStr = serialNoTemp[1];
			
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
				bufferedReader = null;
			}
			if (stringReader != null) {
				stringReader.close();
				stringReader = null;
			}
		}

		if (ioException != null)
			throw ioException;

		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;

		// For bay 4 with UUID X on an Integrity blade, the result is "4" + SPECIALMARK + "X".
		if (trMachine) {
			return bayNumber + SPECIALMARK + uuidStr;
		} else {
			return uuidStr;
		}
	}
	
	/**
	 * Reads the same SHOW SERVER INFO layout as getBayUuid: the UUID is on the eighth line and the
	 * product name on the ninth, each after ": ". The name is read only when a UUID is present.
	 * The BladeBay is always built as installed, and null is returned when an authentication or
	 * session-limit failure is swallowed.
	 */
	private BladeBay getBladeInfo(int bayNumber) throws IOException, InsufficientPrivilegeException {
		String command;
		command = String.format("%s %d", "SHOW SERVER INFO", bayNumber);
		String result = null;
		String line = null;
		BladeBay bladeBay = null;
		StringReader sr = null;
		BufferedReader br = null;
		IOException ioException = null;
		InsufficientPrivilegeException insufficientPrivilegeException = null;
		String prodName = "";
		String uuid = "";
		
		try {
			result = execCommand(command);
			sr = new StringReader(result.trim());
			br = new BufferedReader(sr);
			line = br.readLine();

			for (int i = 0; i < 6; i++){
				br.readLine();
			}

			line = br.readLine();
			String[] serialNoTemp = line.split(": ");
			if(serialNoTemp.length == 1) { // is empty
				uuid = "";
			} else { // is installed
				uuid = serialNoTemp[1];
				
				line = br.readLine();
				serialNoTemp = line.split(": ");
				if(serialNoTemp.length == 1) { // is empty
					prodName = "";
				} else { // is installed
					prodName = serialNoTemp[1];
				}
			}
			
			bladeBay = new BladeBay(bayNumber, true, prodName, uuid);
		} catch (IOException e) {
			ioException = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e) {
			insufficientPrivilegeException = e;
		} catch (SessionMaxReachedException e) {
		} finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}
		
		if (ioException != null)
			throw ioException;
		
		if (insufficientPrivilegeException != null)
			throw insufficientPrivilegeException;		
		
		return bladeBay;
	}
	
	/**
	 * Sends one command and returns the reply text after its echo. The reply is split using the
	 * command as a regular expression, which is literal here because these commands hold only
	 * letters, digits, spaces and commas. Without an echo the whole reply is used; otherwise the
	 * text between the first and any second occurrence is used.
	 */
	private String execCommand(String command) throws IOException, SessionMaxReachedException,
		InsufficientPrivilegeException, AuthenticationException {
			
		byte[] readin = null;
		String result = null;
	
		readin = managementInterface.sendRequest(command.getBytes());
						
		// Decoded with the platform default charset, the same one getBytes used to encode the
		// command.
		String message = new String(readin);
		
		// drop the echoed command from the response
		String[] splitStr = message.split(command);
		if (splitStr.length == 1) {
			result = message;
		} else {
			result = splitStr[1];
		}
		
		// Both checks compare the entire remaining reply with the message, so only a reply
		// consisting of exactly that text raises the exception.
		if (result.equals(MAX_SESSION_MESSAGE))
			throw new SessionMaxReachedException(String.format(
					"No privilege to access %s.", command));
					
		if (result.equals(INSUFFICIENT_PRIVILEGE_MESSAGE))
			throw new InsufficientPrivilegeException(String.format(
					"No privilege to access %s.", command));
		
		return result;
	}

	/**
	 * Always reports ON without sending any command to the device.
	 */
	@Override
	public PowerStatus getChassisStatus() throws IOException {
		return PowerStatus.ON;
	}

	/**
	 * Chassis power-on sends nothing and has no effect.
	 */
	@Override
	public void ChassisPowerOn() {
		
	}

	/**
	 * Chassis power-off sends nothing and has no effect.
	 */
	@Override
	public void ChassisPowerOff() {
		
	}
}
