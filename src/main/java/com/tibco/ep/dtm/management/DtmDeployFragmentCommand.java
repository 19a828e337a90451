package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment package deployment command for invoking epadmin deploy command.
 *
 * Use the DtmCommand super class to run the command.
 */
public final class DtmDeployFragmentCommand extends DtmCommand
{

    public enum FragmentType
    {
        /**
         * STREAMBASE is deprecated but still accepted, with no target restriction.
         */
        JAVA, @Deprecated STREAMBASE, EVENTFLOW, LIVEVIEW, TCS;
    }


    /**
     * Creates DtmDeployFragmentCommand for running epadmin deploy.
     *
     * @param fragmentType The type of fragment to deploy: Java, StreamBase, EventFlow, LiveView or TCS.
     * @param target The deployment target. LiveView fragments require the liveview target and TCS fragments the tcs target.
     * @param destination The destination of the deployment.
     */
    public DtmDeployFragmentCommand(FragmentType fragmentType,
                                    String target,
                                    DtmDestination destination)
    {

        // The super constructor rejects a null target and destination before validateTarget reads
        // the target.
        super("deploy",
              target,
              destination);
        m_fragmentType = fragmentType;

        // Runs after m_fragmentType is assigned because the check switches on it.
        validateTarget();
    }

    /**
     * Runs a fragment deployment command.
     *
     * @param parameters The name-value pairs for the command, merged with the global parameters.  This may be null.
     * @param progress   The progress monitor for the current action. This is required.
     * @throws IllegalArgumentException progress is null or this command does not have a destination.
     * @throws IllegalStateException    If the command has already been executed and has not yet returned.
     */
    @Override
    public void execute(Map<String, String> parameters,
                        IDtmProgress progress)
            throws IllegalStateException
    {

        // parameters may be null here; this check reads only progress and the state.
        validateExecuteParameters(parameters,
                                  progress);
        assert isIdle() : this;

        // Merge global parameters with the supplied parameters
        ArrayList<String> values = new ArrayList<>();
        // The name=value pairs come first, then execution options, then the target, then fragment
        // arguments. The pair order follows HashMap iteration and is not fixed.
        Map<String, String> actual = getParameters(parameters);
        for (Map.Entry<String, String> e : actual.entrySet())
        {
            values.add(e.getKey() + "=" + e.getValue());
        }

        // Add execution options, target and fragment arguments.
        values.addAll(m_executionOptions);
        values.add(getTarget());
        values.addAll(m_fragmentArguments);

        // This command does not call updateParameters and never asks for delimited output.
        setExecutor(new DtmExecuteDeploy(this,
                                         values.toArray(new String[0]),
                                         progress));
        start();
    }

    /**
     * Sets the execution options.
     *
     * @param options The options for the executed command.
     */
    public void setExecutionOptions(List<String> options)
    {
        // Replaces earlier options rather than appending to them.
        m_executionOptions.clear();
        m_executionOptions.addAll(options);
    }

    /**
     * Clears all application execution options.
     */
    public void clearExecutionOptions()
    {
        m_executionOptions.clear();
    }


    /**
     * Sets the application arguments.
     *
     * @param arguments The application arguments to set.
     */
    @Deprecated
    public void setApplicationArguments(List<String> arguments)
    {
        setFragmentArguments(arguments);
    }

    /**
     * Sets the application arguments.  Values containing '=' are quoted.
     *
     * @param arguments The application arguments to set.
     */
    @Deprecated
    public void setApplicationArguments(Map<String, List<String>> arguments)
    {
        setFragmentArguments(arguments);
    }

    /**
     * Clears all application execution arguments.
     */
    @Deprecated
    public void clearApplicationArguments()
    {
        clearFragmentArguments();
    }

    /**
     * Sets the fragment arguments.
     *
     * @param arguments The fragment arguments to set.
     */
    public void setFragmentArguments(List<String> arguments)
    {
        m_fragmentArguments.clear();
        m_fragmentArguments.addAll(arguments);
    }

    /**
     * Sets the fragment arguments.  Values containing '=' are quoted.
     *
     * @param arguments The fragment arguments to set.
     */
    public void setFragmentArguments(Map<String, List<String>> arguments)
    {
        // Each value of a key becomes its own key=value argument. Example: key a with values x=1
        // and y gives a="x=1" and a=y.
        m_fragmentArguments.clear();
        for (Map.Entry<String, List<String>> e : arguments.entrySet())
        {
            List<String> values = e.getValue();

            for (String value : values)
            {
                if (value.contains("="))
                {
                    value = "\"" + value + "\"";
                }
                m_fragmentArguments.add(e.getKey() + "=" + value);
            }
        }
    }

    /**
     * Clears all fragment arguments.
     */
    public void clearFragmentArguments()
    {
        m_fragmentArguments.clear();
    }

    /**
     * Returns a formatted string containing state information for the command. This is implemented to support logging.
     *
     * @return A formatted string containing state information for the command.
     */
    @Override
    public String toString()
    {
        return "DtmDeployFragmentCommand{" + ", m_fragmentType=" + m_fragmentType + ", m_executionOptions=" + m_executionOptions +
               ", m_fragmentArguments=" + m_fragmentArguments + "} --> " + super.toString();
    }


    /**
     * Gets parameters for the epadmin execute command.  This combines the global parameters with the supplied ones.
     * @param parameters The parameters to evaluate.
     * @return The parameters to pass to epadmin.
     */
    private Map<String, String> getParameters(Map<String, String> parameters)
    {
        if (parameters == null)
        {
            parameters = new HashMap<>();
        }

        // Supplied parameters are put after the globals, so a caller value replaces a global with
        // the same key. debug has already moved into the globals and serviceprefix has been
        // dropped.
        Map<String, String> merged = getGlobalParameters(false,
                                                         parameters);
        merged.putAll(parameters);
        return merged;
    }


    /**
     * Validates that the target matches the fragment type.
     */
    private void validateTarget()
    {
        switch (m_fragmentType)
        {
            case JAVA:
            case STREAMBASE:
            case EVENTFLOW:
                // No target restriction for these fragment types.
                break;

            case LIVEVIEW:
                if (!getTarget().equals("liveview"))
                {
                    throw new IllegalArgumentException("Invalid target (" + getTarget() + ") for fragment type " + m_fragmentType +
                                                       ".  Target must be liveview.");
                }
                break;

            case TCS:
                if (!getTarget().equals("tcs"))
                {
                    throw new IllegalArgumentException("Invalid target (" + getTarget() + ") for fragment type " + m_fragmentType +
                                                       ".  Target must be tcs.");
                }
                break;

            // Every current fragment type has a case; a type without one fails here.
            default:
                throw new AssertionError(m_fragmentType.name());
        }
    }


    private final DtmDeployFragmentCommand.FragmentType m_fragmentType;

    /**
     * Both lists are changed only through the setters and clear methods and are read on each
     * execute.
     */
    private final List<String> m_executionOptions = new ArrayList<>();
    private final List<String> m_fragmentArguments = new ArrayList<>();
}
