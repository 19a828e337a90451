/*
 * Tests of deploying a Java fragment to a node. Each test installs a node in a fresh cluster,
 * starts it, and then deploys FragmentMain from target/test-classes. Execution options choose the
 * fragment's exit code or make it sleep. The fragment's output reaches the listener with the node
 * name as source: a plain stdout line as status, a timestamped line as a log event, and stderr as
 * an error. @AfterEach removes every installed node so later runs reuse no names or ports.
 */
package com.tibco.ep.dtm.management;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.List;

import static com.tibco.ep.dtm.management.DtmDeployFragmentCommand.FragmentType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtmDeployFragmentCommandTest
{
    @AfterEach
    void removeNodes()
    {
        StubInstallation.removeAll();
    }

    @Test
    void fragmentRunsOnTheNode()
    {
        DtmNode node = startedNode();
        String name = node.getName();
        Recorder recorder = StubInstallation.run(deploy(node, "-Dfragment.exit=0"), null);

        assertEquals(0, recorder.m_rc);
        List<String> events = recorder.events();
        // containsAll ignores order and any other events, so the strict order check is only that
        // complete is the very last event.
        assertTrue(events.containsAll(List.of("status dtm: Deploying on node " + name,
                                              "status " + name + ": arguments one two",
                                              "log " + name + ": 2026-12-17 10:00:00.000 [main] INFO fragment.Main - started",
                                              "error " + name + ": plain error")), events.toString());
        assertEquals("complete", events.get(events.size() - 1));
    }

    @Test
    void nonZeroExitFailsWithItsCode()
    {
        DtmNode node = startedNode();
        Recorder recorder = StubInstallation.run(deploy(node, "-Dfragment.exit=3"), null);
        // The fragment's exit code 3 becomes the command's return code, and the run ends with an
        // error naming the node followed by "failed 3".
        assertEquals(3, recorder.m_rc);
        List<String> events = recorder.events();
        assertEquals(List.of("error " + node.getName() + ": com.kabira.platform.management.Exit:[" + node.getName()
                             + "] fragment exited with code 3", "failed 3"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    void cancelEndsTheFragment() throws InterruptedException
    {
        DtmNode node = startedNode();
        DtmDeployFragmentCommand command = deploy(node, "-Dfragment.sleep=true");
        Recorder recorder = new Recorder();
        command.execute(null, recorder);
        // Waiting for the arguments line shows that the fragment is running, and fragment.sleep
        // keeps it alive for 60 seconds, so cancel reaches a live fragment.
        recorder.awaitEvent("status " + node.getName() + ": arguments one two");
        command.cancel();
        // The result is COMMAND_CANCELED rather than any exit code of the fragment, and the
        // listener also gets cancel.
        assertEquals(DtmCommand.COMMAND_CANCELED, command.waitForCompletion());
        assertTrue(recorder.events().contains("cancel"));
    }

    @Test
    void nodeThatIsNotStartedIsRefused()
    {
        DtmNode node = StubInstallation.install("A." + StubInstallation.cluster());
        Recorder recorder = StubInstallation.run(deploy(node, "-Dfragment.exit=0"), null);
        // The node is installed but never started, so the deploy is refused with return code 1,
        // and these two events are the only ones: no "Deploying" status reaches the listener.
        assertEquals(List.of("error " + node.getName() + ": com.kabira.platform.management.Exit:[" + node.getName()
                             + "] node is not started", "failed 1"), recorder.events());
    }

    @Test
    void fragmentTypeThatRequiresItsTargetRefusesAnother()
    {
        DtmDestination destination = new DtmDestination("A.X", StubInstallation.context());
        // LIVEVIEW and TCS each accept only their own target name, while EVENTFLOW takes any class
        // name.
        assertThrows(IllegalArgumentException.class, () -> new DtmDeployFragmentCommand(FragmentType.LIVEVIEW, "tcs", destination));
        assertThrows(IllegalArgumentException.class, () -> new DtmDeployFragmentCommand(FragmentType.TCS, "liveview", destination));
        new DtmDeployFragmentCommand(FragmentType.LIVEVIEW, "liveview", destination);
        new DtmDeployFragmentCommand(FragmentType.EVENTFLOW, "any.Main", destination);
    }

    private static DtmNode startedNode()
    {
        // The cluster is fresh for each call, so the node name is unique in this run; the test
        // fails here unless start returns 0.
        DtmNode node = StubInstallation.install("A." + StubInstallation.cluster());
        assertEquals(0, StubInstallation.run(new DtmCommand("start", "node", node), null).m_rc);
        return node;
    }

    private static DtmDeployFragmentCommand deploy(DtmNode node, String option)
    {
        // The search path lets the deploy find the compiled FragmentMain; it is made absolute
        // because the context refuses relative paths.
        node.getContext().addResourceSearchPath(Paths.get("target", "test-classes").toAbsolutePath());
        DtmDeployFragmentCommand command = new DtmDeployFragmentCommand(FragmentType.JAVA, FragmentMain.class.getName(), node);
        // The option becomes a JVM system property of the fragment, which FragmentMain reads to
        // pick its exit code or to sleep.
        command.setExecutionOptions(List.of(option));
        command.setFragmentArguments(List.of("one", "two"));
        return command;
    }
}
