/*
 * Lets the user scan for printers, connect one through the app-wide connector and, once connected,
 * see its details and send it commands. The screen has three panels (discover, connecting,
 * connected), and updateViews picks one from the connector's state. Connector status changes and
 * printer status events are both posted to the UI thread and then call updateViews. Both listeners
 * are added in onCreate and removed in onDestroy. Scanning starts in onResume only when the screen
 * is idle with an empty list, and it stops in onPause or when a printer is picked; the pick is
 * saved under the SelectedPrinter setting before an async connect.
 */
package com.bratatix.cpprintservice.PrintActivity;

import static com.bratatix.autoreplyprint.AutoReplyPrint.INSTANCE;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bratatix.autoreplyprint.AutoReplyPrint.CP_OnPrinterStatusEvent_Callback;
import com.bratatix.autoreplyprint.AutoReplyPrint.CP_Printer_GetPrinterFirmwareVersion_Helper;
import com.bratatix.autoreplyprint.caprint.CAPrintCommon;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.autoreplyprint.caprint.CAPrinterDiscover;
import com.bratatix.autoreplyprint.caprint.CAPrinterResolution;
import com.bratatix.autoreplyprint.caprint.CAPrinterStatus;
import com.bratatix.cpprintservice.R;
import com.sun.jna.Pointer;

import app.devices.PrinterDeviceAdapter;

import connector.ConnectorHolder;

