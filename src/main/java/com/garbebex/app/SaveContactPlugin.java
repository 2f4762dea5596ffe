/*
 * Downloads a contact card from a URL given by the web layer into the public Downloads folder
 * using the system download manager. It then shows a toast telling the user to finish the import
 * from the download notification, and resolves the call without waiting for the download.
 */
package com.garbebex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin
public class SaveContactPlugin extends Plugin {
    @PluginMethod
    public void createContact(PluginCall call) {
        String contactUrl = call.getString("contactUrl");
        downloadContactFile(contactUrl);
        Toast.makeText(getContext(), "Tap on the Download Manager notification to finish contact import.", Toast.LENGTH_LONG).show();
        call.resolve();
    }

    private void downloadContactFile(String contactUrl) {
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(contactUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Acme: Contact Import");
        request.setDescription("Downloading");
        // The notification appears only when the download is done.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        request.setVisibleInDownloadsUi(true);
        // The file name is fixed, so every contact downloaded through this method targets the same
        // name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "acme-contact.vcf");
        downloadManager.enqueue(request);
    }
}
