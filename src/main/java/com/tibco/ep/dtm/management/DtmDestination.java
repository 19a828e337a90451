package com.tibco.ep.dtm.management;

import com.tibco.ep.security.token.IToken;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * A destination represents a service label that can be used to address a
 * specific service.
 * <p>
 * A destination holds the service name, an optional user name and password,
 * discovery settings (hosts, port and timeout), keystore and truststore
 * settings, a defaults file and an optional authentication token.
 */
public class DtmDestination {
    //=========================================================================
    // Public class members
    //=========================================================================
    
    /**
     * An unassigned value for a discovery port.
     */
    public static final int UNASSIGNED_PORT = 0;
    
    /**
     * An unassigned value for host name.
     */
    static final String UNASSIGNED_HOST_NAME = "";

    //=========================================================================
    // Private class members
    //=========================================================================
    
    /** The placeholder name used for a destination without a service name. */
    private static final String _EMPTY_SERVICE_NAME = "unassigned service name";
    
    /** The error text when a token is set while a user name or password is present. */
    private static final String _TOKEN_NOT_ALLOWED = "an authentication token cannot be set if a username or password has already been set";
    
    //=========================================================================
    // Private instance members
    //=========================================================================

    /** Optional authentication token if user is already logged into the context */
    private Optional<IToken> m_authenticationToken = Optional.empty();
    
    /** Ignore defauls file */
    private boolean m_ignoreDefaultsFile = false;

    /** Optional path to file containing service defaults */
    private Optional<Path> m_defaultsFile = Optional.empty();

    /** Optional truststore password specification. */
    private Optional<String> m_truststorePassword = Optional.empty();

    /** Optional truststore keystore specification. */
    private Optional<Path> m_truststore = Optional.empty();

    /** Optional keystore password specification. */
    private Optional<String> m_keystorePassword = Optional.empty();

    /** Optional name of the file representing a keystore. */
    private Optional<Path> m_keystore = Optional.empty();

    /** The duration of the service discovery process. */
    private Double m_discoveryTimeout = null;

    /** The selected discovery host or hosts. */
    private ArrayList<String> m_discoveryHosts = new ArrayList<>();

    /**
     * The discovery port. The default value indicates that the port has not been
     * specified.
     */
    private int m_discoveryPort = UNASSIGNED_PORT;

    /** The destination context. */
    private final DtmContext m_context;

    /** The service name. */
    private final String m_name;

    /** The user name which is by default an empty string. */
    private final String m_username;

    /** The password which is by default an empty string.*/
    private final String m_password;

    /** This destination is empty or has no service name. */
    private final boolean m_emptyDestination;

    //=========================================================================
    // Constructors
    //=========================================================================
    
    /**
     * Construct a destination with an empty user name and an empty password.
     * 
     * @param name
     *            The service name.
     * @param context
     *            The destination context.
     */
    public DtmDestination(String name, DtmContext context) {
        // Username and password start as empty strings, which is what setAuthenticationToken
        // requires before it will accept a token.
        m_name = name;
        m_username = "";
        m_password = "";
        m_context = context;
        m_emptyDestination = false;
    }

    /**
     * Construct a destination with a user name and a password.
     * 
     * @param name
     *            The service name.
     * @param context
     *            The destination context.
     * @param username
     *            The user name.
     * @param password
     *            The password.
     */
    public DtmDestination(String name, DtmContext context, String username, String password) {
        m_name = name;
        m_username = username;
        m_password = password;
        m_context = context;
        m_emptyDestination = false;
    }

    /**
     * Construct a destination with an empty service name.
     *
     * @param context
     * The service context.
     */
    public DtmDestination(DtmContext context) {
        // The placeholder name stands in for a missing service name; isEmptyName treats it the
        // same as an empty string.
        m_name = _EMPTY_SERVICE_NAME;
        m_username = "";
        m_password = "";
        m_context = context;
        m_emptyDestination = true;
    }

    /**
     * Construct a destination with an empty service name and a user name and
     * password.
     * 
     * @param context
     *            The destination context.
     * @param username
     *            The user name.
     * @param password
     *            The password.
     */
    public DtmDestination(DtmContext context, String username, String password) {
        // As in the context-only constructor, but the credentials are kept, so this destination
        // can never take an authentication token unless both are empty.
        m_name = _EMPTY_SERVICE_NAME;
        m_username = username;
        m_password = password;
        m_context = context;
        m_emptyDestination = true;
    }

    //=========================================================================
    // Public final methods
    //=========================================================================
    
    /**
     * Get the service name.
     * 
     * @return The service name.
     */
    public final String getName() {
        return m_name;
    }

    /**
     * Get the user name.
     * 
     * @return The user name.
     */
    public final String getUsername() {
        return m_username;
    }

    /**
     * Get the password.
     * 
     * @return The password.
     */
    public final String getPassword() {
        return m_password;
    }
    
    //=========================================================================
    // Public methods
    //=========================================================================
    
