/*
 * Loads an XML description of console clients into two static maps and answers lookups against
 * them. Each map key is a tab-separated tuple of hypervisor id, OS name, version pattern, bit
 * sizes, option and an optional server version range. LoadVMClientConfig clears all state, then
 * walks the document depth first through ReadChildNodes, which tracks the current vm_type id and
 * turns each client_os element into one key. getVmClientPath and getVmClientRDP scan the keys and
 * return the value of a matching entry, testing versions through isMatchedVersion. Lookups find
 * nothing until a load has stored at least one entry, which IsLoaded reports.
 */
package tw.com.obterel.hyper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VMClientConfig
    {
        /**
         * Id of the most recent vm_type element with an id, in document order; it is not reset
         * between siblings, so a client_os takes the id of whichever such vm_type was read last.
         */
        private static String _lastVM = "";
        /**
         * Stack of element names on the current descent path; ReadChildNodes pushes a name before
         * recursing and pops it afterwards.
         */
        private static ArrayList<String> _tree = new ArrayList<String>();
        /**
         * Values are the client_os text content, with tabs and line breaks removed.
         */
        private static HashMap<String, String> _consolePath = new HashMap<String, String>(); // <"vm_os name version", >
        /**
         * Values are the freerdp attribute, or an empty string when that attribute is absent.
         */
        private static HashMap<String, String> _consoleRDP = new HashMap<String, String>(); // <"vm_os name version", loader>
        
        public static boolean IsLoaded()
          {
            return _consolePath.size() > 0;
          }   
     
        /**
         * Tests the actual version _version against the pattern version. "*.*" matches anything, a
         * dash gives an inclusive numeric range and commas give a list of exact choices. Any other
         * pattern needs an exact case-insensitive match.
         */
        public static boolean isMatchedVersion(String version, String _version)
          {
            if (version.equalsIgnoreCase("*.*"))
              return true;
            
            int idx = version.indexOf("-"); // "(2.0) - (*.*)"
            if (idx >= 0)
              {
                String start = "", end = "";
                // A leading dash (idx 0) leaves both bounds empty, so the pattern fails. A
                // trailing dash, as in "2.0-", sets only a lower bound.
                if (idx > 0)
                  {
                    start = version.substring(0, idx);
                    if (idx < version.length() - 1)
                      end = version.substring(idx + 1);
                  }
                  
                if (start.isEmpty() && end.isEmpty())
                  return false;
                else
                  {
                    // Bounds and _version are parsed as doubles, which ignore surrounding spaces.
                    // For example, "2.0-3.0" with "2.5" passes both checks, while "2.0a" fails to
                    // parse and the exception yields false.
                    try
                      {
                        if (!start.isEmpty())
                          {
                            if (Double.parseDouble(_version) < Double.parseDouble(start))
                              return false;
                          }
                        if (!end.isEmpty() && !end.trim().equals("*.*")) // "(2.0) - (*.*)": no upper bound
                          {
                            if (Double.parseDouble(_version) > Double.parseDouble(end))
                              return false;
                          }
                        return true;
                      }
                    catch (Exception e) {return false;}
                  }
              }
            else if (version.indexOf(",") >= 0) // "2.0, 2.0a, ...."
              {
                // List items are trimmed but _version is not, so "2.0, 2.0a" matches "2.0a" but
                // not " 2.0a".
                String[] vers = version.split(",");
                for (int i=0; i<vers.length; i++)
                  if (vers[i].trim().equalsIgnoreCase(_version))
                    return true;
              }
            else if (version.equalsIgnoreCase(_version))
              return true;
            
            return false;
          }
        
        public static String getVmClientRDP(String hyper, String name, String version, String bits, String serverVersion)
          {
            boolean isFound; // current os bits no. need to in the list
            
            if (_consoleRDP.size() <= 0)
              return "";
            
            // HashMap iteration order is unspecified, so when several entries match, which loader
            // is returned is not fixed.
            for (String key : _consoleRDP.keySet())
              {
                isFound = false;
                
                // key = [hypervisor]	[name]	[version]	[bitsize list]	[option]	[server version]
                //        esxi         win           ex. *.*, 2.0-3.0, platform 2.0-*.*
                String[] items = key.split("\t");
                // String.split drops trailing empty fields. An entry without server_version
                // therefore yields five fields, and one whose option is also empty yields four and
                // is never matched.
                if (items.length >= 5)
                  if (!items[0].equalsIgnoreCase(hyper))
                    continue;
                  else if (!items[1].equalsIgnoreCase(name))
                    continue;
                  else
                    {
                      // bitsize may list several values, such as "32, 64"; each is trimmed and
                      // compared with bits ignoring case.
                      String[] bits_list = items[3].split(",");
                      for (int i=0; i<bits_list.length; i++)
                        if (bits_list[i].trim().equalsIgnoreCase(bits))
                          {
                            isFound = true;
                            break;
                          }
                      if (!isFound)
                        continue;            
                      
                      if (!isMatchedVersion(items[2].trim(), version))
                        continue;
                      
                      // Also check server version
                      if (items.length > 5)
                        {
                          String serverRange = items[5].trim();
                          // An empty server range places no constraint; otherwise serverVersion
                          // must satisfy it in the same way as the client version.
                          if (!serverRange.isEmpty() && !isMatchedVersion(serverRange, serverVersion))
                            continue;
                        }
                      
                      return _consoleRDP.get(key);
                    }  
              }
            
            return "";
          }
        
        /**
         * Uses the same matching steps as getVmClientRDP, with TypeId in place of the hypervisor
         * id and _consolePath as the source.
         */
        public static String getVmClientPath(String TypeId, String name, String version, String bits, String serverVersion)
          {
            boolean isFound; // current os bits no. need to in the list
            String client_path = "";
            
            if (_consolePath.size() <= 0)
              return "";
            
            for (String key : _consolePath.keySet())
              {
                isFound = false;
                
                // key = [hypervisor]	[name]	[version]	[bitsize list]	[option]	[server version]
                //        esxi         win           ex. *.*, 2.0-3.0, platform 2.0-*.*
                client_path = "";
                String[] items = key.split("\t");
                if (items.length >= 5)
                  if (!items[0].equalsIgnoreCase(TypeId))
                    continue;
                  else if (!items[1].equalsIgnoreCase(name))
                    continue;
                  else
                    {
                      String[] bits_list = items[3].split(",");
                      for (int i=0; i<bits_list.length; i++)
                        if (bits_list[i].trim().equalsIgnoreCase(bits))
                          {
                            isFound = true;
                            break;
                          }
                      if (!isFound)
                        continue;            
                      
                      if (!isMatchedVersion(items[2].trim(), version))
                        continue;
                      
                      // Also check server version
                      if (items.length > 5)
                        {
                          String serverRange = items[5].trim();
                          if (!serverRange.isEmpty() && !isMatchedVersion(serverRange, serverVersion))
                            continue;
                        }
                      client_path = _consolePath.get(key);
                      // Stops at the first match in iteration order; if nothing matches, the
                      // result stays empty.
                      break;
                    }  
              }
            
            return client_path;
          }
     
        public static void LoadVMClientConfig(String configPath)
          {
            try 
              {
                // All state is cleared before the file is checked, so a missing or unparsable file
                // leaves IsLoaded false.
                _lastVM = "";
                _tree.clear();
                _consolePath.clear();
                _consoleRDP.clear();
                File xmlfile = new File(configPath); 
                if (!xmlfile.exists())
                  {
                    System.out.println("\nFile does not exist: " + configPath);
                    return;
                  }
                
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs are resolved
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = dbFactory.newDocumentBuilder();
                Document doc = builder.parse(xmlfile);
                // optional, but recommended
                doc.getDocumentElement().normalize();
                
                // Reading starts from the document node, so the root element goes through the same
                // recursion as every other element.
                if (doc.hasChildNodes())
                  ReadChildNodes(doc.getChildNodes());
                
              } 
            catch (Exception e) 
              {
                // An exception raised while reading, such as one from a client_os without a
                // required attribute, ends the load here and keeps the entries stored before it.
                e.printStackTrace();
              }
          }
        
        /**
         * Visits element children depth first and returns true if it found at least one. The
         * caller treats false as meaning its own node is a leaf and takes that node's text.
         */
        private static boolean ReadChildNodes(NodeList node_list)
          {
            // vm_type "Hypervisor"
            // bitsize 32, 64
            // version1.0, 1.1, 4.0 ~ 4.5
            // client_os "jre runtime 1.6.x" platform="Windows_32bit"
            boolean hasNode = false;
            for (int count = 0; count < node_list.getLength(); count++) {

               Node tmp_node = node_list.item(count);

               // make sure it's element node.
               if (tmp_node.getNodeType() == Node.ELEMENT_NODE) {
                  hasNode = true;
                  // get node name and value
                  String nname = tmp_node.getNodeName();
                  String nvalue = "";
                  NamedNodeMap attrs = null;
                  if (tmp_node.hasAttributes()) {
                     // get attributes names and values
                     attrs = tmp_node.getAttributes();
                     // This loop reads only the id of vm_type elements; attrs is kept for the
                     // client_os branch below.
                     for (int i = 0; i < attrs.getLength(); i++) 
                       {
                         Node attr = attrs.item(i);
                         // read id 
                         if (nname.equalsIgnoreCase("vm_type"))
                           {
                             if (attr.getNodeName().equalsIgnoreCase("id"))
                               {
                                 _lastVM = attr.getNodeValue().trim();
                               }
                           }
                       }
                  }

                  nvalue = "";

                  // Text content is taken only when the node has no element children, so a
                  // client_os with nested elements stores an empty path.
                  if (tmp_node.hasChildNodes()) 
                    {
                      _tree.add(tmp_node.getNodeName());

                      // loop again if has child nodes
                      if (!ReadChildNodes(tmp_node.getChildNodes()))
                        nvalue = tmp_node.getTextContent().trim().replace("\t","").replace("\r","").replace("\n","");
                      
                      // Pops the name pushed above so the stack again matches the current depth.
                      _tree.remove(_tree.size()-1);
                    }
                  // Requires the name, version, bitsize and option attributes. A missing one, or
                  // no attributes at all, throws a NullPointerException that stops the whole load.
                  if ( nname.equalsIgnoreCase("client_os"))
                    {
                      //  key = vm_type id, name, version, bitsize, option and server_version, separated by tabs
                      String key = _lastVM + "\t";
                      
                      // Get "name" 
                      key += attrs.getNamedItem("name").getNodeValue() + "\t";
                      // Get "version" 
                        key += attrs.getNamedItem("version").getNodeValue() + "\t";
                      // Get "bitsize" 
                        key += attrs.getNamedItem("bitsize").getNodeValue() + "\t";
                      // Get "option"
                        key += attrs.getNamedItem("option").getNodeValue() + "\t";
                      
                      //Get "server_version" 
                      if ( attrs.getNamedItem("server_version") != null)
                          key += attrs.getNamedItem("server_version").getNodeValue();  
                      
                      // For example, id esxi, name win, version 2.0-3.0, bitsize 32,64, option x
                      // and no server_version give "esxi\twin\t2.0-3.0\t32,64\tx\t". Lowercasing
                      // makes keys that differ only in case collide, and a later duplicate
                      // replaces the earlier value.
                      _consolePath.put(key.toLowerCase(), nvalue);
                      
                      String loaderName = "";
                      //Get "freerdp" 
                      if ( attrs.getNamedItem("freerdp") != null)
                            loaderName = attrs.getNamedItem("freerdp").getNodeValue();
                      // Uses the same key as the _consolePath entry just written, so both maps
                      // hold the same key set.
                      _consoleRDP.put(key.toLowerCase(), loaderName);
                    }
               }
            }
    
            return hasNode;
          }
    }
