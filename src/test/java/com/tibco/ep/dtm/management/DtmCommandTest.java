/*
 * Exercises the management DtmCommand against the stub installation. Tests install nodes named A.
 * or B. plus a cluster from StubInstallation.cluster, and run commands through
 * StubInstallation.run or through execute and waitForCompletion. They then check the Recorder's
 * event strings, results and return code. Event order is part of what is checked: start comes
 * first, then results, status or error lines, then complete on success or failed with the code on
 * failure.
 */
package com.tibco.ep.dtm.management;

import com.tibco.ep.security.token.IToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtmCommandTest
{
    /**
     * Runs after each test, so the nodes one test installs are gone before the next test starts.
     */
    @AfterEach
    void removeNodes()
    {
        StubInstallation.removeAll();
    }

    @Test
    void displayNodeByAdministrationPort()
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);
        Recorder recorder = StubInstallation.run(new DtmCommand("display", "node", node), null);

        assertEquals(0, recorder.m_rc);
        // A successful display yields exactly one results delivery between start and complete.
        assertEquals(List.of("start", "results", "complete"), recorder.events());
        DtmResults results = recorder.results().get(0);
        assertEquals(name, results.source());
        // The first column holds the source as "[name]"; the rest are the node's fields.
        assertEquals(List.of("[" + name + "]", "Node Name", "Node State", "Administration Port", "Build Type"),
                     results.getHeaders().getColumns());
        // Column types follow the headers one for one, and the administration port is the only INT
        // column.
        assertEquals(List.of(ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.INT, ColumnType.STRING),
                     results.getColumnTypes());
        DtmIdentifierColumn identifier = results.getIdentifierColumns().get(0);
        // The identifier column is Node Name at index 1, tied to the command parameter
        // servicename.
        assertEquals(List.of("Node Name", 1, "servicename"),
                     List.of(identifier.getColumnName(), identifier.getColumnIndex(), identifier.getCommandParameterName()));
        assertEquals(List.of("[" + name + "]", name, "Stopped", Integer.toString(node.getAdministrationPort()), "PRODUCTION"),
                     results.getResultSet().getRow(0).getColumns());
        // Pretty printing gives one header line and one row line, and the header shows "Node" in
        // place of the bracketed source.
        String[] lines = results.prettyPrint().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("Node +Node Name +Node State +Administration Port +Build Type +"), lines[0]);
    }

    @Test
    void namedDestinationIsDiscovered()
    {
        String cluster = StubInstallation.cluster();
        StubInstallation.install("A." + cluster);
        StubInstallation.install("B." + cluster);
        DtmContext context = StubInstallation.context();

        // A node's full name reaches that node alone.
        Recorder one = StubInstallation.run(new DtmCommand("display", "node", new DtmDestination("A." + cluster, context)), null);
        assertEquals(List.of("A." + cluster), sources(one));

        // The cluster name alone reaches every node in the cluster, here A then B.
        Recorder all = StubInstallation.run(new DtmCommand("display", "node", new DtmDestination(cluster, context)), null);
        assertEquals(List.of("A." + cluster, "B." + cluster), sources(all));

        // An unknown name fails discovery: the error carries the destination name, no results or
        // complete follow, and the return code is -1.
        Recorder none = StubInstallation.run(new DtmCommand("display", "node", new DtmDestination("No." + cluster, context)), null);
        assertEquals(-1, none.m_rc);
        assertEquals(List.of("start", "error No." + cluster + ": com.tibco.ep.dtm.discovery.DiscoveryException:No services found for \"No."
                             + cluster + "\"", "failed -1"), none.events());
    }

    @Test
    void nodeStateFollowsStartAndStop()
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);
        assertEquals(DtmNode.State.STOPPED, node.getState());

        Recorder start = StubInstallation.run(new DtmCommand("start", "node", node), null);
        assertEquals(List.of("start", "status " + name + ": Node started", "complete"), start.events());
        assertEquals(DtmNode.State.STARTED, node.getState());

        // The node is stopped through a separate DtmNode object, yet the first object reports
        // STOPPED, so getState reflects the node's present state.
        Recorder stop = StubInstallation.run(new DtmCommand("stop", "node", new DtmNode(name, StubInstallation.context())), null);
        assertEquals(List.of("start", "status " + name + ": Node stopped", "complete"), stop.events());
        assertEquals(DtmNode.State.STOPPED, node.getState());

        Recorder remove = StubInstallation.run(new DtmCommand("remove", "node", node), null);
        assertEquals(List.of("start", "status " + name + ": Node removed", "complete"), remove.events());
        assertEquals(DtmNode.State.NOT_DISCOVERED, new DtmNode(name, StubInstallation.context()).getState());
    }

    @Test
    void credentialsReachTheExecutable()
    {
        String name = "A." + StubInstallation.cluster();
        DtmContext context = StubInstallation.context();
        // The blank and quotes in the password must reach the executable intact for the first
        // display to succeed.
        DtmNode owner = new DtmNode(name, context, "alice", "pass \"word\"");
        StubInstallation.install(owner, null);

        assertEquals(0, StubInstallation.run(new DtmCommand("display", "node", owner), null).m_rc);

        // A wrong password fails with an authentication error and return code 1.
        Recorder wrong = StubInstallation.run(new DtmCommand("display", "node", new DtmNode(name, context, "alice", "pass")), null);
        assertEquals(List.of("start", "error " + name + ": authentication failed for user alice", "failed 1"), wrong.events());

        DtmNode withToken = new DtmNode(name, context);
        withToken.setAuthenticationToken(token(false));
        assertEquals(0, StubInstallation.run(new DtmCommand("display", "node", withToken), null).m_rc);

        // A revoked token is refused when execute is called, by an exception rather than a failed
        // event.
        withToken.setAuthenticationToken(token(true));
        assertThrows(IllegalArgumentException.class,
                     () -> new DtmCommand("display", "node", withToken).execute(null, new Recorder()));
    }

    @Test
    void sensitiveValuesAreKeptOffTheCommandLine()
    {
        for (String global : List.of("password", "token", "keystorepassword", "truststorepassword")) {
            // Each of these globals counts as sensitive; username and adminport below do not.
            assertTrue(DtmSensitiveDataHandler.isSensitiveDataGlobal(global), global);
        }
        assertFalse(DtmSensitiveDataHandler.isSensitiveDataGlobal("username"));
        assertFalse(DtmSensitiveDataHandler.isSensitiveDataGlobal("adminport"));
        // Sensitivity of a command parameter depends on the command and target: keystorepassword
        // is sensitive for install node but not for display node.
        assertTrue(DtmSensitiveDataHandler.isSensitiveDataCommandParameter("install", "node", "keystorepassword"));
        assertFalse(DtmSensitiveDataHandler.isSensitiveDataCommandParameter("display", "node", "keystorepassword"));
    }

    @Test
    void failureDeliversErrorOutputThenReturnCode()
    {
        DtmNode node = StubInstallation.install("A." + StubInstallation.cluster());
        Recorder recorder = StubInstallation.run(new DtmCommand("bogus", "node", node), null);
        assertEquals(1, recorder.m_rc);
        // Errors about the command line come from source dtm, ahead of failed with the code.
        assertEquals(List.of("start", "error dtm: unknown command: bogus node", "failed 1"), recorder.events());

        // Error output larger than a pipe holds
        String parameter = "x".repeat(100000);
        DtmCommand command = new DtmCommand("display", "node", node);
        Recorder large = new Recorder();
        // The map is mutable because building the globals removes entries from it, as
        // globalsAddressTheDestination shows.
        command.execute(new HashMap<>(Map.of(parameter, "1")), large);
        // If the error output were not read while the process runs, the process would block on a
        // full pipe and the 20 second wait would time out instead of giving 1.
        assertEquals(1, command.waitForCompletion(20000));
        assertEquals("error dtm: unknown parameter " + parameter + " for display node", large.events().get(1));
    }

    @Test
    void cancelAndWaitOnARunningCommand()
    {
        DtmBrowseServicesCommand command = new DtmBrowseServicesCommand(StubInstallation.context());
        Recorder recorder = new Recorder();
        command.execute(null, recorder);
        assertNotNull(command.getCommandOutputStream());
        // Browsing services keeps running, so a 100 ms wait returns the timeout code while the
        // stream into the command is open.
        assertEquals(DtmCommand.COMMAND_WAIT_TIMEDOUT, command.waitForCompletion(100));

        command.cancel();
        // After cancel, the wait returns the canceled code and the progress receives cancel.
        assertEquals(DtmCommand.COMMAND_CANCELED, command.waitForCompletion());
        assertTrue(recorder.events().contains("cancel"), recorder.events().toString());
    }

    @Test
    void commandInputIsGoneOnceARunEndedWithoutProcess()
    {
        DtmCommand command = new DtmCommand("display", "node", new DtmDestination("No." + StubInstallation.cluster(),
                                                                                  StubInstallation.context()));
        command.execute(null, new Recorder());
        // Discovery fails before any process starts, so no stream into the command remains.
        assertEquals(-1, command.waitForCompletion());
        assertNull(command.getCommandOutputStream());
    }

    @Test
    void freeFormCommandPassesItsStringAsArguments() throws IOException
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);
        // An installation path with a blank in it
        Path installation = Files.createTempDirectory("dtm installation").resolve("installation");
        // The link sits in a temp directory whose name has a blank, which checks that the
        // installation path survives as one argument.
        Files.createSymbolicLink(installation, StubInstallation.PATH);
        DtmFreeFormCommand command = new DtmFreeFormCommand(new DtmContext(installation));
        Recorder recorder = new Recorder();
        // The string is split into the executable's arguments: a global adminport, then command
        // display and target node.
        command.execute("adminport=" + node.getAdministrationPort() + " display node", recorder);
        assertEquals(0, command.waitForCompletion());
        // Free-form output arrives as status lines rather than results.
        assertTrue(recorder.events().contains("status " + name + ": Node State = Stopped"), recorder.events().toString());

        // Free-form commands take only a string; the map form is unsupported.
        assertThrows(UnsupportedOperationException.class, () -> command.execute(Map.of(), new Recorder()));
    }

    @Test
    void globalsAddressTheDestination()
    {
        DtmContext context = StubInstallation.context();
        DtmNode node = new DtmNode("A.X", context);
        node.addDiscoveryHost("h1");
        node.setDiscoveryPort(54321);
        Map<String, String> parameters = new HashMap<>(Map.of("debug", "true", "serviceprefix", "x", "detailed", "true"));

        // With true, the globals also carry delimiter && and schema true, which the false calls
        // below lack. The node's name and discovery settings become servicename, discoveryhosts
        // with each host followed by a comma, and discoveryport.
        Map<String, String> globals = new DtmCommand("display", "node", node).getGlobalParameters(true, parameters);
        assertEquals(Map.of("servicename", "A.X", "discoveryhosts", "h1,", "discoveryport", "54321", "debug", "true",
                            "delimiter", "&&", "schema", "true"), globals);
        // debug and serviceprefix are taken out of the caller's map: debug moves into the globals,
        // serviceprefix is dropped, and detailed stays a command parameter.
        assertEquals(Map.of("detailed", "true"), parameters);

        // An administration port wins over the name, and a host name over discovery.
        node.setAdministrationPort(2000);
        node.setHostName("localhost");
        globals = new DtmCommand("display", "node", node).getGlobalParameters(false, new HashMap<>());
        // Only adminport and hostname remain, with no servicename or discovery entries.
        assertEquals(Map.of("adminport", "2000", "hostname", "localhost"), globals);

        node.setAuthenticationToken(token(false));
        globals = new DtmCommand("display", "node", node).getGlobalParameters(false, new HashMap<>());
        // The token travels as its externalized text.
        assertEquals("token-text", globals.get("token"));

        // A destination with an empty name is refused.
        assertThrows(IllegalArgumentException.class,
                     () -> new DtmCommand("display", "node", new DtmDestination("", context))
                         .getGlobalParameters(false, new HashMap<>()));
    }

    /**
     * Asserts success first so that a failure shows the events, then lists the result sources in
     * delivery order.
     */
    private static List<String> sources(Recorder recorder)
    {
        assertEquals(0, recorder.m_rc, recorder.events().toString());
        return recorder.results().stream().map(DtmResults::source).toList();
    }

    /**
     * A token whose revocation is set by the flag and whose text is always token-text.
     */
    private static IToken token(boolean revoked)
    {
        return new IToken()
        {
            @Override
            public boolean isRevoked()
            {
                return revoked;
            }

            @Override
            public String externalize()
            {
                return "token-text";
            }
        };
    }
}
