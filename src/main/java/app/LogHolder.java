/*
 * One static Logger, built with a null argument, shared by all callers.
 */
package app;

import app.print.Logger;

public class LogHolder
{
    public static final Logger logger = new Logger(null);
}
