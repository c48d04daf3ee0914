/*
 * Shows the connected printer, the app version and the print library version, and opens the
 * connect screen or the advanced print options. The connected-printer text is filled in onResume
 * and refreshed through a connector status listener that is posted to the UI thread. The listener
 * is registered in onCreate and removed in onDestroy.
 */
package com.bratatix.cpprintservice.PrintActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.cpprintservice.PrintService.AdvancedPrintOptionsActivity;
import com.bratatix.cpprintservice.R;

import connector.ConnectorHolder;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The same shared connector ConnectPrinterActivity uses, so a connection made there is
     * reported here.
     */
    public static CAPrinterConnector printerConnector = ConnectorHolder.connector;
    public CAPrinterConnector.ConnectionStatusChangedInterface connectionStatusListener = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged() {
            SettingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectedPrinter();
                }
            });
        }
    };

    public LinearLayout backLayout;
    public LinearLayout connectLayout;
    public TextView connectedPrinterText;
    public LinearLayout advancedOptionsLayout;
    public TextView versionText;
    public LinearLayout hiddenLayout;
    public TextView libraryVersionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        backLayout = (LinearLayout) findViewById(R.id.backButton);
        connectLayout = (LinearLayout) findViewById(R.id.connectPrinterButton);
        connectedPrinterText = (TextView) findViewById(R.id.connectedPrinterText);
        advancedOptionsLayout = (LinearLayout) findViewById(R.id.advancedOptionsButton);
        versionText = findViewById(R.id.text_version);
        hiddenLayout = findViewById(R.id.hiddenLayout);
        libraryVersionText = findViewById(R.id.text_library_version);
        // Hidden at creation; nothing in this class shows it again.
        hiddenLayout.setVisibility(View.GONE);

        backLayout.setOnClickListener(this);
        connectLayout.setOnClickListener(this);
        advancedOptionsLayout.setOnClickListener(this);

        // Both lookups share one try: getPackageInfo can throw NameNotFoundException, and the
        // native library call can fail. If either one fails, its text stays as the layout set it,
        // and a failure in the first skips the second.
        try {
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            libraryVersionText.setText(AutoReplyPrint.INSTANCE.CP_Library_Version());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        printerConnector.registerConnectionStatusChangedEvent(connectionStatusListener);
    }

    @Override
    public void onDestroy() {
        printerConnector.unregisterConnectionStatusChangedEvent(connectionStatusListener);
        super.onDestroy();
    }

    /**
     * Shows "name (port address)" while connected and the not-connected caption otherwise. Any
     * Throwable from the connector is caught and logged so a refresh cannot crash the screen.
     */
    public final void updateConnectedPrinter() {
        try {
            if (printerConnector.isCurrentConnectedPrinter()) {
                connectedPrinterText.setText(printerConnector.getCurrentPrinterDevice().printer_name + " (" + printerConnector.getCurrentPrinterDevice().port_address + ")");
            } else {
                connectedPrinterText.setText(R.string.caption_printer_not_connected);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id; ids without a case are ignored.
        switch (view.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.connectPrinterButton:
                startActivity(new Intent(SettingsActivity.this, ConnectPrinterActivity.class));
                break;
            case R.id.advancedOptionsButton:
                Intent intent = new Intent(SettingsActivity.this, AdvancedPrintOptionsActivity.class);
                // Tags the request with EXTRA_UIShowType set to the print-file options value
                // before opening the options screen.
                intent.putExtra("EXTRA_UIShowType", "EXTRA_UIShowType_PrintFilePrintOptions");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate never fills the printer text, so this first call sets it. It also covers any
        // changes made while another screen, such as the connect screen, was on top.
        updateConnectedPrinter();
    }
}
