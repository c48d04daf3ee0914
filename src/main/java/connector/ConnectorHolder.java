/*
 * Holds one shared CAPrinterConnector, created when the class loads.
 */
package connector;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;

public class ConnectorHolder {
    public static final CAPrinterConnector connector = new CAPrinterConnector();
}
