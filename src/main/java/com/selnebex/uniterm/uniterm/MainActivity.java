/*
 * Main screen of the terminal app: three tabs (transactions, reports, diagnostics) whose buttons
 * call the public start* handlers, which either open payment and report activities or send device
 * requests through the inherited client. Device commands check for saved credentials first; when
 * none exist they ask for them with an action string, and onActivityResult later dispatches on
 * that same string. Each device request shows the shared progressDialog, and the listener
 * callbacks dismiss it and open the response in ReportDetailsActivity. The settings screen opens
 * on first launch and from the menu, and its OK result starts a reload.
 */
package com.selnebex.uniterm.uniterm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import vendor.lib.client.core.listeners.DiagnosticListener;

import com.selnebex.uniterm.R;
import com.selnebex.uniterm.service.UnitermNativeBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MainActivity extends BaseActivity implements DiagnosticListener{
    /**
     * Created in onCreate and reused for every device request. It is shown before a request and
     * dismissed only in showDiagnosticResponse, so it must exist before any click handler runs.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Request code for PrefsActivity, compared in onActivityResult. It must differ from 0, the
     * code that method treats as carrying a device action.
     */
    static int prefsRequestCode = 1;

    /**
     * Shows the progress dialog and asks the client to load the device with the standard request
     * parameters. badlanesOk is passed through unchanged: false for a full load, true for a forced
     * load.
     */
    private void loadDevice(Boolean badlanesOk) {
        progressDialog.show(getFragmentManager(), "progress");
        HashMap<String, String> params = buildRequestParams();
        client.requestDeviceLoad(params, badlanesOk);
    }

    private void openPrefs(boolean isInitialLaunch) {
        Intent intent = new Intent();
        intent.putExtra("initialLaunch", isInitialLaunch);
        intent.setClass(getApplicationContext(), PrefsActivity.class);
        startActivityForResult(intent, prefsRequestCode);
    }

    private void openPaymentInformation(String action) {
        Intent i = new Intent(this, PaymentInformationActivity.class);
        i.putExtra("action", action);
        startActivity(i);
    }


    /**
     * Common end point of all three listener callbacks: it dismisses the progress dialog shown by
     * the request and opens the response map as a report detail. reportAction is put as an
     * explicit null, so the extra exists but carries no action.
     */
    private void showDiagnosticResponse(HashMap<String, String> response) {
        progressDialog.dismiss();
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("rowData", response);
        intent.putExtra("reportAction", (String)null);
        intent.putExtra("title", "Diagnostic Response");
        startActivity(intent);
    }


    /**
     * Shows a non-cancelable reload dialog and hands it, together with the settings map from the
     * preferences result, to a ReloadTask that is started right away.
     */
    private void startReload(HashMap<String, String> requestParams) {
        ReloadDialogFragment dialog = new ReloadDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "reload");
        (new ReloadTask(this, requestParams, dialog)).start();
    }

    /**
     * Starts from the credentials map and adds the device identifier and type under the request
     * keys; a setting missing from the device map is stored as a null value. Callers then add
     * u_action or pass the map on as is.
     */
    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = getCredentials();
        HashMap<String, String> device = getDeviceSettings();
        params.put("u_device", device.get("deviceIdentifier"));
        params.put("u_devicetype", device.get("deviceType"));
        return params;
    }

    /**
     * Same flow as the device reboot; only the u_action value differs, and the second sendRequest
     * argument is false for both.
     */
    private void requestDeviceInfo() {
        progressDialog.show(getFragmentManager(), "progress");

        HashMap<String, String> params = buildRequestParams();
        params.put("u_action", "deviceinfo");
        client.sendRequest(params, false);
    }

    private void requestDeviceReboot() {
        progressDialog.show(getFragmentManager(), "progress");

        HashMap<String, String> params = buildRequestParams();
        params.put("u_action", "devicereboot");
        client.sendRequest(params, false);
    }

    // Batch report based on settings for reportAction
    public void showBatchReport(String reportAction, String title){
        Intent intent = new Intent(this, BatchReportActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("reportAction", reportAction);
        startActivity(intent);
    }

    // Transaction report based on settings for reportAction
    public void showTransactionReport(String reportAction, String title){
        Intent intent = new Intent(this, TransactionReportActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("reportAction", reportAction);
        startActivity(intent);
    }

    @Override
    public void onResponse(HashMap<String, String> response) {
        showDiagnosticResponse(response);
    }
    @Override
    public void onErrorResponse(HashMap<String, String> response) {
        showDiagnosticResponse(response);
    }

    /**
     * Zips every entry of files/uniterm/logs into a fresh temp file in files/log_exports and
     * offers it to other apps through the FileProvider. Any exception, including a directory entry
     * that FileInputStream cannot open, ends in the catch and shows the failure toast.
     */
    public void exportLogs(View v) {
        try {
            final int BUFFER = 2048;
            File cachePath = new File(getFilesDir(), "log_exports");
            // mkdir is only tried when the folder is missing, so an existing folder passes
            // straight through.
            if (!cachePath.exists() && !cachePath.mkdir()) {
                Toast.makeText(this, "Unable to export logs.", Toast.LENGTH_LONG).show();
                return;
            }
            File logPath = new File(new File(getFilesDir(), "uniterm"), "logs");
            File[] files = logPath.listFiles();
            // listFiles returns null when the log path is not a readable directory, so both null
            // and an empty array mean there is nothing to export.
            if (files == null || files.length == 0) {
                Toast.makeText(this, "No logs found.", Toast.LENGTH_LONG).show();
                return;
            }
            // createTempFile inserts a unique middle part into the name, so repeated exports do
            // not overwrite earlier zips.
            File logZip = File.createTempFile("uniterm.log.", ".zip", cachePath);
            BufferedInputStream origin;

            FileOutputStream dest = new FileOutputStream(logZip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for(File f : files) {
                String fullPath = f.getPath();
                FileInputStream fi = new FileInputStream(fullPath);
                origin = new BufferedInputStream(fi, BUFFER);
                // Stores only the file name as the entry name; for example, a path ending in
                // logs/app.log becomes entry app.log, so the zip holds no folders.
                ZipEntry entry = new ZipEntry(fullPath.substring(fullPath.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // Copies in chunks of up to 2048 bytes. count is the number of bytes actually
                // read, so a final partial chunk is written without stale bytes left in the
                // buffer.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the central directory and flushes the buffer, so it
            // has to happen before the file is shared.
            out.close();
            // Logs ready. Send them to a 3rd-party app.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("message/rfc822");
            // The authority has to match a declared FileProvider whose paths cover
            // files/log_exports; otherwise getUriForFile throws and the catch reports failure.
            Uri logUri = FileProvider.getUriForFile(this, "com.selnebex.uniterm.fileprovider", logZip);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, logUri);
            Intent chooserIntent = Intent.createChooser(sharingIntent, "Open with...");
            // The chooser is launched only if some app can take the send intent; otherwise the
            // method ends without any message.
            if (sharingIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(chooserIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Unable to export logs.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDiagnosticResult(HashMap<String, String> response) {
        showDiagnosticResponse(response);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Results that are not RESULT_OK go straight to the superclass, so a cancelled settings or
        // credentials screen triggers nothing here.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Preferences result: the settings map arrives as a serializable extra under kvs and
            // starts a reload.
            if (requestCode == prefsRequestCode) {
                startReload((HashMap<String, String>)data.getSerializableExtra("kvs"));
            }

            // The action strings match those the start* handlers pass to requestCredentials, so
            // the command that was waiting on credentials resumes here. An action not listed falls
            // through with no effect.
            if(requestCode == 0) {
                switch (data.getStringExtra("action")) {
                    case "fulldeviceload":
                        loadDevice(false);
                        break;
                    case "forcedeviceload":
                        loadDevice(true);
                        break;
                    case "deviceinfo":
                        requestDeviceInfo();
                        break;
                    case "devicereboot":
                        requestDeviceReboot();
                        break;
                }
            }

            // OK results also reach the superclass, whether or not they were dispatched above,
            // just as on the non-OK path.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Tabs are added in pager order, and the adapter is sized from getTabCount, so adding a
        // tab here also changes the page count.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(getString(R.string.transactions_tab_title));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText(getString(R.string.reports_tab_title));
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText(getString(R.string.diagnostics_tab_title));
        tabLayout.addTab(tab);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = findViewById(R.id.pager);
        final TabPagerAdapter adapter = new TabPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping the pager moves the tab indicator, and the tab listener below is given the pager
        // for the other direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabPageChangeListener(this, viewPager));

        progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceConnectionType = sharedPreferences.getString("device/connection_type", null);
        // No stored connection type is taken as a first launch, so settings open with
        // initialLaunch set to true.
        if(deviceConnectionType == null) {
            openPrefs(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            openPrefs(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the bridge is attached again each time the
        // activity becomes visible.
        UnitermNativeBridge.attach(this);
    }

    /**
     * Pattern shared by the four credential-checked handlers: without saved credentials, the
     * action name is handed to requestCredentials; otherwise the request runs now.
     */
    public void startDeviceInfoIfCredentialsSaved(View v) {
        if (!hasSavedCredentials()) {
            requestCredentials("deviceinfo");
        } else {
            requestDeviceInfo();
        }
    }

    public void startDeviceRebootIfCredentialsSaved(View v) {
        if (!hasSavedCredentials()) {
            requestCredentials("devicereboot");
        } else {
            requestDeviceReboot();
        }
    }

    /**
     * Unlike the other device requests, the version request uses no credentials and no request
     * parameters.
     */
    public void startDeviceVersion(View v) {
        progressDialog.show(getFragmentManager(), "progress");
        client.requestDeviceVersion();
    }

    /**
     * The short codes are passed through unchanged as reportAction, and the title travels in the
     * same intent.
     */
    public void startFailedTransactionReport(View v) {
        showTransactionReport("gft", "Failed Transactions");
    }

    public void startForceDeviceLoadIfCredentialsSaved(View v) {
        if (!hasSavedCredentials()) {
            requestCredentials("forcedeviceload");
        } else {
            loadDevice(true);
        }
    }

    public void startFullDeviceLoadIfCredentialsSaved(View v) {
        if (!hasSavedCredentials()) {
            requestCredentials("fulldeviceload");
        } else {
            loadDevice(false);
        }
    }

    public void startOpenBatchReport(View v) {
        showBatchReport("bt", "Open Batches");
    }

    public void startOpenTransactionReport(View v) {
        showTransactionReport("gut", "Open Transactions");
    }

    public void startPreauth(View v) {
        openPaymentInformation("Preauth");
    }

    public void startReturn(View v) {
        openPaymentInformation("Return");
    }

    public void startSale(View v) {
        openPaymentInformation("Sale");
    }

    public void startSettledBatchReport(View v) {
        showBatchReport("pbt", "Settled Batches");
    }

    public void startSettledTransactionReport(View v) {
        showTransactionReport("gl", "Settled Transactions");
    }
}
