package com.tibco.ep.dtm.management;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The admin executable stand-in under stubs/installation, with node names and administration ports
 * unique to this run. Every node installed through it is removed by {@link #removeAll()}.
 */
final class StubInstallation
{
    static final Path PATH = Paths.get("stubs", "installation").toAbsolutePath();

    /**
     * @return a context of the stand-in installation
     */
    static DtmContext context()
    {
        return new DtmContext(PATH);
    }

    /**
     * @return a cluster name no other node of this run or another has
     */
    static String cluster()
    {
        return "C" + RUN + "x" + s_next.incrementAndGet();
    }

    /**
     * @param node the node to install, with its settings
     * @param parameters further install parameters, or null
     */
    static void install(DtmNode node, Map<String, String> parameters)
    {
        Recorder recorder = new Recorder();
        DtmInstallNodeCommand command = new DtmInstallNodeCommand(node);
        command.execute(parameters == null ? null : new HashMap<>(parameters), recorder);
        assertEquals(0, command.waitForCompletion(), recorder.events().toString());
        s_installed.add(node);
    }

    /**
     * @param name the node name
     * @return a new installed node with its own administration port
     */
    static DtmNode install(String name)
    {
        DtmNode node = new DtmNode(name, context());
        node.setAdministrationPort(port());
        install(node, null);
        return node;
    }

    /**
     * @return an administration port no other node of this run has
     */
    static int port()
    {
        return 20000 + (int) ((RUN * 64 + s_next.incrementAndGet()) % 40000);
    }

    /**
     * Run a command to its end.
     *
     * @param command the command
     * @param parameters its parameters, or null
     * @return what reached the listener, with the return code
     */
    static Recorder run(DtmCommand command, Map<String, String> parameters)
    {
        Recorder recorder = new Recorder();
        command.execute(parameters == null ? null : new HashMap<>(parameters), recorder);
        recorder.m_rc = command.waitForCompletion();
        return recorder;
    }

    /**
     * Remove every node installed through this class.
     */
    static void removeAll()
    {
        for (DtmNode node : s_installed) {
            run(new DtmCommand("remove", "node", node), null);
        }
        s_installed.clear();
    }

    private static final long RUN = ProcessHandle.current().pid();
    private static final AtomicInteger s_next = new AtomicInteger();
    private static final List<DtmNode> s_installed = new ArrayList<>();
}
