/*
 * Tests of displaying and browsing services. Each scenario runs twice: once as is, and once with
 * the IN_NODE system property set, which switches the commands to the in-node path. Display checks
 * lookup by name, the type, address and property filters, showproperty, and refusal of bad
 * parameters. Browse watches a node being added, started and removed, then checks that a bounded
 * browse ends by itself. Teardown clears the property and removes all nodes.
 */
package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.ServiceRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Display and browse services, outside a node through the admin executable and inside a node
 * through discovery.
 */
class DtmServicesCommandTest
{
    @AfterEach
    void removeNodes()
    {
        // The property is cleared first, so a test that fails midway still leaves the next one
        // running outside a node.
        System.clearProperty(IN_NODE);
        StubInstallation.removeAll();
    }

    @Test
    void displayServicesOutsideANode()
    {
        displayServices();
    }

    @Test
    void displayServicesInsideANode()
    {
        System.setProperty(IN_NODE, "test");
        displayServices();
    }

    @Test
    void browseServicesOutsideANode() throws InterruptedException
    {
        browseServices();
    }

    @Test
    void browseServicesInsideANode() throws InterruptedException, IOException
    {
        System.setProperty(IN_NODE, "test");
        browseServices();

        // A discovery failure during the browse fails it.
        Path broken = Files.createDirectories(ServiceRecord.directory().resolve("broken.properties"));
        try {
            Recorder failed = StubInstallation.run(new DtmBrowseServicesCommand(StubInstallation.context()),
                                                   Map.of("iterations", "2", "interval", "1"));
            assertEquals(1, failed.m_rc, failed.events().toString());
        } finally {
            Files.delete(broken);
        }
    }

    private static void displayServices()
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);
        // The network address that a node's service row must hold, built from its administration
        // port.
        String address = "dtm-adm://localhost:" + node.getAdministrationPort();

        DtmResults byName = display(Map.of("servicename", name));
        assertEquals(List.of("Service Name", "Service Type", "Network Address"), byName.getHeaders().getColumns());
        assertEquals(List.of(List.of(name, "node", address)), rows(byName));
        // The "Service Name" column maps back to the servicename parameter, so a row can name its
        // service in a later command.
        assertEquals("servicename", byName.getIdentifierColumns().get(0).getCommandParameterName());

        // Type, address and property filters combine; showproperty adds a Properties column with
        // only the state property.
        DtmResults filtered = display(Map.of("servicetype", "node", "serviceaddress", address,
                                             "properties", "nodename=" + name + ",state=Stopped", "showproperty", "state"));
        assertEquals("Properties", filtered.getHeaders().getColumn(3));
        assertEquals(List.of(List.of(name, "node", address, "state=Stopped")), rows(filtered));

        // A property filter that matches nothing gives an empty result with return code 0, not a
        // failure.
        assertEquals(List.of(), rows(display(Map.of("servicename", name, "properties", "state=Started"))));

        Recorder unknown = StubInstallation.run(new DtmDisplayServicesCommand(StubInstallation.context()), Map.of("bogus", "1"));
        assertEquals(1, unknown.m_rc);
        // The error must come just before the final event of the failed run.
        assertTrue(unknown.events().get(unknown.events().size() - 2).startsWith("error "), unknown.events().toString());
        // A properties filter without "=" is refused with return code 1.
        assertEquals(1, StubInstallation.run(new DtmDisplayServicesCommand(StubInstallation.context()),
                                             Map.of("properties", "state")).m_rc);
    }

    private static void browseServices() throws InterruptedException
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);
        List<String> seen = List.of(name, "node", "dtm-adm://localhost:" + node.getAdministrationPort());
        DtmBrowseServicesCommand command = new DtmBrowseServicesCommand(StubInstallation.context());
        Recorder recorder = new Recorder();
        // execute returns while the browse goes on in a pass every second; with no iterations set
        // it runs until cancelled.
        command.execute(new HashMap<>(Map.of("properties", "nodename=" + name, "showproperty", "state", "interval", "1")), recorder);

        // awaitRow searches every row received so far; the node shows as Added, then Changed once
        // started, and Removed still carries its last known state, Started.
        recorder.awaitRow(row -> row.getColumns().equals(browsed("Added", seen, "state=Stopped")));
        StubInstallation.run(new DtmCommand("start", "node", node), null);
        recorder.awaitRow(row -> row.getColumns().equals(browsed("Changed", seen, "state=Started")));
        StubInstallation.run(new DtmCommand("remove", "node", node), null);
        recorder.awaitRow(row -> row.getColumns().equals(browsed("Removed", seen, "state=Started")));
        assertEquals(List.of("Browsed State", "Service Name", "Service Type", "Network Address", "Properties"),
                     recorder.results().get(0).getHeaders().getColumns());
        command.cancel();
        assertEquals(DtmCommand.COMMAND_CANCELED, command.waitForCompletion());

        // One pass of two seconds, then the browse ends by itself; the service name leaves another
        // node of the cluster out.
        String cluster = StubInstallation.cluster();
        StubInstallation.install("I." + cluster);
        StubInstallation.install("J." + cluster);
        long started = System.currentTimeMillis();
        Recorder counted = StubInstallation.run(new DtmBrowseServicesCommand(StubInstallation.context()),
                                                Map.of("iterations", "1", "interval", "2", "servicename", "I." + cluster));
        assertEquals(1, counted.results().size(), counted.events().toString());
        assertEquals(List.of(List.of("Added", "I." + cluster)),
                     rows(counted.results().get(0)).stream().map(row -> row.subList(0, 2)).toList());
        assertEquals(0, counted.m_rc);
        // The 3.5-second bound leaves room for one two-second pass but not for two.
        assertTrue(System.currentTimeMillis() - started < 3500, "more than one pass");
        // The test polls for up to five seconds, because the watch thread may end slightly after
        // the command has completed.
        for (int i = 0; i < 50 && browsing(); ++i) {
            Thread.sleep(100);
        }
        assertFalse(browsing(), "the ended browse still watches");

        // Browse also refuses a properties filter without "=", with return code 1.
        assertEquals(1, StubInstallation.run(new DtmBrowseServicesCommand(StubInstallation.context()),
                                             Map.of("properties", "state", "iterations", "1")).m_rc);
    }

    private static DtmResults display(Map<String, String> parameters)
    {
        Recorder recorder = StubInstallation.run(new DtmDisplayServicesCommand(StubInstallation.context()), parameters);
        assertEquals(0, recorder.m_rc, recorder.events().toString());
        return recorder.results().get(0);
    }

    private static List<List<String>> rows(DtmResults results)
    {
        return results.getResultSet().getRows().stream().map(DtmRow::getColumns).toList();
    }

    /**
     * @return whether a discovery browse of this process still watches
     */
    private static boolean browsing()
    {
        // The test spots a running browse only by a live thread named "Browse".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("Browse"));
    }

    /**
     * The expected browse row: the browsed state, then name, type and address, then the properties
     * text.
     */
    private static List<String> browsed(String state, List<String> service, String properties)
    {
        List<String> row = new ArrayList<>(List.of(state));
        row.addAll(service);
        row.add(properties);
        return row;
    }

    /**
     * Any value of this system property puts the commands on the in-node path, per the class
     * comment.
     */
    private static final String IN_NODE = "com.kabira.platform.build";
}
