/*
 * Connects to a blade chassis management controller and prints what it reports. main reads host,
 * port, user name and password from the arguments, builds one ConnectionInfo and passes it to one
 * of four test methods chosen by an optional fifth argument. Each test wraps an SSH or telnet
 * transport, with its own timeout argument, in a controller object. It calls connect, queries
 * chassis and bay data, and disconnects in a finally block so the session closes even when a query
 * throws. Table results are printed one line per row by printTable.
 */
package tw.com.obterel.bladeserver.examples;

import java.io.IOException;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.swing.table.TableModel;

import tw.com.obterel.bladeserver.BayEmptyException;
import tw.com.obterel.bladeserver.BayOutOfRangeException;
import tw.com.obterel.bladeserver.BladeBay;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.InsufficientPrivilegeException;
import tw.com.obterel.bladeserver.dell.CMC;
import tw.com.obterel.bladeserver.hp.OA;
import tw.com.obterel.bladeserver.ibm.AMM;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class BLDMain {
    /**
     * Uses SSH with a timeout argument of 10000. The blade queries use the first listed bay, so a
     * chassis reporting no bays makes bays.get(0) throw IndexOutOfBoundsException, and the finally
     * block still disconnects.
     */
    public static void testAmm(ConnectionInfo info) throws IOException, AuthenticationException, InsufficientPrivilegeException, BayEmptyException, BayOutOfRangeException {
        SshInterface ssh = new SshInterface(info, 10000);
        AMM amm = new AMM(ssh);
        amm.connect();
        try {
            List<BladeBay> bays = amm.getBladeBays();
            System.out.println("getChassisName-" + amm.getChassisName());
            System.out.println(bays);
            printTable(amm.getTemperature());
            printTable(amm.getVoltage());
            printTable(amm.getBladeTemperature(bays.get(0)));
            printTable(amm.getBladeVoltage(bays.get(0)));
        } finally {
            amm.disconnect();
        }
    }

    /**
     * Uses the same controller class as testCmc but over telnet, with a timeout argument of 30000.
     * It prints every bay's index, UUID, name and power state between marker lines.
     */
    public static void testCmcTelnet(ConnectionInfo info) throws IOException, AuthenticationException, InsufficientPrivilegeException, BayEmptyException, BayOutOfRangeException {
        TelnetInterface telnet = new TelnetInterface(info, 30000);
        CMC cmc = new CMC(telnet);
        cmc.connect();
        try {
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" );
            System.out.println("getChassisUuid-" + cmc.getChassisUuid());
            System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" );
            System.out.println("getChassisName-" + cmc.getChassisName());
            System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
            List<BladeBay> cmcList = cmc.getBladeBays();
            System.out.println("CMCList Length is :"+cmcList.size());
            for(int i=0;i<cmcList.size();i++){
                System.out.println(i);
                BladeBay bb0 = cmcList.get(i);
                System.out.println(bb0.getBayIndex());
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" );
                System.out.println("getBladeServerUuid-"+bb0.getBladeUuid());
                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" );
                System.out.println("getBladeServerName-"+bb0.getBladeName());
                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" );
                // getstatus() must return non-null here, because name() is called on its result.
                System.out.println("getBladePowerState-"+bb0.getstatus().name());
                System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
            }
        } finally {
            cmc.disconnect();
        }
        // Printed only when nothing escaped the try block, since this line sits after it.
        System.out.println("Success Complete");
    }

    /**
     * Uses SSH with a timeout argument of 30000 and prints the bay list through its toString
     * rather than field by field.
     */
    public static void testCmc(ConnectionInfo info) throws IOException, AuthenticationException, InsufficientPrivilegeException, BayEmptyException, BayOutOfRangeException {
        SshInterface ssh = new SshInterface(info, 30000);
        CMC cmc = new CMC(ssh);
        cmc.connect();
        try {
            System.out.println("getChassisUuid-" + cmc.getChassisUuid());
            System.out.println("getChassisName-" + cmc.getChassisName());
            System.out.println(cmc.getBladeBays());
            printTable(cmc.getTemperature());
        } finally {
            cmc.disconnect();
        }
    }

    public static void testOa(ConnectionInfo info) throws IOException, AuthenticationException,
            InsufficientPrivilegeException, BayEmptyException, BayOutOfRangeException {
        SshInterface ssh = new SshInterface(info, 10000);
        OA oa = new OA(ssh);
        oa.connect();
        try {
            System.out.println("getChassisName-" + oa.getChassisName());
            System.out.println("getChassisUuid-" + oa.getChassisUuid());

            printTable(oa.getTemperature());
            printTable(oa.getVoltage());

            // Each bay prints its toString and then its power status, and bays are visited in the
            // order getBladeBays returns them.
            for (BladeBay bb : oa.getBladeBays()) {
                System.out.println(bb);
                System.out.println("Power status: " + bb.getstatus());
            }

            // Passes a BladeBay built here from literal values instead of one taken from
            // getBladeBays, so this query does not depend on what the bay listing returned.
            printTable(oa.getBladeTemperature(new BladeBay(1, true, "XX", "YY")));

            System.out.println("MT owners: " + oa.getMTOwners());
        } finally {
            oa.disconnect();
        }
    }

    /**
     * Prints each row as "column: value" pairs separated by two spaces, and trim removes the
     * trailing separator. For example, a row with columns Name and Value holding CPU and 40 prints
     * "Name: CPU  Value: 40". A model with zero rows prints nothing.
     */
    private static void printTable(TableModel tm) {
        for (int r = 0; r < tm.getRowCount(); r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < tm.getColumnCount(); c++)
                sb.append(tm.getColumnName(c)).append(": ").append(tm.getValueAt(r, c)).append("  ");
            System.out.println(sb.toString().trim());
        }
    }

    public static void main(String[] args) throws IOException, AuthenticationException,
            InsufficientPrivilegeException, BayEmptyException, BayOutOfRangeException {
        // With fewer than four arguments, it prints usage text and returns without creating any
        // connection.
        if(args.length<4) {
            System.out.println("Usage: [IP] [Port] [User name] [Password] [amm|cmc|oa|cmctelnet (default)]");
            System.out.println("Dell DRAC 5: 10.3.164.184 22 admin admin");
            System.out.println("DELL M1000: 10.3.164.173 22 root calvin");
            System.out.println("HP c3000: 10.3.164.195 22 Administrator password");
            System.out.println("IBM Example: 10.3.166.29 22 USERID PASSW0RD");
            System.out.println("SN0116: 10.3.164.171 22 administrator password");
            return ;
        }
        String host = args[0];
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, which ends the
        // program before any connection is made.
        int port = Integer.parseInt(args[1]);
        String username = args[2];
        String password = args[3];
        
        ConnectionInfo info = new ConnectionInfo(host, port, username, password,"Login:","Password:");
        // Matching is exact and case-sensitive. A missing fifth argument, or any value other than
        // amm, cmc or oa (for example "AMM"), runs testCmcTelnet.
        String test = args.length > 4 ? args[4] : "cmctelnet";
        if (test.equals("amm"))
            BLDMain.testAmm(info);
        else if (test.equals("cmc"))
            BLDMain.testCmc(info);
        else if (test.equals("oa"))
            BLDMain.testOa(info);
        else
            BLDMain.testCmcTelnet(info);
    }

}
