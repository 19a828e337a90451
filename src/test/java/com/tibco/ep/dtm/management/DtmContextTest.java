/*
 * Tests of DtmContext, the installation holder that commands run against. They check that only a
 * directory holding the admin executable is accepted, and that resource search paths stay
 * absolute, ordered and free of repeats. They also check that a caller's environment reaches the
 * spawned executable except for reserved names, and that tracing echoes the command line with the
 * password withheld. Each test builds its own context from StubInstallation, so settings made in
 * one test never reach another.
 */
package com.tibco.ep.dtm.management;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtmContextTest
{
    @Test
    void acceptsOnlyAnInstallationWithTheAdminExecutable()
    {
        assertEquals(StubInstallation.PATH, StubInstallation.context().getInstallationPath());
        // The "src" directory exists but holds no admin executable, so the constructor refuses it;
        // null is refused with the same IllegalArgumentException rather than a
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> new DtmContext(Paths.get("src")));
        assertThrows(IllegalArgumentException.class, () -> new DtmContext(null));
    }

    @Test
    void keepsResourcePathsAbsoluteAndInOrder()
    {
        DtmContext context = StubInstallation.context();
        Path first = Paths.get("/b").toAbsolutePath();
        Path second = Paths.get("/a").toAbsolutePath();
        context.addResourceSearchPath(first);
        context.addResourceSearchPath(second);
        // Adding "/b" a second time keeps it in its first position, so the list is [first,
        // second]: insertion order with no repeat, and not sorted, since "/a" comes second.
        context.addResourceSearchPath(first);
        assertEquals(List.of(first, second), context.getResourcePaths());
        assertThrows(IllegalArgumentException.class, () -> context.addResourceSearchPath(Paths.get("relative")));
    }

    @Test
    void environmentReachesTheExecutableExceptTheReservedVariables()
    {
        DtmContext context = StubInstallation.context();
        // Both reserved names are refused when the environment is set, before any command runs.
        assertThrows(IllegalArgumentException.class, () -> context.setEnvironment(Map.of("JAVA_HOME", "/x")));
        assertThrows(IllegalArgumentException.class, () -> context.setEnvironment(Map.of("TIBCO_EP_HOME", "/x")));

        // The JVM of the executable says on its error output that it picked the variable up.
        context.setEnvironment(Map.of("JAVA_TOOL_OPTIONS", "-Ddtm.test=1"));
        Recorder recorder = StubInstallation.run(new DtmCommand("bogus", "node", new DtmDestination(context)), null);
        // The empty text between "error" and the colon is an empty source: the JVM's own stderr
        // line carries no source prefix, yet it still reaches the listener as an error.
        assertTrue(recorder.events().contains("error : Picked up JAVA_TOOL_OPTIONS: -Ddtm.test=1"), recorder.events().toString());
    }

    @Test
    void traceShowsTheCommandLineWithoutSensitiveValues()
    {
        DtmContext context = StubInstallation.context();
        context.enableTracing();
        DtmNode node = new DtmNode("Nobody.Here", context, "alice", "secret");
        node.setAdministrationPort(1);
        Recorder recorder = StubInstallation.run(new DtmCommand("display", "node", node), null);

        // Index 1 requires that exactly one event reaches the listener before the trace, and that
        // the trace arrives as a status whose source is the node name.
        String trace = recorder.events().get(1);
        assertTrue(trace.startsWith("status Nobody.Here: TRACE: epadmin "), trace);
        assertTrue(trace.contains("adminport=1") && trace.contains("username=alice") && trace.contains(" display node "), trace);
        // The user name and port must appear, but the password must be absent both as a value and
        // as a password= parameter.
        assertFalse(trace.contains("secret") || trace.contains("password="), trace);
    }
}