import printsetup.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConnectPrinterActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public LinearLayout backButtonLayout;
    public LinearLayout discoverPanel;
    public Button scanButton;
    public Button stopScanButton;
    public ProgressBar scanProgress;
    public ListView printerList;
    public PrinterDeviceAdapter printerAdapter;
    public CAPrinterDiscover printerDiscover;
    public List<CAPrinterDevice> discoveredPrinters = new ArrayList<CAPrinterDevice>();

    /**
     * Captured from ConnectorHolder when the class is loaded, so this screen works on the same
     * connector object as SettingsActivity, and a connect or disconnect here is what that screen
     * reports.
     */
    public static CAPrinterConnector printerConnector = ConnectorHolder.connector;

    public LinearLayout connectingPanel;
    public TextView connectingNameText;
    public TextView connectingPortText;

    public LinearLayout connectedPanel;
    public TextView connectedNameText;
    public TextView connectedPortText;
    public Button disconnectButton;
    public Button selfTestButton;

    public Button disableLabelModeButton;
    public Button enableLabelModeButton;
    public Button calibrateLabelButton;
    public TextView labelModeText;
    public Switch labelModeSwitch;

    public TextView printerInfoText;

    /**
     * The connector may call this from another thread, and updateViews touches views, so the
     * refresh is posted with runOnUiThread.
     */
    public CAPrinterConnector.ConnectionStatusChangedInterface connectionStatusListener = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged() {
            ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    };

    /**
     * Callback from the native library through JNA. Its handle, tick, flags and user data are
     * ignored; any status event simply triggers a full refresh, which queries the printer again.
     */
    public CP_OnPrinterStatusEvent_Callback printerStatusListener = new CP_OnPrinterStatusEvent_Callback() {
        @Override
        public void CP_OnPrinterStatusEvent(Pointer printerHandle, long time_tick, long status_flags, Pointer user_data) {
            ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    };

    /**
     * The connecting state is checked first, so a printer still being connected never shows the
     * connected panel. When neither state holds, the discover panel is shown. Each branch sets all
     * three panel visibilities, so exactly one panel is visible afterwards.
     */
    public final void updateViews() {
        if (printerConnector.isCurrentConnectingPrinter()) {
            connectingPanel.setVisibility(View.VISIBLE);
            discoverPanel.setVisibility(View.GONE);
            connectedPanel.setVisibility(View.GONE);
            connectingNameText.setText(printerConnector.getCurrentPrinterDevice().printer_name);
            connectingPortText.setText(printerConnector.getCurrentPrinterDevice().port_address);
        } else if (printerConnector.isCurrentConnectedPrinter()) {
            connectedPanel.setVisibility(View.VISIBLE);
            connectingPanel.setVisibility(View.GONE);
            discoverPanel.setVisibility(View.GONE);
            connectedNameText.setText(printerConnector.getCurrentPrinterDevice().printer_name);
            connectedPortText.setText(printerConnector.getCurrentPrinterDevice().port_address);

            // Firmware, resolution and status are queried fresh from the printer on every refresh,
            // on the UI thread.
            String firmware_version = CP_Printer_GetPrinterFirmwareVersion_Helper.GetPrinterFirmwareVersion(printerConnector.getCurrentPrinterHandle());
            CAPrinterResolution resolution = CAPrintCommon.getPrinterResolution(printerConnector);
            CAPrinterStatus status = CAPrintCommon.getPrinterStatus(printerConnector);

            // Lines are only added for values that came back. For a printer whose resolution
            // reports 80 and whose status is present, the text holds three lines: firmware
            // version, "80mm", and the paper mode. With a null status, the paper-mode line is
            // dropped and the switch keeps its old state.
            String infoStr = "";
            infoStr += getString(R.string.caption_firmware_version) + ": " + firmware_version + "\n";
            if (resolution != null) {
                infoStr += getString(R.string.caption_printer_resolution) + ": " + String.format(Locale.CHINA, "%dmm", resolution.getWidthMM()) + "\n";
            }
            if (status != null) {
                infoStr += getString(R.string.caption_printer_paper_mode) + ": " + getString(status.INFO_LABELMODE() ? R.string.paper_mode_label : R.string.paper_mode_continuous) + "\n";
                // The switch follows the printer's reported state, not the user's last tap.
                // setChecked does not fire the OnClickListener, so syncing it here sends no label
                // command back to the printer.
                if (status.INFO_LABELMODE()) {
                    labelModeSwitch.setChecked(true);
                    labelModeText.setText(R.string.caption_label_mode_on);
                } else {
                    labelModeSwitch.setChecked(false);
                    labelModeText.setText(R.string.caption_label_mode_off);
                }
            }
            printerInfoText.setText(infoStr);
        } else {
            discoverPanel.setVisibility(View.VISIBLE);
            connectingPanel.setVisibility(View.GONE);
            connectedPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_printer);

        backButtonLayout = (LinearLayout) findViewById(R.id.backButton);
        backButtonLayout.setOnClickListener(this);

        discoverPanel = (LinearLayout) findViewById(R.id.discoverPanel);
        scanButton = (Button) findViewById(R.id.scanButton);
        stopScanButton = (Button) findViewById(R.id.stopScanButton);
        scanProgress = (ProgressBar) findViewById(R.id.progressScan);
        printerList = (ListView) findViewById(R.id.printerList);
        // The adapter is bound to this exact list instance, so later add, set and clear calls
        // followed by notifyDataSetChanged are how the visible list changes; replacing the list
        // object would leave the adapter behind.
        printerAdapter = new PrinterDeviceAdapter(this, discoveredPrinters);
        printerList.setAdapter(printerAdapter);

        scanButton.setOnClickListener(this);
        stopScanButton.setOnClickListener(this);
        printerList.setOnItemClickListener(this);

        // One discover object per activity instance; startDiscovery and the lifecycle methods all
        // share it.
        printerDiscover = new CAPrinterDiscover();

        connectingPanel = (LinearLayout) findViewById(R.id.connectingPanel);
        connectingNameText = (TextView) findViewById(R.id.connectingNameText);
        connectingPortText = (TextView) findViewById(R.id.connectingPortText);

        connectedPanel = (LinearLayout) findViewById(R.id.connectedPanel);
        connectedNameText = (TextView) findViewById(R.id.connectedNameText);
        connectedPortText = (TextView) findViewById(R.id.connectedPortText);
        disconnectButton = (Button) findViewById(R.id.disconnectButton);
        selfTestButton = (Button) findViewById(R.id.selfTestButton);

        disableLabelModeButton = (Button) findViewById(R.id.disableLabelModeButton);
        enableLabelModeButton = (Button) findViewById(R.id.enableLabelModeButton);
        calibrateLabelButton = (Button) findViewById(R.id.calibrateLabelButton);
        printerInfoText = (TextView) findViewById(R.id.printerInfoText);
        labelModeText = (TextView) findViewById(R.id.labelModeText);
        labelModeSwitch = (Switch) findViewById(R.id.labelModeSwitch);

        disconnectButton.setOnClickListener(this);
        selfTestButton.setOnClickListener(this);

        disableLabelModeButton.setOnClickListener(this);
        enableLabelModeButton.setOnClickListener(this);
        calibrateLabelButton.setOnClickListener(this);
        labelModeSwitch.setOnClickListener(this);

        // Must stay paired with the unregister in onDestroy; otherwise the connector would keep
        // calling updateViews on a destroyed activity.
        ConnectorHolder.connector.registerConnectionStatusChangedEvent(connectionStatusListener);

        // Pointer.NULL is passed as user data because the callback does not read it.
        INSTANCE.CP_Printer_AddOnPrinterStatusEvent(printerStatusListener, Pointer.NULL);
    }

    @Override
    public void onDestroy() {
        ConnectorHolder.connector.unregisterConnectionStatusChangedEvent(connectionStatusListener);

        INSTANCE.CP_Printer_RemoveOnPrinterStatusEvent(printerStatusListener);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Scanning stops before connecting, so no new results arrive while a connection is made.
        // Position i indexes discoveredPrinters directly because the adapter shows that same list.
        printerDiscover.stopDiscover();
        CAPrinterDevice printerDevice = discoveredPrinters.get(i);
        SettingsStore.putString(ConnectPrinterActivity.this, "ConnectActivity", "SelectedPrinter", CAPrinterDevice.toUidString(printerDevice));
        // Returns without waiting; the panels change when connectionStatusListener fires.
        printerConnector.connectPrinterAsync(printerDevice);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in onCreate; clicks from any other
        // view do nothing.
        if (view == backButtonLayout) {
            finish();
        } else if (view == scanButton) {
            startDiscovery();
        } else if (view == stopScanButton) {
            printerDiscover.stopDiscover();
        } else if (view == disconnectButton) {
            printerConnector.disconnectPrinter();
        } else if (view == selfTestButton) {
            // The handle is read from the connector at click time. These command buttons sit in
            // the connected panel, which updateViews shows only while connected.
            Pointer printerHandle = printerConnector.getCurrentPrinterHandle();
            INSTANCE.CP_Pos_PrintSelfTestPage(printerHandle);
        } else if (view == disableLabelModeButton) {
            Pointer printerHandle = printerConnector.getCurrentPrinterHandle();
            INSTANCE.CP_Label_DisableLabelMode(printerHandle);
        } else if (view == enableLabelModeButton) {
            Pointer printerHandle = printerConnector.getCurrentPrinterHandle();
            INSTANCE.CP_Label_EnableLabelMode(printerHandle);
        } else if (view == calibrateLabelButton) {
            Pointer printerHandle = printerConnector.getCurrentPrinterHandle();
            INSTANCE.CP_Label_CalibrateLabel(printerHandle);
        } else if (view == labelModeSwitch) {
            // The switch forwards to the matching label mode button
            if (labelModeSwitch.isChecked()) {
                // Reusing the button's click path means the switch and the buttons send the same
                // command.
                enableLabelModeButton.performClick();
            } else {
                disableLabelModeButton.performClick();
            }
        }
    }

    public final void startDiscovery() {
        // Returns early so a second tap does not restart a scan in progress or clear its results.
        if (printerDiscover.isDiscovering()) {
            return;
        }

        // Create an anonymous implementation of class OnPrinterDiscoveredListener to receive printer discovered event.
        printerDiscover.setOnPrinterDiscoveredListener(new CAPrinterDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(final CAPrinterDevice printerDevice) {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Entries are keyed by port type plus port address. A printer reported
                        // twice on the same port replaces its entry instead of showing twice, and
                        // the newer report's details are kept.
                        int index = CAPrinterDevice.indexOfPrinterByPort(discoveredPrinters, printerDevice.port_type, printerDevice.port_address);
                        if (index == -1) {
                            //not found, add new
                            discoveredPrinters.add(printerDevice);
                        } else {
                            //found, update portInfo
                            discoveredPrinters.set(index, printerDevice);
                        }
                        printerAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Create an anonymous implementation of class OnPrinterDiscoverThreadListener to receive printer discover thread status change event.
        printerDiscover.setOnPrinterDiscoverThreadListener(new CAPrinterDiscover.OnPrinterDiscoverThreadListener() {
            @Override
            public void onPrinterDiscoverThreadFinished() {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanButton.setVisibility(View.VISIBLE);
                        stopScanButton.setVisibility(View.GONE);
                        scanProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPrinterDiscoverThreadStarted() {
                ConnectPrinterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanButton.setVisibility(View.GONE);
                        stopScanButton.setVisibility(View.VISIBLE);
                        scanProgress.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // The old results are cleared and the adapter is notified before the new scan starts, so
        // results from two scans never mix and the list empties at once.
        discoveredPrinters.clear();
        printerAdapter.notifyDataSetChanged();
        printerDiscover.startDiscover();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground.
        printerDiscover.stopDiscover();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state may have changed while the screen was hidden, so the panels are refreshed
        // before the auto-scan check.
        updateViews();

        // Auto-scan runs only when no printer is connecting or connected, no scan is running and
        // the list is empty. Coming back with results from an earlier scan keeps them without
        // rescanning.
        if (!printerConnector.isCurrentConnectingPrinter() && !printerConnector.isCurrentConnectedPrinter() && !printerDiscover.isDiscovering() && discoveredPrinters.isEmpty()) {
            startDiscovery();
        }
    }
}
