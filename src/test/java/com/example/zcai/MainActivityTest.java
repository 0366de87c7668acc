/*
 * Robolectric tests that launch MainActivity and check only what it visibly does: loaded URLs and
 * headers, saved preferences, toasts, dialogs, started intents and download requests. Before each
 * test, PortalServer starts on the temporary folder and the JVM proxy properties point at it, so
 * every HTTP host the app asks for is answered from files written by serve(), and a missing file
 * gives 404. Network capabilities, download completion and the passing of time come from the
 * StartApp helpers, so checks the app schedules after a delay run inside runFor.
 */
package com.example.zcai;

import static com.example.zcai.StartApp.finishDownload;
import static com.example.zcai.StartApp.runFor;
import static com.example.zcai.StartApp.setNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set as MainActivity.url_zcai in setUp. The tests expect it to be loaded whenever no "Url"
     * preference has been saved.
     */
    private static final String DEFAULT_LINE = "http://www.portal.example?app=phone";
    /**
     * An inline image used as a long-press target. The image menu test expects a menu for this
     * data URL but none for an http image URL.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * PortalServer serves this folder as <root>/<host>/<path>, and serve() writes files into it.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application context the app uses, so its shadow records every request
     * the app enqueues. The tests treat the first request as download id 0.
     */
    private final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() throws IOException {
        // Sets the http and https proxy properties to the new server, so host names in the app's
        // URLs stay unchanged.
        server = PortalServer.start(data.getRoot().toPath());
        // 与设备一样，公共目录(DCIM等)在外部存储之下，且位置不变 (FileProvider 记住它)
        Path sdcard = Files.createDirectories(Paths.get("target", "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // The field is static, so it is reset before every test to start each one from the default
        // line.
        MainActivity.url_zcai = DEFAULT_LINE;
    }

    @After
    public void tearDown() {
        // The next setUp starts a new server and points the proxy properties at its port.
        server.stop(0);
    }

    // ---- start

    @Test
    public void startLoadsSavedLineAndAsksForPermissions() {
        // setup() runs the whole launch lifecycle, so the first load and the permission request
        // have already happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DEFAULT_LINE, shadowOf(activity.webView).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects request code 100 and at least these three permissions. Other
        // permissions may be asked for as well.
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));

        // commit() writes synchronously, so the next activity reads the saved line at once.
        prefs("zcai").edit().putString("Url", "http://www.portal-alt.example?app=phone").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://www.portal-alt.example?app=phone", shadowOf(activity.webView).getLastLoadedUrl());
    }

    // ---- self-update (DownloadUtils)

    @Test
    public void updateWithOtherVersionDownloadsApkAndOpensInstaller() throws Exception {
        // "2.0" differs from "1.0", which the own-version test treats as the app's version, so the
        // app is expected to download the APK named after the comma.
        checkForUpdate("update.portal.example", "2.0", "http://www.portal-alt.example");

        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals("http://update.portal.example/new.apk", shadowOf(shadowOf(downloadManager).getRequest(0)).getUri().toString());
        // Marks request 0 as successful and sends the completion broadcast that DownloadUtils'
        // receiver waits for.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL);

        Intent installer = startedWithAction(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloadManager.getUriForDownloadedFile(0), installer.getData());
        // Compared for equality, so any other flag on the installer intent would fail this.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        checkForUpdate("update.portal.example", "2.0", "http://www.portal-alt.example");
        // On failure the test expects a toast and no ACTION_VIEW intent among the started
        // activities.
        finishDownload(0, DownloadManager.STATUS_FAILED);
        assertNull(startedWithAction(Intent.ACTION_VIEW));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithOwnVersionSavesLinesAndDownloadsNothing() throws Exception {
        // The served "url" value is expected to be stored unchanged under "URL_arr", with no
        // download request.
        checkForUpdate("update.portal.example", "1.0", "http://a.example,http://b.example");
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertEquals("http://a.example,http://b.example", prefs("zcai").getString("URL_arr", null));
    }

    @Test
    public void backupUpdateHostIsReadWhenFirstFails() throws Exception {
        // Only the backup host has update2024.txt, and the first host gets a 404, so the lines can
        // only come from the backup.
        checkForUpdate("update.portal-backup.example", "1.0", "http://c.example");
        assertEquals("http://c.example", prefs("zcai").getString("URL_arr", null));
    }

    // ---- offline notice

    @Test
    public void offlineNoticeRetriesThenGivesUp() throws Exception {
        // Internet without the validated capability. After 1 s the notice shows the first retry,
        // and about 20 s later it shows the give-up text.
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET); // 未经验证的网络也算没网
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button notice = activity.findViewById(R.id.button_txet);
        runFor(1000);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("网络未连接，重新请求第1次！", notice.getText().toString());
        runFor(20000);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getText().toString().startsWith("\n网络未连接,请检查网络."));
    }

    @Test
    public void backOnlineLoadsClickedLinkThenSavedLine() throws Exception {
        prefs("zcai").edit().putString("Url", "http://www.portal-alt.example?app=phone").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button notice = activity.findViewById(R.id.button_txet);
        runFor(1000);
        // Records a clicked link while offline. about:blank is then loaded so the later check can
        // only pass if the app loads the link again.
        client(activity).shouldOverrideUrlLoading(activity.webView, "http://www.portal-alt.example/map");
        activity.webView.loadUrl("about:blank");
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Within 1 s of the network becoming validated, the notice is expected to hide and the
        // clicked link to reload. Within 4 s more, the saved line reloads.
        runFor(1000);
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals("http://www.portal-alt.example/map", shadowOf(activity.webView).getLastLoadedUrl());
        runFor(4000);
        assertEquals("http://www.portal-alt.example?app=phone", shadowOf(activity.webView).getLastLoadedUrl());
    }

    // ---- links

    @Test
    public void wechatLinksOpenWechatOthersLoadWithReferer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "weixin://dl/business/?t=2"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, url));
            Intent wechat = startedWithAction(Intent.ACTION_VIEW);
            assertEquals(url, wechat.getDataString());
        }
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "http://www.portal.example/a")); // 已带头加载，WebView 不再加载
        assertEquals("http://www.portal.example/a", shadowOf(activity.webView).getLastLoadedUrl());
        // With an empty history, the Referer is expected to be the link itself.
        assertEquals("http://www.portal.example/a", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));

        // After two history entries, a then b, the Referer for c is expected to be a, not the
        // latest entry b.
        shadowOf(activity.webView).pushEntryToHistory("http://www.portal.example/a");
        shadowOf(activity.webView).pushEntryToHistory("http://www.portal.example/b");
        client(activity).shouldOverrideUrlLoading(activity.webView, "http://www.portal.example/c");
        assertEquals("http://www.portal.example/a", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void tenpayRefererIsThePortalOfTheLine() {
        String pay = "https://wx.tenpay.com/cgi-bin/pay?id=1";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client(activity).shouldOverrideUrlLoading(activity.webView, pay);
        assertEquals(pay, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("http://www.portal.example", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));

        prefs("zcai").edit().putString("Url", "http://www.portal-alt.example?app=phone").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client(activity).shouldOverrideUrlLoading(activity.webView, pay);
        assertEquals("http://www.portal-alt.example", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    // ---- SSL error

    @Test
    public void sslErrorCancelsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is passed. The test only checks that the handler was cancelled, so the
        // page is not loaded.
        client(activity).onReceivedSslError(activity.webView, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    // ---- upload

    @Test
    public void pickedFileGoesBackToPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty accept type is expected to open a chooser with request code 0, around a pick
        // intent on video media.
        List<Uri[]> got = chooseFile(activity, "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.mp4")));
        // The picked data Uri comes back to the page as a one-element array.
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/DCIM/a.mp4")}, got.get(0));
    }

    @Test
    public void cameraCaptureWithoutDataGivesItsTarget() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Uri[]> got = chooseFile(activity, "image/*");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", target.getScheme()); // 安卓7及以上不能把文件地址交给相机
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), target.getLastPathSegment());
        // Eight digits, underscore, six digits, for example IMG_20000101_120000.jpg.
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
        // With no result data the page gets the capture target as a file Uri in DCIM, not the
        // content Uri given to the camera.
        assertEquals(Uri.fromFile(photo), got.get(0)[0]);
    }

    @Test
    public void cancelledPickGivesEmptyArray() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Uri[]> got = chooseFile(activity, "image/*");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        // On cancel the callback is still called once, with an empty array rather than null.
        assertEquals(0, got.get(0).length);
    }

    // ---- image menu

    @Test
    public void imageMenuSavesToMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No dialog has been shown yet in this test, so null means the http image opened no menu.
        assertNull(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "http://www.portal.example/a.png"));
        AlertDialog menu = longPress(activity, WebView.HitTestResult.IMAGE_TYPE, PNG);
        assertEquals(Arrays.asList("保存图片", "分享给微信好友", "分享到微信朋友圈", "关闭"), titles(menu));
        // Item 0 is expected to insert into the images MediaStore and show the success toast.
        shadowOf(menu).clickOnItem(0);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void imageMenuSharesToWechat() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] targets = {"com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI"};
        for (int i = 0; i < 2; i++) {
            // Items 1 and 2 are expected to send the image to the two share targets in turn. Each
            // press waits 3 s inside longPress.
            shadowOf(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, PNG)).clickOnItem(i + 1);
            Intent share = startedWithAction(Intent.ACTION_SEND);
            assertEquals("com.tencent.mm", share.getComponent().getPackageName());
            assertEquals(targets[i], share.getComponent().getClassName());
            Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is expected to be a MediaStore image entry, not a file path.
            assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    // ---- text menu

    @Test
    public void textMenuCopiesAndPastesQuotedText() {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "say \"hi\""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog menu = longPress(activity, WebView.HitTestResult.EDIT_TEXT_TYPE, null);
        assertEquals(Arrays.asList("复制", "粘贴"), titles(menu));
        shadowOf(menu).clickOnItem(0);
        assertEquals("javascript:java_js_copy()", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(longPress(activity, WebView.HitTestResult.EDIT_TEXT_TYPE, null)).clickOnItem(1);
        // Quotes in the clipboard text are escaped for a JavaScript string, so say "hi" is passed
        // as "say \"hi\"".
        assertEquals("javascript:java_js_paste(\"say \\\"hi\\\"\")", shadowOf(activity.webView).getLastLoadedUrl());

        // 剪贴板里不是文字时，菜单照常打开
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://media/1")));
        // A Uri clip instead of text still gives the same two items.
        assertEquals(Arrays.asList("复制", "粘贴"), titles(longPress(activity, WebView.HitTestResult.EDIT_TEXT_TYPE, null)));
    }

    // ---- page download

    @Test
    public void pageDownloadGoesToDcimAndReportsItsEnd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("http://www.portal.example/files/map.pdf", "ua", "", "application/pdf", 10);
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        assertEquals("http://www.portal.example/files/map.pdf", shadowOf(request).getUri().toString());
        // The file name is taken from the URL's last segment, map.pdf, and the file goes under the
        // public DCIM folder set up in setUp.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/DCIM/map.pdf"));

        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

        // 安卓13以下也下载
        int sdk = Build.VERSION.SDK_INT;
        // API 32 is used to check the path below Android 13. SDK_INT is static, so it is restored
        // in finally even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            shadowOf(activity.webView).getDownloadListener()
                    .onDownloadStart("http://www.portal.example/files/b.pdf", "ua", "", "application/pdf", 10);
            assertEquals(2, shadowOf(downloadManager).getRequestCount());
            // The second page download is request 1. Its failure is expected to be reported by the
            // app's own toast, not by DownloadUtils.
            finishDownload(1, DownloadManager.STATUS_FAILED);
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // ---- cookies

    @Test
    public void cookiesSavedOnStopAndSetForNextLine() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CookieManager.getInstance().setCookie("http://www.portal.example", "sid=abc");
        controller.pause().stop();
        // Stopping the activity is expected to save the cookie string in the "cookie" preferences
        // under "cookies".
        assertEquals("sid=abc", prefs("cookie").getString("cookies", null));

        // Clears the live cookies, so a cookie found later can only come from the saved
        // preference, now set on the new line's host.
        CookieManager.getInstance().removeAllCookies(null);
        prefs("zcai").edit().putString("Url", "http://www.portal-alt.example?app=phone").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("sid=abc", CookieManager.getInstance().getCookie("http://www.portal-alt.example"));
    }

    // ---- line switching

    @Test
    public void firstWorkingLineMovesToFrontAndLoads() throws Exception {
        // Only the second line's host has update/update.txt, so it is the only line that answers.
        serve("www.portal-alt.example/update/update.txt", "13800000000");
        prefs("zcai").edit().putString("URL_arr", "http://www.portal.example,http://www.portal-alt.example").commit();
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        runFor(1000);
        // The working line is moved to the front of URL_arr, and "?app=phone" is appended when it
        // is saved as Url.
        assertEquals("http://www.portal-alt.example,http://www.portal.example", prefs("zcai").getString("URL_arr", null));
        assertEquals("http://www.portal-alt.example?app=phone", prefs("zcai").getString("Url", null));
        assertEquals("no", prefs("zcai").getString("err", null));
        assertEquals("http://www.portal-alt.example?app=phone", shadowOf(activity.webView).getLastLoadedUrl());

        // 已保存的线路可用时不再重新加载
        activity.webView.loadUrl("http://www.portal-alt.example/page");
        // Resuming again and waiting past 30 s must not replace the page loaded by hand.
        controller.pause().resume();
        runFor(31000);
        assertEquals("http://www.portal-alt.example/page", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void deadLinesShowChangingLineNotice() throws Exception {
        // No line has update/update.txt, so every line gets 404.
        prefs("zcai").edit().putString("URL_arr", "http://www.portal.example,http://www.portal-alt.example").commit();
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(1000);
        Button notice = activity.findViewById(R.id.button_txet);
        assertEquals("ok", prefs("zcai").getString("err", null));
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getText().toString().contains("正在更换线路"));
        // With every line failing, the default line stays loaded and the notice is expected to
        // show the line-changing text.
        assertEquals(DEFAULT_LINE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    // ---- helpers

    // 启动，并越过30秒后的更新检查
    private void checkForUpdate(String host, String version, String lines) throws Exception {
        serve(host + "/update2024.txt", "{\"phoneapp\":\"" + version
                + ",http://update.portal.example/new.apk\",\"url\":\"" + lines + "\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        runFor(31000);
    }

    private void serve(String file, String body) throws IOException {
        Path path = data.getRoot().toPath().resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, body);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private Intent startedWithAction(String action) {
        // Takes started activities in order and drops those with another action, so later calls
        // cannot see the ones skipped. Returns null when none match.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Each delivery to the callback is appended to the returned list, so an empty list means
     * nothing was delivered yet. Only the accept type carries test data.
     */
    private static List<Uri[]> chooseFile(MainActivity activity, String acceptType) {
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> callback = got::add;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public String[] getAcceptTypes() { return new String[]{acceptType}; }
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return got;
    }

    // 长按（每3秒只响应一次），返回弹出的菜单
    private static AlertDialog longPress(MainActivity activity, int type, String extra) {
        // Advancing 3 s before each press gets past the once-per-3-seconds limit even when presses
        // follow each other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView);
        // Returns whatever dialog was shown last, and null only while none has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item's string form is the title shown in the menu.
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }
}
