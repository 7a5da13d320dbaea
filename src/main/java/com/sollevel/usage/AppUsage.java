package com.sollevel.usage;

/**
 * One line of the usage dashboard's app list: the app's name and the bytes it used.
 */
public class AppUsage
{
    private final String name;
    private final long usage;

    public AppUsage(String name, long usage)
    {
        this.name = name;
        this.usage = usage;
    }

    public String getName()
    {
        return name;
    }

    public long getUsage()
    {
        return usage;
    }
}
