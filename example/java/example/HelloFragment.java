package example;

import java.util.Date;

/**
 * The fragment the example deploys: a line, and a log event line.
 */
public final class HelloFragment
{
    public static void main(String[] args)
    {
        System.out.println("Hello from the fragment");
        System.out.println(String.format("%tF %<tT.%<tL [main] INFO example.HelloFragment - fragment started", new Date()));
    }
}
