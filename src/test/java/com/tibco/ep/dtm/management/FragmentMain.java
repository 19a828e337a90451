package com.tibco.ep.dtm.management;

/**
 * A fragment for the deploy tests: prints its arguments, a log event and an error line, then
 * sleeps when fragment.sleep is set, and exits with fragment.exit.
 */
public final class FragmentMain
{
    public static void main(String[] args) throws InterruptedException
    {
        System.out.println("arguments " + String.join(" ", args));
        System.out.println("2026-12-17 10:00:00.000 [main] INFO fragment.Main - started");
        System.err.println("plain error");
        if (Boolean.getBoolean("fragment.sleep")) {
            Thread.sleep(60000);
        }
        System.exit(Integer.getInteger("fragment.exit", 0));
    }
}
