package com.tibco.ep.dtm.management;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the context information in which actions are performed. This includes:
 *
 * <ul> <li>A search path for resources.</li> <li>The path to the TIBCO StreamBase installation.</li> <li>The StreamBase home
 * directory.</li> <li>Whether or not tracing is enabled.</li> <li>Environment variables that should be applied when
 * executing commands.</li> </ul>
 */
@SuppressWarnings("ProhibitedExceptionDeclared") public final class DtmContext
{

    /**
     * Creates a new DtmContext instance. This uses the TIBCO_EP_HOME environment variable to determine the TIBCO
     * StreamBase location.
     *
     * @throws IllegalArgumentException The environment variable TIBCO_EP_HOME is not set or is invalid.
     * @deprecated Use the DtmContext constructor that takes the installation path.
     */
    @Deprecated
    public DtmContext()
    {
        // The variable must be set; its path then goes through the same executable check as the
        // other constructor.
        String value = System.getenv("TIBCO_EP_HOME");
        if (value == null)
        {
            throw new IllegalArgumentException("TIBCO_EP_HOME not set");
        }
        initialize(Paths.get(value));
    }

    /**
     * Creates a new DtmContext instance. You provide the path to the StreamBase installation.
     *
     * @param installation The path to the StreamBase installation associated with this context. This cannot be null.
     * @throws IllegalArgumentException The installation path is null or is not a valid StreamBase installation.
     */
    public DtmContext(Path installation)
    {
        initialize(installation);
    }

    /**
     * Adds a resource search path for StreamBase. Resource search paths are kept in the order they are added to the
     * list.
     * <p/>
     * The search path must be an absolute path.
     *
     * @param path The fully qualified search path for StreamBase.
     */
    public void addResourceSearchPath(Path path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path is null");
        }
        if (!path.isAbsolute())
        {
            throw new IllegalArgumentException(path.toString() + " is not absolute");
        }

        // Duplicates are ignored, so each path appears once and keeps its first position.
        if (m_resourcePaths.contains(path))
        {
            return;
        }

