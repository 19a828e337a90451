/*
 * Drives one node through its whole life against the stub installation. Each step builds a
 * management command and hands it to run, which starts the command with a Printer for progress and
 * blocks until it returns, so the steps happen strictly one after another. The node is installed,
 * started, shown by name and has its services displayed. HelloFragment is then deployed to it by
 * class name, the node target's commands are listed from its help, and the node is stopped and
 * removed.
 */
package example;

import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDeployFragmentCommand;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmDisplayServicesCommand;
import com.tibco.ep.dtm.management.DtmInstallNodeCommand;
import com.tibco.ep.dtm.management.DtmNode;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;
import com.tibco.ep.dtm.management.reflect.DtmTarget;

import java.nio.file.Paths;

/**
 * A caller of the management library, run against the installation under stubs/installation: it
 * installs and starts a node, shows it, displays the services, deploys a fragment to the node,
 * lists the node target's commands, then stops and removes the node.
 */
public final class Example
{
    public static void main(String[] args)
    {
        DtmContext context = new DtmContext(Paths.get("stubs", "installation").toAbsolutePath());
        // Adds target/classes to the context's resource search path; this directory holds the
        // example's compiled classes, such as HelloFragment.
        context.addResourceSearchPath(Paths.get("target", "classes").toAbsolutePath());
        DtmNode node = new DtmNode(NODE, context);
        // With an administration port set, commands on this node address it by port 5599 rather
        // than by service name.
        node.setAdministrationPort(5599);

        run("install node", new DtmInstallNodeCommand(node));
        run("start node", new DtmCommand("start", "node", node));
        System.out.println("state: " + node.getState());
        // Uses a destination made from the name rather than the node object, so the node is
        // reached through discovery.
        run("display node " + NODE, new DtmCommand("display", "node", new DtmDestination(NODE, context)));
        run("display services", new DtmDisplayServicesCommand(context));
        run("deploy " + HelloFragment.class.getName(),
            new DtmDeployFragmentCommand(DtmDeployFragmentCommand.FragmentType.JAVA, HelloFragment.class.getName(), node));
        // Picks the node target as described by the source named NODE.
        DtmTarget target = DtmTarget.getTarget(node, "node").getTargets().get(NODE);
        System.out.println("== commands of the node target: " + target.getCommands().keySet());
        run("stop node", new DtmCommand("stop", "node", node));
        run("remove node", new DtmCommand("remove", "node", node));
    }

    private static void run(String step, DtmCommand command)
    {
        System.out.println("== " + step);
        // Null means no command parameters; waitForCompletion then gives the command's return
        // code, 0 on success.
        command.execute(null, new Printer());
        System.out.println("return code " + command.waitForCompletion());
    }

    /**
     * Prints what reaches it.
     */
    private static final class Printer implements IDtmProgress
    {
        @Override
        public void start()
        {
        }

        @Override
        public void results(DtmResults results)
        {
            System.out.print(results.prettyPrint());
        }

        @Override
        public void status(String source, String message)
        {
            System.out.println(source + ": " + message);
        }

        @Override
        public void error(String source, String message)
        {
            System.out.println("error " + source + ": " + message);
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public void complete()
        {
        }
    }

    /**
     * The name joins node A and cluster Example, so a destination named Example would reach every
     * node of that cluster.
     */
    private static final String NODE = "A.Example";
}
