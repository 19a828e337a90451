/*
 * Tests that a node's targets are reflected from its help output. The tests check a single target
 * with its commands and parameter types, and all targets of the node. They also check the errors
 * that an unknown target produces, all keyed by the source node's name.
 */
package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.management.reflect.DtmEnum;
import com.tibco.ep.dtm.management.reflect.DtmParameter;
import com.tibco.ep.dtm.management.reflect.DtmReflectionError;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtmTargetReflectionTest
{
    @AfterEach
    void removeNodes()
    {
        StubInstallation.removeAll();
    }

    @Test
    void targetsOfANodeAreReflected()
    {
        String name = "A." + StubInstallation.cluster();
        DtmNode node = StubInstallation.install(name);

        // Results are keyed by source node, since one request can be answered by several nodes.
        DtmTarget.DtmTargetResult one = DtmTarget.getTarget(node, "node");
        assertEquals(List.of(), one.getErrors());
        DtmTarget target = one.getTargets().get(name);
        assertEquals("Node", target.getDisplayName());
        // The commands stay in the order the help lists them, since copying the key set keeps the
        // map's order.
        assertEquals(List.of("install", "start", "stop", "remove", "display"), List.copyOf(target.getCommands().keySet()));
        Map<String, DtmParameter> install = target.getCommands().get("install").getParameters();
        assertTrue(install.get("nodename").isRequired());
        assertEquals("String", install.get("nodename").getType().getName());
        assertEquals(List.of("DEVELOPMENT", "PRODUCTION"), ((DtmEnum) install.get("buildtype").getType()).getValues());

        DtmTarget.DtmTargetsResult all = DtmTarget.getTargets(node);
        Map<String, DtmTarget> targets = all.getTargets().get(name);
        assertEquals(List.of("node", "services"), List.copyOf(targets.keySet()));
        // The "node" target from getTarget equals the one from getTargets, so the two paths read
        // the same help alike.
        assertEquals(target, targets.get("node"));
        assertTrue(targets.get("services").getCommands().get("browse").hasStreamingResults());

        List<DtmReflectionError> errors = DtmTarget.getTarget(node, "bogus").getErrors();
        // An unknown target gives two errors in order: the node's own message, then the return
        // code 1 of the failed help command.
        assertEquals(List.of(name + ": unknown target: bogus", name + ": The help command for " + name + " failed with return code 1"),
                     errors.stream().map(error -> error.getSource() + ": " + error.getMessage()).toList());
    }
}