    /**
     * Specify a port number to use for discovery of a service. If not specified
     * the system property "com.tibco.discoveryport" is used if defined.
     * 
     * @param port
     *            The port number.
     */
    public void setDiscoveryPort(int port) {
        // Zero is UNASSIGNED_PORT, so passing 0 restores the lookup of the system property. No
        // range check is made here.
        m_discoveryPort = port;
    }

    /**
     * Get the discovery port.
     * 
     * @return The discovery port.
     * @throws NumberFormatException
     *             If the discovery port is invalid.
     */
    public int getDiscoveryPort() {
        // If the port has been set explicitly, use it.
        if (m_discoveryPort != UNASSIGNED_PORT) {
            // An explicit port always wins over the system property.
            return m_discoveryPort;
        }

        // Otherwise, attempt to get it from the system property, if any.
        String value = System.getProperty("com.tibco.discoveryport");

        // With neither an explicit port nor the property, UNASSIGNED_PORT (0) is returned.
        if (value == null) {
            assert (m_discoveryPort == UNASSIGNED_PORT) : m_discoveryPort;
            return m_discoveryPort;
        }
        try {
            // The property is read and parsed on every call and is not cached. The parsed value is
            // not range checked, and surrounding spaces make parseInt fail.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The message carries the offending text, for example "Invalid discovery port format:
            // abc". The original exception is not attached as the cause.
            throw new NumberFormatException("Invalid discovery port format: " + value);
        }
    }

    /**
     * Add a discovery host name.
     * <p>
     * A duplicate host name is ignored.
     * 
     * @param hostname
     *            The host name to add.
     */
    public void addDiscoveryHost(String hostname) {
        // Bad usage is a default failure.
        if (hostname == null) {
            // Rejecting null keeps null out of the list, so contains and add only ever see real
            // names.
            throw new IllegalArgumentException("hostname is null");
        }
        
        // Ignore a duplicate.
        if (m_discoveryHosts.contains(hostname)) {
            // Duplicates are matched with String.equals, so the match is exact and case-sensitive.
            // Hosts keep the order in which they were first added.
            return;
        }
        
        // Add the host to the list.
        m_discoveryHosts.add(hostname);
    }

    /**
     * Clear the previously added discovery host names. This operation is a no-op
     * if no hosts had been previously added.
     */
    public void clearDiscoveryHosts() {
        m_discoveryHosts.clear();
    }

    /**
     * Get the discovery host names.
     * 
     * @return The discovery host names. May be empty.
     */
    public List<String> getDiscoveryHosts() {
        // This returns the live backing list, so changes made by the caller skip the duplicate
        // check in addDiscoveryHost.
        return m_discoveryHosts;
    }

    /**
     * Specify the duration of the service discovery process.
     * 
     * @param seconds
     *            The timeout.
     */
    public void setDiscoveryTimeout(double seconds) {
        // Once set, the timeout cannot be returned to unset. Negative and NaN values are stored as
        // given.
        m_discoveryTimeout = seconds;
    }

    /**
     * Get the discovery timeout.
     * 
     * @return The discovery timeout.
     */
    public OptionalDouble getDiscoveryTimeout() {
        // Null means the timeout was never set.
        if (m_discoveryTimeout == null) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(m_discoveryTimeout);
    }

    /**
     * Specify the keystore file.
     * 
     * @param keystore
     *            The keystore name.
     */
    public void setKeystore(Path keystore) {
        // Optional.of throws NullPointerException for null; use clearKeystore to unset.
        m_keystore = Optional.of(keystore);
    }

    /**
     * Clear keystore name.
     */
    public void clearKeystore() {
        m_keystore = Optional.empty();
    }

    /**
     * Get the keystore name.
     * 
     * @return The keystore name.
     */
    public Optional<Path> getKeystore() {
        return m_keystore;
    }

    /**
     * Specify the password for the keystore.
     * 
     * @param password
     *            The keystore password.
     */
    public void setKeystorePassword(String password) {
        // Optional.of rejects null; clearKeystorePassword is the way to unset.
        m_keystorePassword = Optional.of(password);
    }

    /**
     * Clear password for the keystore.
     */
    public void clearKeystorePassword() {
        m_keystorePassword = Optional.empty();
    }

    /**
     * Get the password for the keystore.
     * 
     * @return The keystore password.
     */
    public Optional<String> getKeystorePassword() {
        return m_keystorePassword;
    }


    /**
     * Specify the truststore file.
     * <p>
     * Default value is absent.
     * @param truststore
     *            The truststore name.
     * @see #getTruststore() For further information.
     */
    public void setTruststore(Path truststore) {
        // Optional.of rejects null; clearTruststore is the way to unset.
        m_truststore = Optional.of(truststore);
    }

    /**
     * Clear the truststore.
     */
    public void clearTruststore() {
        m_truststore = Optional.empty();
    }

