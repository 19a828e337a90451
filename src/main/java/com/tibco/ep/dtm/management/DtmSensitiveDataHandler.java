package com.tibco.ep.dtm.management;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage sensitive data command parameters that are passed via standard
 * input to tibdtm.
 */
public class DtmSensitiveDataHandler
{
    private static final Logger logger = LoggerFactory.getLogger(DtmSensitiveDataHandler.class);
    //  Parameter names that should not be passed on the command line.
    private static List<String> m_sensitiveDataParameters = getSensitiveDataParameters();
    private Process m_process;

    private static List<String> getSensitiveDataParameters()
    {
        //  Parameter names that might contain sensitive data. They are in two sets:
        //  - Parameter names that should be entered in standard input for all commands.
        //  - Parameter names that should be entered in standard input for specific commands
        //      in the form command^target^parameter-name
        final List<String> parameterList = new ArrayList<>();
        //  Parameters supported by all commands.
        for(String param : "password,keystorepassword,truststorepassword,token".split(",")) {
            parameterList.add(param);
        }
        //  Parameters supported by some commands.
        for(String param : ("add^user^password,change^password^password,setadmin^realm^newrealmpassword,"
                                   + "create^secret^keystorepassword,load^secret^keystorepassword,"
                                   + "encrypt^secret^keystorepassword,encrypt^secret^data,"
                                   + "install^node^keystorepassword,reset^authentication^password,"
                                   + "add^security^password,reset^security^password,"
                                   + "install^systemservice^password").split(",")) {
            parameterList.add(param);
        }
        return parameterList;
    }

    static boolean isSensitiveDataGlobal(String parameterName)
    {
        return m_sensitiveDataParameters.contains(parameterName);
    }

    static boolean isSensitiveDataCommandParameter(String command,
                                                   String target,
                                                   String parameterName)
    {
        // Example: command add, target user and parameter password give the key add^user^password.
        String key = command + "^" + target + "^" + parameterName;

        return m_sensitiveDataParameters.contains(key);
    }

    DtmSensitiveDataHandler(Process process)
    {
        m_process = process;
    }

    /**
     * Write sensitive data parameter values to standard input.
     *
     * @param sensitiveDataValues a list of values to write
     *
     * @throws IOException if there is a problem writing the values
     */
    void writeToStandardInput(List<String> sensitiveDataValues)
        throws IOException
    {
        // Values are joined with single spaces on one line ending in a newline. A value containing
        // whitespace or a double quote is quoted so it stays a single token.
        StringBuilder paramString = new StringBuilder();
        for (String value : sensitiveDataValues) {

            if (paramString.length() > 0) {
                paramString.append(" ");
            }

            paramString.append(quoteValueIfNecessary(value));
        }

        // With no values, nothing is written, not even the newline.
        if (paramString.length() > 0) {

            //  Write the values to standard input

            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(m_process.getOutputStream()));
                writer.write(paramString.toString());
                writer.write("\n");
                writer.flush();
            }
            catch (IOException e) {
                //  If the process stopped, just report the fact in the logs.
                if (m_process.isAlive()) {
                    throw e;
                }
                logger.debug("Unable to write parameters to standard input because process exited: {}", e.getMessage());
            }
        }
    }

    private String quoteValueIfNecessary(String value)
    {
        // Example: a b becomes "a b", and x"y becomes "x\"y".
        if (value.contains(" ") || value.contains("\t") || value.contains("\"")) {

            //  Quote the value and escape any embedded double quotes
            return "\"" + value.replace("\"", "\\\"") + "\"";
        }
        return value;
    }

}
