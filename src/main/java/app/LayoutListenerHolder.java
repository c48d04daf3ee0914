package app;

import app.print.Logger;

public class LayoutListenerHolder
{
    public static final Logger layoutListener = new Logger(null);
}