    /**
     * Get the truststore name.
     * 
     * @return The truststore name.
     */
    public Optional<Path> getTruststore() {
        return m_truststore;
    }

    /**
     * Specify the password for the truststore.
     * 
     * @param password
     *            The truststore password.
     */
    public void setTruststorePassword(String password) {
        // Optional.of rejects null; clearTruststorePassword is the way to unset.
        m_truststorePassword = Optional.of(password);
    }

    /**
     * Clear password for the truststore.
     */
    public void clearTruststorePassword() {
        m_truststorePassword = Optional.empty();
    }

    /**
     * Get the password for the truststore.
     * 
     * @return The truststore password.
     */
    public Optional<String> getTruststorePassword() {
        return m_truststorePassword;
    }

    /**
     * Specify the default values to use with the service (defaultproperties).
     * 
     * @param defaultsFile
     *            The default properties file.
     */
    public void setDefaultsFile(Path defaultsFile) {
        // Optional.of rejects null; clearDefaultsFile is the way to unset.
        m_defaultsFile = Optional.of(defaultsFile);
    }

    /**
     * Clear the the default values file to be used with the service.
     */
    public void clearDefaultsFile() {
        m_defaultsFile = Optional.empty();
    }

    /**
     * Get the default properties file.
     * 
     * @return The default properties file.
     */
    public Optional<Path> getDefaultsFile() {
        return m_defaultsFile;
    }

    /**
     * Ignore values defined in the defaults file.
     * 
     * @param ignoreDefaultsFile
     *            The defaults file setting.
     */
    public void setIgnoreDefaultsFile(boolean ignoreDefaultsFile) {
        // This only sets a flag; any defaults file already set is kept.
        m_ignoreDefaultsFile = ignoreDefaultsFile;
    }

    /**
     * Is the default file ignored?
     * 
     * @return Is the default file ignored?
     */
    public boolean getIgnoreDefaultsFile() {
        return m_ignoreDefaultsFile;
    }

    /**
     * Set the authentication token member.
     * @param token
     *       The authentication token.
     * @throws IllegalArgumentException
     * If username or password is set.
     */
    public void setAuthenticationToken(IToken token) {
        // A token is allowed only when both username and password are empty. Because the
        // credentials are final, this check holds for the whole life of the destination.
        if (!this.getUsername().isEmpty() || !this.getPassword().isEmpty()) {
            throw new IllegalArgumentException(_TOKEN_NOT_ALLOWED);
        }
        // Optional.of rejects null; use clearAuthenticationToken to remove a token.
        m_authenticationToken = Optional.of(token);
    }

    /**
     * Clear the authentication token.
     */
    public void clearAuthenticationToken() {
        m_authenticationToken = Optional.empty();
    }
    
    /**
     * Get the authentication token.
     * @return The authentication token (if any).
     */
    public Optional<IToken> getAuthenticationToken() {
        return m_authenticationToken;
    }

    /**
     * Get a printable string representation.
     * 
     * @return The string representation.
     */
    @Override
    public String toString() {
        // The passwords and the token are always masked as "*****". The port shown is the raw
        // field, so it prints 0 when unassigned even if the system property supplies one.
        return "DtmDestination{" +
                "m_context=" + m_context +
                ", m_name=" + m_name +
                ", m_username=" + m_username +
                ", m_password=*****" +
                ", m_discoveryHosts=" + m_discoveryHosts +
                ", m_discoveryPort=" + m_discoveryPort +
                ", m_keystore=" + (m_keystore.isPresent() ? m_keystore.get() : "" ) +
                ", m_keystorePassword=*****" +
                ", m_truststore=" + (m_truststore.isPresent() ? m_truststore.get() : "" ) +
                ", m_truststorePassword=*****" +
                ", m_defaultsfile=" + (m_defaultsFile.isPresent() ? m_defaultsFile.get() : "" ) +
                ", m_ignoredefaultsfile=" + m_ignoreDefaultsFile +
                ", m_emptyDestination=" + m_emptyDestination +
                ", m_authenticationToken=*****" + 
                '}';
    }

    /**
     * Get the destination context.
     * 
     * @return The destination context.
     */
    public DtmContext getContext() {
        return m_context;
    }
    
    //-------------------------------------------------------------------------
    // Package methods.
    //-------------------------------------------------------------------------
    
    /**
     * Is the name an empty name?
     * 
     * @return Is the name empty?
     */
    boolean isEmptyName() {
        // This is true for an empty name and for the placeholder. It is also true for a
        // destination built with a name that equals the placeholder text, even though
        // isEmptyDestination is false for that one.
        if (m_name.isEmpty() || m_name.equals(_EMPTY_SERVICE_NAME)) {
            return true;
        }
        return false;
    }

    /**
     * Is the destination an empty destination?
     * 
     * @return Is the destination empty?
     */
    boolean isEmptyDestination() {
        // Only the two context-only constructors set this to true.
        return m_emptyDestination;
    }
}
