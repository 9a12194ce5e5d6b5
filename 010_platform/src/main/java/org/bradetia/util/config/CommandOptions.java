package org.bradetia.util.config;

/** Reads the general command line options of a tool: {@code -t}/{@code -test}/{@code --test} switches test mode on. */
public class CommandOptions<T extends Configuration>
{
    /** The configuration these options are read for. */
    protected final T configuration;
    private boolean optionTest;

    public CommandOptions(T configuration)
    {
        this.configuration = configuration;
    }

    /** Takes the options it knows; other arguments are left to the tool. */
    public void processCommandLine(String[] args)
    {
        // Reset first, so a repeated call reflects only the new arguments.
        optionTest = false;
        if (args == null)
        {
            return;
        }
        for (String arg : args)
        {
            // "-t" must be lower case, while the long forms match in any case. Unknown arguments
            // are ignored here.
            if ("-t".equals(arg) || "-test".equalsIgnoreCase(arg) || "--test".equalsIgnoreCase(arg))
            {
                optionTest = true;
            }
        }
    }

    public boolean getOptionTest()
    {
        return optionTest;
    }
}
