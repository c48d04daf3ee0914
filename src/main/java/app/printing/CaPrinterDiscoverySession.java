/*
 * Publishes printers to the Android print framework and describes what each one can print.
 * Printers come from two sources: the connector's current device, added when discovery starts, and
 * devices reported by a CAPrinterDiscover scan, whose callbacks are re-posted to the main looper
 * before addDiscoveredPrinter runs. Each added printer gets an ID built from the device's UID
 * string, idle status and the capabilities from buildCapabilities. buildCapabilities picks its
 * default media size from the value PrintJobManager saves under "LastMediaSize" after each job.
 * State tracking re-adds a known printer as idle with freshly built capabilities.
 */
package app.printing;

import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterDiscover;
import com.bratatix.cpprintservice.PrintService.MyPrintService;

import connector.ConnectorHolder;
import printsetup.PaperSizes;
import printsetup.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class CaPrinterDiscoverySession extends PrinterDiscoverySession {
    public static final int NO_FLAGS = 0;

    public final MyPrintService printService;
    public final CAPrinterDiscover discover;
    /**
     * Bound to the service's main looper; discovery callbacks are forwarded through it so
     * getPrinters and addPrinters run on the same thread as the session's framework callbacks.
     */
    public final Handler handler;

    public CaPrinterDiscoverySession(final MyPrintService printService) {
        Log.d("MyPrinterDiscovery", "MyPrinterDiscoverySession()");
        this.printService = printService;
        this.handler = new Handler(printService.getMainLooper());
        this.discover = new CAPrinterDiscover();
        // Whatever thread the discoverer reports on, each found device is posted to the handler
        // and added there rather than directly in the callback.
        this.discover.setOnPrinterDiscoveredListener(new CAPrinterDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(final CAPrinterDevice printer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addDiscoveredPrinter(printer);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d("MyPrinterDiscovery", "onDestroy()");
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Log.d("MyPrinterDiscovery", "onStartPrinterDiscovery()");

        // Add the printer of the connector first
        try {
            // A null connector or a failing lookup throws here, and the catch only logs it, so the
            // scan below still starts. Adding this device first lets the printer already in use
            // appear before the scan reports anything.
            CAPrinterConnector connector = ConnectorHolder.connector;
            CAPrinterDevice printer = connector.getCurrentPrinterDevice();
            if (printer != null) {
                addDiscoveredPrinter(printer);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // The scan runs until onStopPrinterDiscovery calls stopDiscover; its results arrive
        // through the listener set in the constructor.
        discover.startDiscover();
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Log.d("MyPrinterDiscovery", "onStartPrinterStateTracking()");

        // Looks the printer up by its full PrinterId; an ID that is not in the session's list is
        // ignored and nothing is added.
        List<PrinterInfo> printers = getPrinters();
        PrinterInfo printerInfo = null;
        for (int i = 0; i < printers.size(); i++) {
            PrinterInfo info = printers.get(i);
            if (info.getId().equals(printerId)) {
                printerInfo = info;
                break;
            }
        }
        if (printerInfo != null) {
            // Rebuilds the entry from the existing one, keeping its name and description, then
            // forces idle status and recomputes capabilities so a newly saved last media size
            // becomes the default; addPrinters replaces the entry that has the same ID.
            PrinterInfo.Builder builder = new PrinterInfo.Builder(printerInfo);
            builder.setStatus(PrinterInfo.STATUS_IDLE);
            builder.setCapabilities(buildCapabilities(printerId));
            printerInfo = builder.build();

            List<PrinterInfo> infos = new ArrayList<>();
            infos.add(printerInfo);
            addPrinters(infos);
        }
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.d("MyPrinterDiscovery", "onValidatePrinters()");
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d("MyPrinterDiscovery", "onStopPrinterDiscovery()");
        // Stops the scan begun in onStartPrinterDiscovery; printers already added stay in the
        // session's list.
        discover.stopDiscover();
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Log.d("MyPrinterDiscovery", "onStopPrinterStateTracking()");
    }

    /**
     * Adds a device unless an idle entry for it already exists. Matching compares each entry's
     * local ID with CAPrinterDevice.toUidString, the same string later passed to
     * generatePrinterId, so a device reported by both the connector and the scan is added once.
     * Example: the first report adds it as idle; a second report finds it idle and does nothing;
     * if its status has changed to anything else, the entry is rebuilt and replaced as idle.
     */
    public final void addDiscoveredPrinter(CAPrinterDevice printer) {
        PrinterInfo printerInfo = null;

        List<PrinterInfo> printers = getPrinters();
        for (int i = 0; i < printers.size(); i++) {
            PrinterInfo info = printers.get(i);
            if (info.getId().getLocalId().compareTo(CAPrinterDevice.toUidString(printer)) == 0) {
                printerInfo = info;
                break;
            }
        }
        // A matched entry that is not idle is treated as missing, so the block below re-adds it
        // with idle status.
        if (printerInfo != null && printerInfo.getStatus() != PrinterInfo.STATUS_IDLE) {
            Log.d("MyPrinterDiscovery", printerInfo.getName() + " Status Unavailabel. Re adding it.");
            printerInfo = null;
        }
        if (printerInfo == null) {
            Log.d("MyPrinterDiscovery", "addPrinter " + CAPrinterDevice.toUidString(printer));
            PrinterId printerId = printService.generatePrinterId(CAPrinterDevice.toUidString(printer));
            // The name comes from printer_name and the description from port_address; capabilities
            // are attached at once, as in onStartPrinterStateTracking.
            PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, printer.printer_name, PrinterInfo.STATUS_IDLE);
            builder.setDescription(printer.port_address);
            builder.setCapabilities(buildCapabilities(printerId));
            printerInfo = builder.build();

            List<PrinterInfo> infos = new ArrayList<>();
            infos.add(printerInfo);
            addPrinters(infos);
        }
    }

    /**
     * Builds the same capability set for every printer: the sizes from PaperSizes.getMediaSizes
     * followed by a fixed list, two resolutions and both color modes. Only the default media size
     * depends on saved state.
     */
    public final PrinterCapabilitiesInfo buildCapabilities(PrinterId printerId) {
        PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);

        ArrayList<PrintAttributes.MediaSize> printerSupportedMediaSizes = new ArrayList<>();
        printerSupportedMediaSizes.addAll(PaperSizes.getMediaSizes(printService));

        // Fixed sizes, each given as a width and a length to PaperSizes.createMediaSize; widths
        // 40, 48 and 56 get 11 lengths each, 72 and 80 get 12 each, and 100 and 108 get 26 each.
        ArrayList<PrintAttributes.MediaSize> aidcSupportedMediaSizes = new ArrayList<>();
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 20));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 30));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 40));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 90));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 100));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 200));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(40, 300));

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 20));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 30));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 40));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 90));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 100));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 200));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(48, 300));

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 20));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 30));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 40));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 90));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 100));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 200));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(56, 300));

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 30));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 40));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 90));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 100));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 150));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 180));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 200));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(72, 300));

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 30));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 40));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 90));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 100));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 150));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 180));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 200));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(80, 300));

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, 90));

        // Lengths 100 to 300 in steps of 10, 21 sizes, continuing the 50 to 90 run above without
        // repeating a length.
        for (int length = 100; length <= 300; length += 10) {
            aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(100, length));
        }

        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, 50));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, 60));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, 70));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, 80));
        aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, 90));

        for (int length = 100; length <= 300; length += 10) {
            aidcSupportedMediaSizes.add(PaperSizes.createMediaSize(108, length));
        }

        // The service-provided sizes come first in the combined list and the fixed list follows,
        // which sets the order the sizes are added in below.
        printerSupportedMediaSizes.addAll(aidcSupportedMediaSizes);

        String defaultMediaSizeId = null;
        // Reads the media size ID that PrintJobManager stores after each job, so the size used
        // last becomes the default here.
        String lastMediaSizeId = SettingsStore.getString2(printService.getApplicationContext(), "PrintService", "LastMediaSize", "");
        for (PrintAttributes.MediaSize mediaSize : printerSupportedMediaSizes) {
            if (mediaSize.getId().compareTo(lastMediaSizeId) == 0) {
                defaultMediaSizeId = lastMediaSizeId;
                break;
            }
        }
        // When the saved ID matches no size in the combined list, the default falls back to the ID
        // for width 48 and length 100.
        if (defaultMediaSizeId == null) {
            defaultMediaSizeId = PaperSizes.createMediaSize(48, 100).getId();
        }
        // Every size is added in list order, and isDefault is true for each size whose ID equals
        // the chosen default, which sets the size that is preselected.
        for (PrintAttributes.MediaSize mediaSize : printerSupportedMediaSizes) {
            boolean isDefault = mediaSize.getId().compareTo(defaultMediaSizeId) == 0;
            builder.addMediaSize(mediaSize, isDefault);
        }

        // 203x203 is marked as the default and 300x300 is offered as the alternative.
        builder.addResolution(new PrintAttributes.Resolution("203x203", "203x203", 203, 203), true);
        builder.addResolution(new PrintAttributes.Resolution("300x300", "300x300", 300, 300), false);

        // Offers color and monochrome, with monochrome preselected.
        builder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);

        // No minimum margins are declared, so content may reach every edge of the media.
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        return builder.build();
    }
}
