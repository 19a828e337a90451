/*
 * Part of the stand-in for the admin executable and its nodes (see AdminTool).
 */
package stub.admin;

/**
 * A command of the admin executable stand-in failed. The message is the whole error line, in the
 * form {@code [source] text}.
 */
public final class AdminError extends Exception {

    /**
     * @param source_ the node, or dtm for the tool itself
     * @param message_ what failed
     */
    AdminError(String source_, String message_) {
        super("[" + source_ + "] " + message_);
    }
}
