/*
 * Runs the app in Robolectric against PortalServer serving stubs/portal-data and prints what it
 * did, and also holds the helpers MainActivityTest imports. start() sets a validated network,
 * launches MainActivity and prints its state after the line poll and after the update check. It
 * then marks every enqueued download successful and prints each started activity. setNetwork,
 * finishDownload and runFor stand in for the network, the system download service and elapsed
 * time.
 */
package com.example.zcai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import portal.PortalServer;

// 在宿主 (Robolectric) 中启动应用，对着 stubs/ 中的替身服务器：mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, which is the project root when run
        // through Maven.
        HttpServer server = PortalServer.start(Paths.get("stubs/portal-data"));
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // Drives the lifecycle step by step rather than with setup().
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        print(activity, "started");
        runFor(1000);
        print(activity, "after the line poll");
        runFor(30000);
        print(activity, "after the update check");

        // 每个下载都标为成功
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Download ids are taken to be 0 to count - 1, in enqueue order.
        for (long id = 0; id < shadowOf(downloadManager).getRequestCount(); id++) {
            DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
            System.out.println("download " + id + ": " + shadowOf(request).getUri());
            finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        }
        // Drains the started activities, such as an installer opened by a finished download.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
        server.stop(0);
    }

    // 设定当前网络的能力
    static void setNetwork(int... capabilityList) {
        // Replaces the active network's capabilities with only those listed, so calling it with no
        // arguments leaves a network with no capabilities.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilityList) {
            shadowOf(capabilities).addCapability(capability);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    // 系统下载管理的工作：标出下载的结果并发出完成广播
    static void finishDownload(long id, int status) {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status is set before the broadcast because the receiver reads it back through a
        // query.
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receivers now, so their toasts and intents are in place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 推进主线程时钟，每 0.5 秒先等应用的后台线程结束
    static void runFor(long millis) throws InterruptedException {
        // Steps of 500 ms, rounded up, so runFor(1000) is two steps and runFor(1200) is three, or
        // 1500 ms.
        for (long t = 0; t < millis; t += 500) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Unnamed threads get names beginning "Thread-". Waiting up to 10 s for each lets
                // their results be posted before the clock moves on.
                if (thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void print(MainActivity activity, String when) {
        Button notice = activity.findViewById(R.id.button_txet);
        SharedPreferences preferences = activity.getSharedPreferences("zcai", Context.MODE_PRIVATE);
        System.out.println("== " + when);
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("notice: " + (notice.getVisibility() == android.view.View.VISIBLE ? "visible" : "hidden")
                + " \"" + notice.getText() + "\"");
        System.out.println("Url: " + preferences.getString("Url", null));
        System.out.println("URL_arr: " + preferences.getString("URL_arr", null));
    }
}
