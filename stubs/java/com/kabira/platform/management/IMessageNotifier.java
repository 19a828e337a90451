/*
 * Stand-in for the in-process admin client of the product's runtime, which no registry serves:
 * the listener of its messages.
 */
package com.kabira.platform.management;

/**
 * Receives the messages of an {@link AdminClient}.
 */
public interface IMessageNotifier {

    /**
     * The kinds of message.
     */
    enum MessageType {
        /** A line of the client itself. */
        DTM_OUTPUT,
        /** A line of a fragment's standard output, prefixed with [node]. */
        FRAGMENT_STDOUT,
        /** A line of a fragment's standard error, prefixed with [node]. */
        FRAGMENT_STDERR
    }

    /**
     * Take a message.
     *
     * @param messageType the kind of message
     * @param message the text
     */
    void message(MessageType messageType, String message);
}
