/*
 * Connects to a VMware hypervisor using the address, user name and password given on the command
 * line, then prints the hypervisor's details. It then walks the whole inventory tree depth-first
 * from the root entity with an explicit stack. Along the way it prints each host system and
 * virtual machine it finds and remembers the last entity named XP-SP3. After the walk it prints
 * that entity's managed object id, and it disconnects whether the walk succeeds or throws.
 */
package tw.com.obterel.virtualization.examples;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Stack;

import javax.naming.AuthenticationException;

import tw.com.obterel.virtualization.AtenHypervisor;
import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.VMwareHostSystem;
import tw.com.obterel.virtualization.vmware.VMwareHypervisor;
import tw.com.obterel.virtualization.vmware.VMwareVirtualMachine;

public class VMMain {

    public static void main(String[] args) throws MalformedURLException, ConnectException, AuthenticationException, InterruptedException, IOException {
        // All three arguments are required, because the code reads args[0] to args[2] directly.
        // Passing fewer prints the usage line and exits without connecting.
        if (args.length < 3) {
            System.out.println("Usage: [Address] [User name] [Password]");
            return;
        }

        URL url = new URL(args[0]);
        String username = args[1];
        String password = args[2];

        AtenHypervisor hypervisor = new VMwareHypervisor();

        // The connect call sits outside the try, so disconnect in the finally block runs only once
        // a connection has been made.
        hypervisor.connect(url, username, password);
        try {
            AtenManagedEntity atenManagedEntity = null;
        
            System.out.println("Hypervisor name: " + hypervisor.getName());
            // These casts hold only because the hypervisor was created as a VMwareHypervisor a few
            // lines above.
            System.out.println("Hypervisor type: " + ((VMwareHypervisor) hypervisor).getType());
            System.out.println("Hypervisor version: " + ((VMwareHypervisor) hypervisor).getMajorVersion());
            System.out.println("Hypervisor UUID: " + hypervisor.getUuid());
            System.out.println("Ticket: " + ((VMwareHypervisor) hypervisor).acquireCloneTicket());

            // Depth-first walk of the inventory tree
            Stack<AtenManagedEntity> stack = new Stack<AtenManagedEntity>();
            stack.push(hypervisor.getRootManagedEntity());

            while (!stack.isEmpty()) {
                AtenManagedEntity current = stack.pop();

                // The check runs for every visited entity, so if several share the name, the last
                // one popped wins.
                if(current.getName().equals("XP-SP3")){
                    atenManagedEntity = current;
                }

                // Only host systems and virtual machines are printed, and only they have getUuid
                // called on them. Clusters, compute resources, data centers and folders throw
                // UnsupportedOperationException from getUuid.
                if (current instanceof VMwareHostSystem) {
                    String hsName = current.getName();
                    String hsUUID = current.getUuid();

                    String hsType = ((VMwareHostSystem) current).getType().toString();
                    String hsMajor = ((VMwareHostSystem) current).getMajorVersion();

                    String message = String.format(
                            "%s is a HostSystem running %s %s and has a UUID %s",
                            hsName, hsType, hsMajor, hsUUID);
                    System.out.println(message);
                } else if (current instanceof VMwareVirtualMachine) {
                    String vmName = current.getName();
                    String vmUUID = current.getUuid();

                    String vmVersion = ((VMwareVirtualMachine) current).getVersion();

                    String message = String.format(
                            "%s is a VirtualMachine (verion %s) and has a UUID %s",
                            vmName, vmVersion, vmUUID);
                    System.out.println(message);
                }

                // Entities with no children either return an empty list or return null. The null
                // check keeps a null result from being iterated.
                if (current.getChildren() != null) {
                    List<AtenManagedEntity> children = current.getChildren();
                    // Push in reverse so children are visited in their original order
                    for (int i = children.size(); i > 0; i--) {
                        stack.push(children.get(i - 1));
                    }
                }
            }
        
            // The result stays null when no entity is named XP-SP3, and then nothing is printed.
            if (atenManagedEntity != null)
                System.out.println(((VMwareVirtualMachine) atenManagedEntity).getMoId());
        } finally {
            hypervisor.disconnect();
        }
    }
}
