package app;

import app.print.Logger;

public class LayoutListenerHolder
{
    public static final Logger logger = new Logger(null);
}