        m_resourcePaths.add(path);
    }

    /**
     * Removes a resource search path for StreamBase.
     *
     * @param path The fully qualified search path for StreamBase to be removed.
     */
    public void removeResourceSearchPath(Path path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path is null");
        }

        if (!m_resourcePaths.contains(path))
        {
            return;
        }

        m_resourcePaths.remove(path);
    }

    /**
     * Clears the resource search path for StreamBase instances associated with this context.
     */
    public void clearResourceSearchPath()
    {
        m_resourcePaths.clear();
    }

    /**
     * Returns the StreamBase resource search path for this context.
     *
     * @return The current mutable list of StreamBase search paths associated with this context.
     */
    public List<Path> getResourcePaths()
    {
        // Returns the internal list, not a copy.
        return m_resourcePaths;
    }

    /**
     * Returns the path associated with this context.
     *
     * @return the path associated with this context.
     */
    public Path getInstallationPath()
    {
        return m_installation;
    }

    /**
     * Enables tracing if it is not already enabled.
     */
    public void enableTracing()
    {
        m_trace = true;
    }

    /**
     * Disables tracing. This has no effect if tracing is not already enabled.
     */
    public void disableTracing()
    {
        m_trace = false;
    }

    /**
     * Returns whether or not tracing is enabled.
     *
     * @return true if tracing is enabled for this context.
     */
    boolean isTracingEnabled()
    {
        return m_trace;
    }

    /**
     * Sets the environment for this context.
     * <p/>
     * Note the TIBCO_EP_HOME and JAVA_HOME variables cannot be set.  Variables set in the environment are applied to
     * commands executed in the context scope.
     *
     * @param environment The environment variable setting for command execution.
     */
    public void setEnvironment(Map<String, String> environment)
    {
        if (environment == null)
        {
            throw new IllegalArgumentException("environment is null");
        }
        if (environment.containsKey("TIBCO_EP_HOME"))
        {
            throw new IllegalArgumentException("environment contains TIBCO_EP_HOME");
        }
        if (environment.containsKey("JAVA_HOME"))
        {
            throw new IllegalArgumentException("environment contains JAVA_HOME");
        }
        // Update the context environment variable map.
        m_environment.clear();
        m_environment.putAll(environment);

        // Check if SW_DEBUG debug environment variable was set.
        String swDebug = System.getenv(_SW_DEBUG);
        // SW_DEBUG from the process environment is added only when the given map has no non-null
        // value for it, so the caller's value wins.
        if (swDebug != null && m_environment.get(_SW_DEBUG) == null)
        {
            m_environment.put(_SW_DEBUG,
                              swDebug);
        }
    }

    /**
     * Clears internally maintained environment variables that are added to the command execution environment.
     */
    public void clearEnvironment()
    {
        m_environment.clear();

        // Keep SW_DEBUG from the process environment if it is set.
        String swDebug = System.getenv(_SW_DEBUG);
        if (swDebug != null)
        {
            m_environment.put(_SW_DEBUG,
                              swDebug);
        }
    }

    /**
     * Returns the environment variables that are applied to commands executed in this context.
     *
     * @return The environment map containing the set of variables used for command execution.
     */
    public Map<String, String> getEnvironment()
    {
        // Callers get a copy; changes to it do not reach the context.
        return new HashMap<>(m_environment);
    }

    /**
     * Returns a formatted string containing state information for the context. This is implemented to support logging.
     *
     * @return A formatted string containing state information for the context.
     */
    @Override
    public String toString()
    {
        return "DtmContext{" + "m_resourcePaths=" + m_resourcePaths + ", m_path=" + m_installation + ", m_streamBaseHome=" +
               m_streamBaseHome + ", m_trace=" + m_trace + ", m_environment=" + m_environment + ", m_executable=" + m_executable +
               '}';
    }

    Path getExecutable()
    {
        return m_executable;
    }

    @SuppressWarnings("JavadocReference") @Deprecated public Path getStreamBaseHome()
    {
        return m_streamBaseHome;
    }

    /**
     * m_buildType is always set once a constructor returns, since initialize either sets it or
     * throws.
     */
    String getBuildType()
    {
        return m_buildType.toString();
    }

    String getJavaHome()
    {
        String javaHome = System.getProperty("java.home");
        assert javaHome != null : "java.home is null";

        // Example: /opt/jdk/jre becomes /opt/jdk/, keeping the trailing separator.
        if (javaHome.endsWith("jre"))
        {
            // Strip the trailing jre directory to get the JDK location.
            int index = javaHome.lastIndexOf("jre");
            assert javaHome.length() > index : javaHome + ":" + index;
            javaHome = javaHome.substring(0,
                                          index);
        }

        return javaHome;
    }

    /**
     * The production bin directory is tried before devbin, so an installation holding both is
     * treated as production. Example: installation/distrib/tibco/bin/epadmin, with .exe added on
     * Windows.
     */
    private void initialize(Path installation)
    {
        if (installation == null)
        {
            String message = "installation parameter path is null";
            throw new IllegalArgumentException(message);
        }

        // Stored before the checks, but a failed check throws, so no constructed context keeps an
        // invalid installation.
        m_installation = installation;

        // Check to see if the epadmin executable exists and is executable.
        Path executable = Paths.get(installation.toString(),
                                    _EXECUTABLE_PATH,
                                    _PROD_BIN,
                                    _EXECUTABLE_NAME);
        // Files.isExecutable also returns false when the file does not exist.
        if (Files.isExecutable(executable))
        {
            m_executable = executable;
            m_buildType = BuildType.PRODUCTION;
            return;
        }

        executable = Paths.get(installation.toString(),
                               _EXECUTABLE_PATH,
                               _DEV_BIN,
                               _EXECUTABLE_NAME);
        if (Files.isExecutable(executable))
        {
            m_executable = executable;
            m_buildType = BuildType.DEVELOPMENT;
            return;
        }

        String message = (m_installation + " is not a valid installation directory");
        throw new IllegalArgumentException(message);
    }

    /**
     * Runs once during class initialization to build _EXECUTABLE_NAME, so os.name is read a single
     * time.
     */
    private static String getExecutableName()
    {
        String executableName = "epadmin";

        // This is used to add to the path name of the executable on windows.
        if (System.getProperty("os.name").startsWith("Win"))
        {
            executableName += _WINDOWS_EXECUTABLE_SUFFIX;
        }

        return executableName;
    }

    @SuppressWarnings("unused") private enum BuildType
    {
        DEVELOPMENT,
        PRODUCTION
    }

    /**
     * Insertion order is the search order.
     */
    private final ArrayList<Path> m_resourcePaths = new ArrayList<>();

    private Path m_installation;
    private Path m_streamBaseHome = null;
    private Path m_executable;
    private BuildType m_buildType;

    private boolean m_trace = false;
    private final Map<String, String> m_environment = new HashMap<>();


    /**
     * Joined with the platform separator, giving distrib/tibco on Unix-like systems.
     */
    static final String _EXECUTABLE_PATH = "distrib" + File.separator + "tibco";
    static final String _DEV_BIN = "devbin";
    static final String _PROD_BIN = "bin";

    static final String _EXECUTABLE_NAME = getExecutableName();

    static final String _SW_DEBUG = "SW_DEBUG";
    private static final String _WINDOWS_EXECUTABLE_SUFFIX = ".exe";

}
