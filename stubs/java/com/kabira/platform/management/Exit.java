/*
 * Stand-in for the in-process admin client of the product's runtime, which no registry serves:
 * thrown in place of exiting the process under the white-box setting.
 */
package com.kabira.platform.management;

/**
 * The admin client ended with an exit code.
 */
public class Exit extends RuntimeException {

    private final int m_exitCode;

    /**
     * @param exitCode_ the exit code
     * @param message_ why it ended
     */
    Exit(int exitCode_, String message_) {
        super(message_);
        m_exitCode = exitCode_;
    }

    /**
     * @return the exit code
     */
    public int getExitCode() {
        return m_exitCode;
    }
}
