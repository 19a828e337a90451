/*
 * Stand-in for the security token of the product's runtime, which no registry serves: the caller
 * supplies the token, and sign-in is not rebuilt.
 */
package com.tibco.ep.security.token;

/**
 * An authentication token of a user who is already signed in.
 */
public interface IToken {

    /**
     * @return whether the token was revoked
     */
    boolean isRevoked();

    /**
     * @return the token in the text form the admin executable takes
     */
    String externalize();
}
