/*
 * Tests that a node's settings become parameters of the install command. The first test installs a
 * node and reads its detailed service record back through display services to check the properties
 * it carries. The second inspects the global and command parameters that the command builds,
 * without running it.
 */
package com.tibco.ep.dtm.management;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DtmInstallNodeCommandTest
{
    @AfterEach
    void removeNodes()
    {
        StubInstallation.removeAll();
    }

    @Test
    void nodeSettingsBecomeInstallParameters()
    {
        String name = "A." + StubInstallation.cluster();
        DtmContext context = StubInstallation.context();
        DtmNode node = new DtmNode(name, context);
        int port = StubInstallation.port();
        node.setAdministrationPort(port);
        node.setHostName("localhost");
        node.setDiscoveryPort(54321);
        node.addDiscoveryHost("h1");
        node.addDiscoveryHost("h2");
        // Installing through StubInstallation records the node, so @AfterEach removes it.
        StubInstallation.install(node, Map.of("deploydirectories", "/deploy"));

        Recorder recorder = StubInstallation.run(new DtmDisplayServicesCommand(context),
                                                 Map.of("servicename", name, "detailed", "true"));
        // Column 3 holds the properties sorted by name; the discovery hosts are joined by commas
        // in the order they were added, and buildtype shows PRODUCTION though the test never sets
        // it.
        assertEquals("adminhost=localhost adminport=" + port + " buildtype=PRODUCTION deploydirectories=/deploy"
                     + " discoveryhosts=h1,h2 discoveryport=54321 nodename=" + name + " state=Stopped",
                     recorder.results().get(0).getResultSet().getRow(0).getColumn(3));

        DtmNode other = new DtmNode("B." + StubInstallation.cluster(), context);
        // A nodename parameter that names a node other than the command's own is refused, and
        // execute itself throws.
        assertThrows(IllegalArgumentException.class,
                     () -> new DtmInstallNodeCommand(other).execute(new HashMap<>(Map.of("nodename", name)), new Recorder()));
    }

    @Test
    void installTakesNoConnectionGlobalsAndKeepsTheCallersBuildType()
    {
        DtmNode node = new DtmNode("A.X", StubInstallation.context(), "alice", "secret");
        node.setAdministrationPort(2000);
        node.setHostName("localhost");
        node.setKeystore(StubInstallation.PATH);
        DtmInstallNodeCommand command = new DtmInstallNodeCommand(node);

        // With true, the globals hold only the credentials; the admin port, host and keystore set
        // on the node do not appear.
        assertEquals(Map.of("username", "alice", "password", "secret"), command.getGlobalParameters(true, new HashMap<>()));
        // updateParameters adds the node name, port and host as strings, and leaves the caller's
        // buildtype of DEVELOPMENT in place.
        assertEquals(Map.of("nodename", "A.X", "adminport", "2000", "adminhost", "localhost", "buildtype", "DEVELOPMENT"),
                     command.updateParameters(new HashMap<>(Map.of("buildtype", "DEVELOPMENT"))));
    }
}
