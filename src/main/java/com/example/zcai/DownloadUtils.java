/*
 * Starts a system download into the public Downloads folder as soon as it is constructed, then
 * waits for download-complete broadcasts about that one download. On each broadcast the receiver
 * looks up the stored id's status. On success it opens the package installer on the file, and on
 * failure it shows a toast. In both cases it unregisters itself, so it acts on at most one final
 * result.
 */
package com.example.zcai;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

// 下载新版APK并打开安装
public class DownloadUtils {
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Id returned by enqueue. The receiver queries by this id, not by the broadcast's extra, so
     * another download finishing only causes a status check.
     */
    private final long downloadId;

    public DownloadUtils(Context context, String url, String name) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The caller's name is used both as the notification title and as the file name in
        // Downloads.
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        downloadId = downloadManager.enqueue(request);

        //注册广播接收者，监听下载状态（下载完成的广播由下载管理发出，须导出）
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver field is already set here even though it is declared below, because field
        // initializers run before the constructor body.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    //广播监听下载状态
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // While the download is still pending or running, neither case matches, so the
            // receiver stays registered for a later broadcast. An empty cursor is passed over the
            // same way.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        context.unregisterReceiver(receiver);
                        installApk();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        context.unregisterReceiver(receiver);
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            cursor.close();
        }
    };

    // 打开安装界面
    private void installApk() {
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the download's content Uri. NEW_TASK is needed
        // when the context is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
