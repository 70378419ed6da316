/*
 * Talks to a chassis management controller by sending text commands through a ManagementInterface
 * (telnet or SSH) and parsing the replies by marker text and fixed column offsets. connect must
 * run first: it sets ConnectType and caches ProductType, and every later method branches on those
 * two fields, with DELL_POWEREDGE_1855 handled only over telnet. Every command goes through
 * execCommand, which turns two exact reply texts into SessionMaxReachedException or
 * InsufficientPrivilegeException. Several query methods close their readers, rethrow IOException
 * or InsufficientPrivilegeException, and swallow AuthenticationException and
 * SessionMaxReachedException, returning null or an empty result instead.
 */
package tw.com.obterel.bladeserver.dell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;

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
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class CMC extends ManagementModule {
	/**
	 * Each reply text here is compared with equals against a whole trimmed reply, so a reply
	 * carrying any extra text does not match. The first two are checked in execCommand, the
	 * bay-empty one in powerControl, the out-of-range one in powerControl and getBladePowerStatus,
	 * and the invalid-index one in getBladeName.
	 */
	private static final String INSUFFICIENT_PRIVILEGE_MESSAGE = "ERROR: Insufficient user privileges to perform operation.";
	private static final String MAX_SESSION_MESSAGE = "Limit of total connections allowed has been exceeded. Please try again later.";
	private static final String TARGET_BAY_EMPTY_MESSAGE = "ERROR: Unable to perform requested operation.";
	private static final String TARGET_BAY_OUT_OF_RANGE_MESSAGE = "ERROR: The syntax of the command specified is not correct.";
	private static final String TARGET_INVALID_INDEX_VALUE_MESSAGE = "ERROR: Invalid index value. Only index values 1 - 16 are permitted.";

	/**
	 * Power-state texts are matched with indexOf in the parsing methods, so each "Powering" form
	 * must be tested before the plain form it contains; "Powering OFF" also contains "OFF".
	 */
	private static final String BLADE_POWER_UNKNOW = "N/A";
	private static final String BLADE_POWER_ON = "ON";
	private static final String BLADE_POWER_OFF = "OFF";
	private static final String BLADE_POWERING_OFF = "Powering OFF";
	private static final String BLADE_POWERING_ON = "Powering ON";

	/**
	 * isCmc looks for this text anywhere in the product-info reply.
	 */
	private static final String CMC_ID = "Chassis Management Controller";

	public CMC(ManagementInterface mi) {
		super(mi);
	}

	/**
	 * ConnectType is set before open because the checks after open depend on it: over telnet both
	 * isCmc and isAdministrator are skipped. On any other connection, a failed check closes the
	 * interface before throwing, so no session stays open. UnknownServiceException is an
	 * IOException subclass, which is why it fits the throws clause. ProductType is read last and
	 * may come back as -1.
	 */
	@Override
	public void connect() throws IOException, AuthenticationException, InsufficientPrivilegeException {
		// ConnectType 1 means a telnet connection
		if (this.managementInterface instanceof TelnetInterface) {
			this.ConnectType = TELNET;
		}
		this.managementInterface.open();

		if (this.ConnectType != TELNET && !isCmc()) {
			disconnect();
			throw new UnknownServiceException("Target device is not identified as an Chassis Management Controller");
		}

		if (this.ConnectType != TELNET && !isAdministrator()) {
			disconnect();
			throw new InsufficientPrivilegeException("ERROR: The user's type is not Admin");
		}

		this.ProductType = getProductType();
	}

	/**
	 * Walks user slots 1, 2, 3 and so on, one getconfig command per slot, until a reply is null or
	 * contains "ERROR:". For the slot whose reply contains "cfgUserAdminUserName=" plus the login
	 * name, the reply is scanned for the privilege line. true comes only from the early return
	 * inside the loop; every other exit, including any exception, gives false.
	 */
	private boolean isAdministrator() throws IOException, AuthenticationException {
		StringReader sr = null;
		BufferedReader br = null;
		boolean ret = false;
		int index = 1;
		try {
			while (true) {
				String ans = this.execCommand("racadm getconfig -g cfgUserAdmin -i " + index);
				// index is advanced before the reply is examined, so a continue moves on to the
				// next slot. For example, index 1 sends "-i 1" and leaves index at 2.
				index++;
				if (ans == null) {
					break;
				}

				if (ans.indexOf("ERROR:") > -1) {
					break;
				}

				// The cast assumes an SshInterface. connect only calls this method when the
				// connection is not telnet, and a ClassCastException would be caught below and
				// give false.
				SshInterface va = (SshInterface) this.managementInterface;
				if (ans.indexOf("cfgUserAdminUserName=" + va.getConnInfo().getUserName()) < 0) {
					continue;
				}

				sr = new StringReader(ans);
				br = new BufferedReader(sr);
				// StringReader always reports itself ready, so this loop really ends when readLine
				// returns null.
				while (br.ready()) {
					String ans1 = br.readLine();
					if (ans1 == null) {
						break;
					}

					// Testing line by line means the value only counts when it sits on the
					// privilege line itself, not elsewhere in the reply.
					if (ans1.indexOf("cfgUserAdminPrivilege=") >= 0) {
						if (ans1.indexOf("0x00000fff") > -1) {
							return true;
						}
					}
				}
			} // while
		} catch(Exception e) {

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
		return ret;
	}

	// Check if a target device is a Chassis Management Controller (CMC) or not.
	private boolean isCmc() throws IOException, AuthenticationException {
		// Every checked exception from execCommand is caught and gives false, so connect treats a
		// failed command the same as a device whose reply lacks CMC_ID.
		String ans = null;
		StringReader sr = null;
		boolean ret = false;
		try {
			String cmd = "racadm getconfig -g idRacInfo -o idRacProductInfo";
			ans = this.execCommand(cmd);
			if (ans.indexOf(CMC_ID) != -1) {
				ret = true;
			}
		} catch (IOException e) {
		} catch (AuthenticationException e) {
		} catch (SessionMaxReachedException e) {	               
		} catch (InsufficientPrivilegeException e)  {        	
		}
		return ret;
	}

	@Override
	public void disconnect() {
		this.managementInterface.close();
	}

	// Returns DELL_POWEREDGE_M1000E for a PowerEdge M1000e, DELL_POWEREDGE_1855 for a Dell Modular Server Enclosure, -1 otherwise.
	@Override
	public int getProductType() throws IOException, InsufficientPrivilegeException
	{
		// Narrows the getsysinfo reply step by step: first to the text from "Chassis
		// Information:", then to the text from "System Model", and finally to the text between the
		// first '=' and the first newline after that point. For example, "System Model   = X\n"
		// yields "X". Each missing marker returns -1.
		int code = -1;

		String cmd = String.format("racadm %s", "getsysinfo");
		try {
			String ans = this.execCommand(cmd);
			int ans_pos1 = ans.indexOf("Chassis Information:");
			if (ans_pos1 < 0) {
				return code;
			}

			String ans1 = ans.substring(ans_pos1);
			int ans1_pos1 = ans1.indexOf("System Model");
			if (ans1_pos1 < 0) {
				return code;
			}

			String ans2 = ans1.substring(ans1_pos1);
			ans1_pos1 = ans2.indexOf("=");
			if (ans1_pos1 < 0) {
				return code;
			}

			// If the first '=' lies beyond this newline, substring throws and the catch turns that
			// into -1.
			int ans1_pos2 = ans2.indexOf("\n");
			if (ans1_pos2 < 0) {
				return code;
			}

			String model = ans2.substring(ans1_pos1 + 1, ans1_pos2).trim();
			if (model.indexOf("PowerEdge M1000e") > -1) {
				code = DELL_POWEREDGE_M1000E;
			} else if (model.indexOf("Dell Modular Server Enclosure") > -1) {
				code = DELL_POWEREDGE_1855;
			} 
		} catch (Exception e) {
			// Every exception, InsufficientPrivilegeException included, ends as -1, so the
			// declared exceptions never leave this method.
			code = -1;
		}
		return code;
	}

	/**
	 * For any product other than DELL_POWEREDGE_1855, the name is the first reply line, or the
	 * second when the first echoes the command. DELL_POWEREDGE_1855 is handled only over telnet;
	 * on any other connection neither branch runs and null is returned. Authentication and
	 * session-limit failures are swallowed and also give null.
	 */
	@Override
	public String getChassisName() throws IOException, InsufficientPrivilegeException {
		String cmd;
		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		String ret = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;
		if (this.ProductType != DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s", "getchassisname");
			try {
				ans = this.execCommand(cmd);
				sr = new StringReader(ans);
				br = new BufferedReader(sr);
				String ans1 = br.readLine();
				// This handles an interface that echoes the command as the first line. For
				// example, "racadm getchassisname\nRack1" gives "Rack1".
				if (ans1.equals(cmd)) {
					ans1 = br.readLine();
				}
	
				ret = ans1.trim();
			} catch (IOException e) {
				ioe = e;
			} catch (AuthenticationException e) {
			} catch (InsufficientPrivilegeException e)  {
				ipe = e;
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
			if (ioe != null) {
				throw ioe;
			} else if (ipe != null) {
				throw ipe;
			}
		} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
			IOException exception = null;
			cmd = String.format("racadm %s -c", "getsysinfo");
			try {
				ans = this.execCommand(cmd);
				int ans_pos1 = ans.indexOf("Chassis Information:");
				if (ans_pos1 < 0) {
					throw new IOException("Execute command failed");
				}

				String ans2 = ans.substring(ans_pos1);
				// The name is searched only after "Chassis Information:", so a "Chassis Name="
				// earlier in the reply is ignored.
				int result = ans2.indexOf("Chassis Name=");
				if (result<0){
					throw new IOException("Execute command failed");
				}

				ans2 = ans2.substring(result);
				result = ans2.indexOf("=");
				if (result <0){
					throw new IOException("Execute command failed");
				}

				int ans1_pos2 = ans2.indexOf("\n");
				if (ans1_pos2 < 0) {
					throw new IOException("Execute command failed");
				}
				// When a '\r' appears before the newline, one character is cut before the newline.
				// For example, with "Chassis Name=Rack1\r\n", '=' is at 12, '\n' at 19, and
				// substring(13, 18) gives "Rack1".
				if (ans2.lastIndexOf("\r", ans1_pos2) > -1) {
					ret = ans2.substring(result + 1, ans1_pos2 - 1).trim();
				} else {
					ret = ans2.substring(result + 1, ans1_pos2).trim();
				}
			} catch (Exception e) {
				// In this branch every failure, privilege errors included, is rethrown as a plain
				// IOException that carries only the original message.
				exception= new IOException(e.getMessage());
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

			if (exception != null) {
				throw exception;
			}
		}
		return ret;
	}

	/**
	 * Relies on a fixed reply layout. It skips 11 lines, takes the four column titles from fixed
	 * slices of the next line, and builds one row from fixed slices of the line after that. Only
	 * the first sensor row is read. A short line or a missing line raises
	 * StringIndexOutOfBoundsException or NullPointerException; neither is caught here, but the
	 * finally block still closes the readers.
	 */
	@Override
	public TableModel getTemperature() throws IOException, InsufficientPrivilegeException {
		DefaultTableModel tm = null;
		String cmd = String.format("racadm %s", "getsensorinfo");
		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;

		try {
			ans = this.execCommand(cmd);
			sr = new StringReader(ans);
			br = new BufferedReader(sr);

			// Table title (not used, skip it)
			String ans1 = br.readLine();

			// Table Header 
			for (int i = 0; i < 9; i++) {
				br.readLine();                    	
			}
					
			// Table Sub-Title, Status	Reading Min	Warning Min	Critical Min	Warning Max	Critical Max 
			br.readLine();

            //Table Sub Header (Not tab delim), Sensor Name	Status	Type	Location	Reading	Units	Min	Max
			String temp = br.readLine();
            // Title slices are end-exclusive: substring(1, 8) takes characters 1 to 7, and the
            // offsets must match the device's column alignment exactly.
            String name = temp.substring(1, 8).trim();
            String read = temp.substring(46, 52).trim();
            String min = temp.substring(61, 68).trim();
            String max = temp.substring(76, 81).trim();

            tm = new DefaultTableModel();
            tm.addColumn(name);
            tm.addColumn(read);
            tm.addColumn(min);
            tm.addColumn(max);

            
            // xxx contents, 0 C  4 C
            ans1 = br.readLine();
            // Data slices use different offsets from the title slices, each 14 to 15 characters
            // wide starting at 0, 45, 60 and 75. A line shorter than 89 characters throws.
            name = ans1.substring(0, 14).trim();
            read = ans1.substring(45, 59).trim();
            min = ans1.substring(60, 74).trim();
            max = ans1.substring(75, 89).trim();
            tm.addRow(new String[] {name, read, min, max});
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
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
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
		return tm;
	}

	@Override
	public TableModel getVoltage() throws IOException, InsufficientPrivilegeException {
		throw new UnsupportedOperationException("CMC not support getVoltage().");
	}

	@Override
	public void ChassisPowerOn()
	{
		// This is separate from chassisPowerOn below: it always sends the "-m chassis" form
		// whatever the product type. Any exception is only printed to standard output, so the
		// caller gets no failure signal.
		String cmd = String.format("racadm %s", "chassisaction -m chassis powerup");
		try {
		    String ans = this.execCommand(cmd);
		    if (ans.indexOf("OK") == -1)  {
		        if (ans.indexOf("successful") == -1) {
		        }
		    }
		} catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
		}
	}

	@Override
	public void ChassisPowerOff()
	{
		// This sends "nongraceshutdown", unlike chassisPowerOff, which sends "powerdown" through
		// chassisPowerControl. Failures are only printed.
		String cmd = String.format("racadm %s", "chassisaction -m chassis nongraceshutdown");
		try {
		    String ans = this.execCommand(cmd);
		    if (ans.indexOf("OK") == -1)  {
		        if (ans.indexOf("successful") == -1) {
		        }
		    }
		} catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
		}
	}

	/**
	 * Uses the first getpminfo line containing "Chassis Power State" and an '='; a matching line
	 * without '=' is skipped. For example, "Chassis Power State   =   ON" leaves " ON", which maps
	 * to ON.
	 */
	@Override
	public PowerStatus getChassisStatus() throws IOException {
		String cmd = String.format("racadm %s", "getpminfo");
		String ans = null;
		StringReader sr = null;
		BufferedReader br = null;
		String ans1 = null;
		PowerStatus status = null;
	    try {
	        ans = this.execCommand(cmd);
	        sr = new StringReader(ans);
	        br = new BufferedReader(sr);
            
	        while (br.ready()) {
	            ans1 = br.readLine();
	            if (ans1 == null) {
	                break;
	            }
	            
	            // Chassis Power State   =   ON
                if (ans1.indexOf("Chassis Power State") > -1)	{
                    int result = ans1.indexOf("=");
                    if (result <= -1) {
                    	continue;
                    }
                    String power_status = ans1.substring(result + 1);
                    // The order here matters: "Powering OFF" is tested before "OFF" and "Powering
                    // ON" before "ON", since each longer text contains the shorter one.
                    if (power_status.indexOf(BLADE_POWERING_OFF) > -1) {
                    	status = PowerStatus.POWERING_OFF;
                    } else if (power_status.indexOf(BLADE_POWER_OFF) > -1) {
                    	status = PowerStatus.OFF;
                    } else if (power_status.indexOf(BLADE_POWERING_ON) > -1) {
                    	status = PowerStatus.POWERING_ON;
                    } else if (power_status.indexOf(BLADE_POWER_ON) > -1) {
                    	status = PowerStatus.ON;
                    } else {
                    	status = PowerStatus.UNKNOWN;
                    }
                    
                    break;
                }
	        } // while
	    } catch (Exception e) {
	    	System.out.println(e.getClass().toString());
			System.out.println(e.toString());
	    	// Any failure, including privilege and session-limit errors, reaches the caller only
	    	// as an IOException wrapping the original exception.
	    	throw new IOException(e);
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
	    
		// A reply with no usable state line gives UNKNOWN rather than null.
		if(status == null) {
			status = PowerStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * For products other than DELL_POWEREDGE_1855, every line containing "Server-" after the fixed
	 * preamble becomes one bay. DELL_POWEREDGE_1855 is parsed only over telnet; on any other
	 * connection the list stays empty. When execCommand fails with an authentication or
	 * session-limit error, an empty list is still returned through renewUUID.
	 */
	@Override
	public List<BladeBay> getBladeBays() throws IOException, InsufficientPrivilegeException {
		String cmd = String.format("racadm %s", "getmodinfo");
		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;
		List<BladeBay> bays = new ArrayList<BladeBay>();
		try {
			ans = this.execCommand(cmd);
			if (this.ProductType != DELL_POWEREDGE_1855) {
			//For M1000E/CMC
				sr = new StringReader(ans);
				br = new BufferedReader(sr);
				// skip title (commad name)
				br.readLine();
				// skip blank
				br.readLine();
                
				// Table Header 
                for (int i = 0; i < 9; i++) {
                    br.readLine();
                }

				// Table Sub-Title, Health Status
				for (int i = 0; i < 6; i++) {
					br.readLine();                    	
				}
				// Device List Title, Device List
                for (int i = 0; i < 2; i++) {
                    br.readLine();
                }

                // Table Sub-Title, Slot  Name              Power State                   Temp Hardware   BIOS     Service Tag
				for (int i = 0; i < 6; i++) {
					br.readLine();                    	
				}

				while (br.ready()) {
					String ans1 = br.readLine();
					if (ans1 == null) {
						break;
					}

					// Server-9             Absent              N/A                        N/A      N/A              N/A                N/A                N/A      N/A         N/A
					// Slot  Name              Power State                   Temp Hardware   BIOS     Service Tag
					if(ans1.indexOf("Server-") < 0) {
						continue;
					}

					String slot = null;
					String status = null;
					String power = null;
					String tag = null;
					String slot_guid = null;
					String presented = "Not Present";
						
					// The fixed slices assume the status row layout: "Server-" fills columns 0 to
					// 6, so the slot number starts at 7. For example, "Server-9      Absent ..."
					// gives slot "9". A non-numeric slot makes parseInt throw
					// NumberFormatException, which is not caught here.
					slot = ans1.substring(7, 15).trim();                    //server number
					status = ans1.substring(16, 31).trim();                 //presence status
					power = ans1.substring(32, 48).trim();                  //power status
					tag = ans1.substring(64, 79).trim();                    //Service tag
						
					int slot_num = Integer.parseInt(slot);
					boolean b_pre = false;
					// This branch compares the whole presence text exactly; the other branch only
					// looks for the words as substrings.
					if(status.equals(presented) == false && status.equals("Absent") == false){
						b_pre = true;
					}
						
					slot_guid = null;
					BladeBay bay = null;
					if (b_pre) {
						// Each present bay costs one extra command. An IOException from
						// getBladeName ends the whole listing, because it is caught as ioe below
						// and rethrown.
						slot_guid = this.getBladeName(slot_num);
						bay = new BladeBay(slot_num, b_pre, slot_guid, tag);
					} else {
						bay = new BladeBay(slot_num, b_pre, "", "");
					}
					
					if (power.indexOf(BLADE_POWERING_ON) > -1) {
						try {
							bay.setstatus(PowerStatus.POWERING_ON);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWERING_OFF) > -1) {
						try {
							bay.setstatus(PowerStatus.POWERING_OFF);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWER_OFF) > -1) {
						try {
							bay.setstatus(PowerStatus.OFF);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWER_ON) > -1) {
						try {
							bay.setstatus(PowerStatus.ON);
						} catch (Exception e) {
						}
					} else {
						try {
							bay.setstatus(PowerStatus.UNKNOWN);
						} catch (Exception e) {
						}
					}
					bays.add(bay);
				} //while
			} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
				sr = new StringReader(ans);
				br = new BufferedReader(sr);
				while (br.ready()) {
					String ans1 = br.readLine();
					if (ans1 == null) {
						break;
					}

					if (ans1.indexOf("KVM") > -1) {
						break;
					}
					
					String slot = null;
					String status = null;
					String power = null;
					String tag = null;

                    //                RegServer-1Server-1 GME1001161 00:00:00:00:00:00                                   ON
                    //          ///            RegServer-[{Slot Number}]Server-[{Slot Number}] {BoardTag/ExpressSvcTag[{T1000 Service Tag}] FWVersion} {Slot GUID MAC} {Query Status} {Slot State}{MechID(Deprecated)[{Xslot Number}]}
					int result = ans1.indexOf("Server-");
					if (result == -1) {
						continue;
					}
					
					slot = ans1.substring(result + 7, result + 11).trim();  //server number //RegServer-1Server-1 GME10011
					status = ans1.substring(27, 42).trim();                 //presence status
					power = ans1.substring(43, 53).trim();                  //power status//ON
					tag = ans1.substring(61).trim();                        //Service tag //GME1001161

                    int slot_num = Integer.parseInt(slot);
                    boolean b_pre = false;
                    // Unlike the other branch, presence is decided by substring tests, and present
                    // bays get an empty name because no name lookup is made.
                    if( (status.indexOf("Absent") == -1) && (status.indexOf("Not Present") == -1) ){
                        b_pre = true;
                    }

					BladeBay bay = null;
					if (b_pre) {
						bay = new BladeBay(slot_num, b_pre, "", tag);
					} else {
						bay = new BladeBay(slot_num, b_pre, "", "");
					}


					if (power.indexOf(BLADE_POWERING_ON) > -1) {
						try {
							bay.setstatus(PowerStatus.POWERING_ON);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWERING_OFF) > -1) {
						try {
							bay.setstatus(PowerStatus.POWERING_OFF);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWER_OFF) > -1) {
						try {
							bay.setstatus(PowerStatus.OFF);
						} catch (Exception e) {
						}
					} else if (power.indexOf(BLADE_POWER_ON) > -1) {
						try {
							bay.setstatus(PowerStatus.ON);
						} catch (Exception e) {
						}
					} else {
						try {
							bay.setstatus(PowerStatus.UNKNOWN);
						} catch (Exception e) {
						}
					}
					bays.add(bay);
				} //while
			} //else if
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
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
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
		return renewUUID(bays);
	}

	/**
	 * Sends getslotname for one slot; for example, index 3 sends "racadm getslotname -i 3". The
	 * name is the first reply line, or the second when the first echoes the command. The
	 * invalid-index check compares the whole reply and turns it into an IOException.
	 * Authentication and session-limit failures give null.
	 */
	public String getBladeName(int index) throws IOException, InsufficientPrivilegeException {
		String cmd = String.format("racadm %s -i %d", "getslotname", index);
		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;
		String ret = null;

		try {
			ans = this.execCommand(cmd);
			sr = new StringReader(ans);
			br = new BufferedReader(sr);
			String ans1 = br.readLine();
			if (ans1.equals(cmd)) {
				ans1 = br.readLine();
			}

			ret = ans1.trim();

			if (ans.equals(TARGET_INVALID_INDEX_VALUE_MESSAGE)) {
				throw new IOException("TARGET_INVALID_INDEX_VALUE_MESSAGE");
			}
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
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
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
		return ret;
	}

	@Override
	public TableModel getBladeTemperature(BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		throw new UnsupportedOperationException("CMC not support getBladeTemperature(BladeBay bladeBay).");
	}

	@Override
	public TableModel getBladeVoltage(BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		throw new UnsupportedOperationException("CMC not support getBladeVoltage(BladeBay bladeBay).");
	}

	@Override
	public List<BladeBay> getMTOwners() throws IOException, InsufficientPrivilegeException {
		throw new UnsupportedOperationException("CMC not support getMTOwners().");
	}

	@Override
	public void setMTOwner(BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException,
			InsufficientPrivilegeException {
		throw new UnsupportedOperationException("CMC not support setMTOwner(BladeBay bladeBay).");
	}

	@Override
	public void setMTOwners(List<BladeBay> bladeBays) throws IOException, BayEmptyException, BayOutOfRangeException,
			InsufficientPrivilegeException {

	}

	/**
	 * For products other than DELL_POWEREDGE_1855, the tag comes from the second line of the
	 * getsvctag reply. DELL_POWEREDGE_1855 is parsed only over telnet, from the first "Chassis"
	 * line. In every other case, and on swallowed errors, the result is null.
	 */
	@Override
	public String getChassisUuid() throws IOException, InsufficientPrivilegeException {
		String cmd = String.format("racadm %s", "getsvctag");
		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;
		String ret = null;

		try {
			ans = this.execCommand(cmd);
			if (this.ProductType != DELL_POWEREDGE_1855) {
				sr = new StringReader(ans);
				br = new BufferedReader(sr);
	            
				// Title, same as cmd
				br.readLine();
	            
				// Chassis Service Tag :   xx
				String ans1 = br.readLine();
				// Trimming first keeps trailing spaces from leaving an empty result. The greedy
				// regex then deletes everything up to the last space or colon; for example,
				// "Chassis Service Tag :   ABC123" becomes "ABC123".
				ret = ans1.trim().replaceAll(".*[\\s:]", "");
	            
				// blank
				for (int i = 0; i < 6; i++) {
					br.readLine();
				}
			} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
				//<Service Tag> -c
				//Chassis                        : GME10011
				//Server-1
				//Server-2
				//Server-3
				//Server-4
				//Server-5
				//Server-6
				//Server-7
				//Server-8
				//Server-9
				//Server-10
				//Server-11
				//Server-12
				//Server-13
				//Server-14
				//Server-15
				//Server-16
				//Switch-1
				//Switch-2
				//Switch-3
				//Switch-4
				//Switch-5
				//Switch-6
				//Switch-7
				//Switch-8
				//Switch-9
				//Switch-10
				int result = ans.indexOf("Chassis");
				// The tag is the text between the first ':' after "Chassis" and the end of that
				// line, with one character dropped when a '\r' comes before the newline.
				if (result > -1) {
					String ans2 = ans.substring(result);
					int ans1_pos2 = ans2.indexOf("\n");
					if (ans1_pos2 > -1) {
						if (ans2.lastIndexOf("\r", ans1_pos2) > -1) {
							ret = ans2.substring(ans2.indexOf(":") + 1, ans1_pos2 - 1).trim();
						} else {
							ret = ans2.substring(ans2.indexOf(":") + 1, ans1_pos2).trim();
						}
					}
				}
			}
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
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
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
		return ret;

	}

	/**
	 * For products other than DELL_POWEREDGE_1855, only an exact match of the first reply line to
	 * a power text counts; anything else is UNKNOWN. When ProductType is DELL_POWEREDGE_1855 on a
	 * non-telnet connection, the default command is still sent but nothing is parsed, so the
	 * result is null. BayOutOfRangeException passes straight to the caller.
	 */
	private PowerStatus getBladePowerStatus(BladeBay bayInfo) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String cmd;
		PowerStatus ret = null;
		String action="powerstatus";
		String header = "serveraction";
		cmd = String.format("racadm %s -m server-%d %s", header, bayInfo.getBayIndex(), action);
		if (this.ProductType != DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s -m server-%d %s", header, bayInfo.getBayIndex(), action);
		} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s ", "getpbinfo");
		}

		String ans;
		StringReader sr = null;
		BufferedReader br = null;
		String ans1 = null;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;
		String power = null;

		try {
			ans = this.execCommand(cmd);
			if(this.ProductType != DELL_POWEREDGE_1855){
	            if (ans.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
	                    // message
	                    throw new BayOutOfRangeException("TARGET_BAY_OUT_OF_RANGE_MESSAGE");
	            }

	            sr = new StringReader(ans);
	            br = new BufferedReader(sr);
	            ans1 = br.readLine();
	            if (BLADE_POWER_ON.equals(ans1)) {
	            		ret = PowerStatus.ON;
	            } else if (BLADE_POWER_OFF.equals(ans1)) {
	            		ret = PowerStatus.OFF;
	            } else if (BLADE_POWERING_OFF.equals(ans1)) {
	            		ret = PowerStatus.POWERING_OFF;
	            } else if (BLADE_POWERING_ON.equals(ans1)) {
	            		ret = PowerStatus.POWERING_ON;
	            } else {
	            		ret = PowerStatus.UNKNOWN;
	            }
	        } else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
				//use cmd <racadm getpbinfo>
	        	//without option will return whole table
	        	//<index>			0x00121233	0x00001234	0x00321234	0x00561234	0x00001234
	        	//Input				0000	0000  0000  0000  0000
				//Reported Power (W)	378.40  176.00  304.00  532.60  62.00

				//"Server Module Power Consumption Table (Watts)"

				//    Status    Input  OutBtu  InAmp  BladeType  PwrState     BladeServiceTag
				//1	   F		176.0	606		1.5	   M			OFF		 5G9XWP1
				// Server-2      F      176.0  606    1.5    M       OFF      7CB1WP1
				// Server-3      U      222.2  758    1.9    M       ON       19KWWP1
				// ....
				// Server-9      F       62.0  212    0.5    M       OFF      GME10011
				// .....
				String tableTitle = "Server Module Power Consumption Table";
	        	if (ans.indexOf(tableTitle) == -1) {
                    throw new IOException("Execute command failed");
	        	}
		
                sr = new StringReader(ans);
                br = new BufferedReader(sr);
                while (br.ready()) {
                	ans1 = br.readLine();
					if (ans1 == null) {
						break;
					}

					// "Server-1" also matches "Server-10", so the number parsed from columns 7 to
					// 8 is compared as well. For bay 1, a "Server-10" line parses to 10 and is
					// skipped. No break follows a match, so the last matching line decides the
					// result.
					if (ans1.indexOf("Server-" + bayInfo.getBayIndex()) == -1) {
						continue;
					}
					
					int temp_index = Integer.parseInt(ans1.substring(7, 9).trim());
					if(temp_index != bayInfo.getBayIndex()){
						continue;
					}
					
					// The power state is read from the fixed columns 22 to 34 of the row.
					power = ans1.substring(22, 35);
					power = power.trim();
					if (BLADE_POWER_ON.equals(power)) {
						ret = PowerStatus.ON;
					} else if (BLADE_POWER_OFF.equals(power)) {
						ret = PowerStatus.OFF;
					} else if (BLADE_POWERING_OFF.equals(power)) {
						ret = PowerStatus.POWERING_OFF;
					} else if (BLADE_POWERING_ON.equals(power)) {
						ret = PowerStatus.POWERING_ON;
					} else {
						ret = PowerStatus.UNKNOWN;
					}		
                }
	        }
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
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
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}

		return ret;
	}

	@Override
	public int powerOn(int slot){
		// Any failure from powerControl, including an empty or out-of-range bay, is discarded and
		// 0 is returned; the three methods below follow the same pattern with other actions.
		String action="powerup";
        try{
            powerControl(slot, action);
        }catch (Exception e){}
		return 0;
	}

	@Override
	public int powerOff(int slot){
		// Sends "powerdown"; failures are discarded and 0 is returned.
		String action="powerdown";
        try{
            powerControl(slot, action);
        }catch (Exception e){}
		return 0;
	}

	@Override
	public int powerSoftoff(int slot){
		// Sends "graceshutdown"; failures are discarded and 0 is returned.
		String action="graceshutdown";
        try{
            powerControl(slot, action);
        }catch (Exception e){}
		return 0;
	}

	@Override
	public int powerRestart(int slot){
		// Sends "powercycle"; failures are discarded and 0 is returned.
		String action="powercycle";
        try{
            powerControl(slot, action);
        }catch (Exception e){}
		return 0;
	}

	/**
	 * Builds the "serveraction" command with "-m" for products other than DELL_POWEREDGE_1855 and
	 * "-s" for DELL_POWEREDGE_1855 over telnet. For example, trayBay 3 with "powerup" gives
	 * "racadm serveraction -m server-3 powerup". Only the exact empty-bay and out-of-range replies
	 * are treated as failures; any other reply counts as accepted.
	 */
	private void powerControl(int trayBay, String cmdType) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException
	{
		//racadm serveraction -m server-1 powerup
		String cmd = null;
		String header = "serveraction";
		String action = cmdType;
		cmd = String.format("racadm %s -m server-%d %s", header,  trayBay, action);
		if (this.ProductType != DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s -m server-%d %s", header,  trayBay, action);
		} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s -s server-%d %s", header,  trayBay, action);
		}
		String ans;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;

		try {
			ans = this.execCommand(cmd);

			if (ans.equals(TARGET_BAY_EMPTY_MESSAGE)) {
				throw new BayEmptyException("TARGET_BAY_EMPTY_MESSAGE");
	        }
            if (ans.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) {
                throw new BayOutOfRangeException("TARGET_BAY_OUT_OF_RANGE_MESSAGE");
            }
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
        } catch (SessionMaxReachedException e) {	               
		}
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
	}

	/**
	 * These three go through chassisPowerControl and let errors reach the caller, unlike
	 * ChassisPowerOn and ChassisPowerOff above.
	 */
	public void chassisPowerOn() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String action = "powerup";
		this.chassisPowerControl(action);
	}

	public void chassisPowerOff() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String action = "powerdown";
		this.chassisPowerControl(action);
	}

	public void chassisPowerRestart() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String action = "powercycle";
		this.chassisPowerControl(action);
	}

	/**
	 * For products other than DELL_POWEREDGE_1855, the action is sent without "-m chassis" and the
	 * reply is not checked. For DELL_POWEREDGE_1855 over telnet, "-m chassis" is added and any
	 * non-blank reply is treated as failure. Authentication and session-limit errors are
	 * swallowed.
	 */
	private void chassisPowerControl(String subcmd) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
		String cmd = null;
		String header = "chassisaction";
		cmd = String.format("racadm %s %s", header, subcmd);

		if (this.ProductType != DELL_POWEREDGE_1855) {
			cmd = String.format("racadm %s %s", header, subcmd);
		} else if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
			//racadm chassisaction -m chassis powerup
			cmd = String.format("racadm %s -m chassis %s", header, subcmd);
		}

		String ans1 = null;
		String ans;
		IOException ioe = null;
		InsufficientPrivilegeException ipe = null;

		try {
			ans = this.execCommand(cmd);
			ans1 = ans.trim();
			if (this.ConnectType == TELNET && this.ProductType == DELL_POWEREDGE_1855) {
				// any reply text means the action failed
				if (!(ans1 == null || ans1.length() <= 0)) {
					throw new IOException("Execute command failed");
				}
			}
		} catch (IOException e) {
			ioe = e;
		} catch (AuthenticationException e) {
		} catch (InsufficientPrivilegeException e)  {
			ipe = e;
        } catch (SessionMaxReachedException e) {	               
		}
		if (ioe != null) {
			throw ioe;
		} else if (ipe != null) {
			throw ipe;
		}
	}

	/**
	 * The command is encoded, and the reply decoded, with the platform default charset. The reply
	 * is then trimmed, so callers always receive text without leading or trailing whitespace.
	 */
	private String execCommand(String cmd) throws IOException, AuthenticationException, SessionMaxReachedException, InsufficientPrivilegeException {
		byte[] ret = null;
		String ans = null;
		try {
			ret = this.managementInterface.sendRequest(cmd.getBytes());    		
			ans = new String(ret).trim();
			// Both checks use equals, so they only fire when the message is the entire trimmed
			// reply.
			if(ans.equals(MAX_SESSION_MESSAGE)){
				throw new SessionMaxReachedException(String.format("No privilege to access %s.", cmd));
			}
			if(ans.equals(INSUFFICIENT_PRIVILEGE_MESSAGE)){
				throw new InsufficientPrivilegeException(String.format("No privilege to access %s.", cmd));	 
			}
		} catch (IOException e) {
			// Rethrowing a fresh IOException keeps only the message, so the original subtype and
			// cause are not passed on to callers.
			String msg = e.getMessage();
			throw new IOException(msg);
		}
		return ans;
	}
}
