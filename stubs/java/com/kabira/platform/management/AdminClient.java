/*
 * Stand-in for the in-process admin client of the product's runtime, which no registry serves.
 * It deploys a fragment to the nodes of the admin executable stand-in (stub.admin): the
 * fragment's main class runs in a child JVM per node.
 */
package com.kabira.platform.management;

import com.tibco.ep.dtm.discovery.IService;
import stub.admin.AdminError;
import stub.admin.Nodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploys a fragment:
 * {@code [-classpath path] [name=value ...] [-option ...] mainclass [argument ...]}.
 */
public final class AdminClient {

    private final IMessageNotifier m_notifier;
    private Process m_process = null;
    private boolean m_terminated = false;

    /**
     * @param notifier_ receives the client's and the fragment's lines
     */
    public AdminClient(IMessageNotifier notifier_) {
        m_notifier = notifier_;
    }

    /**
     * Deploy, and return when the fragment has ended on every node, or was terminated.
     *
     * @param args_ the arguments
     * @throws Exit under the white-box setting, when no started node is found or a fragment
     *     exits with a non-zero code
     */
    public void run(String[] args_) {
        int i = 0;
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (args_.length > 1 && args_[0].equals("-classpath")) {
            command.addAll(List.of("-classpath", args_[1]));
            i = 2;
        }
        Map<String, String> pairs = new HashMap<>();
        for (; i < args_.length && !args_[i].startsWith("-") && args_[i].contains("="); i++) {
            String[] nameAndValue = args_[i].split("=", 2);
            pairs.put(nameAndValue[0], nameAndValue[1]);
        }
        for (; i < args_.length; i++) {
            command.add(args_[i]);
        }

        List<IService> nodes;
        try {
            nodes = Nodes.findAuthenticated(pairs);
            for (IService node : nodes) {
                if (!"Started".equals(node.getProperty("state").orElse(""))) {
                    exit(1, "[" + node.getName() + "] node is not started");
                }
            }
        } catch (AdminError e) {
            exit(1, e.getMessage());
            return;
        }

        for (IService node : nodes) {
            m_notifier.message(IMessageNotifier.MessageType.DTM_OUTPUT, "Deploying on node " + node.getName());
            int exitCode = runFragment(node.getName(), command);
            if (isTerminated()) {
                return;
            }
            if (exitCode != 0) {
                exit(exitCode, "[" + node.getName() + "] fragment exited with code " + exitCode);
            }
        }
    }

    /**
     * End the running fragment; {@link #run} then returns.
     */
    public synchronized void terminate() {
        m_terminated = true;
        if (m_process != null) {
            m_process.destroy();
        }
    }

    private synchronized boolean isTerminated() {
        return m_terminated;
    }

    private int runFragment(String node_, List<String> command_) {
        try {
            Process process;
            synchronized (this) {
                if (m_terminated) {
                    return 0;
                }
                process = new ProcessBuilder(command_).start();
                m_process = process;
            }
            Thread errors = copy(process.getErrorStream(), IMessageNotifier.MessageType.FRAGMENT_STDERR, node_);
            Thread output = copy(process.getInputStream(), IMessageNotifier.MessageType.FRAGMENT_STDOUT, node_);
            int exitCode = process.waitFor();
            errors.join();
            output.join();
            return exitCode;
        } catch (IOException | InterruptedException e) {
            exit(1, "[" + node_ + "] cannot run the fragment: " + e.getMessage());
            return 1;
        }
    }

    private Thread copy(InputStream stream_, IMessageNotifier.MessageType type_, String node_) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream_))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    m_notifier.message(type_, "[" + node_ + "] " + line);
                }
            } catch (IOException e) {
                // the fragment ended
            }
        });
        thread.start();
        return thread;
    }

    private void exit(int exitCode_, String message_) {
        if (Utils.isWhiteBoxExit()) {
            throw new Exit(exitCode_, message_);
        }
        System.err.println(message_);
        System.exit(exitCode_);
    }
}
