/*
 * Hosts a portal site in one WebView and adds native handling around it: payment-link hand-off,
 * Referer headers, photo and file uploads, system downloads, and a long-press menu for images and
 * text fields. Connectivity is checked on navigation and on resume; while offline a status button
 * shows and a retry runnable reloads once the network returns. On resume, a background probe picks
 * the first answering address from the saved list and stores it as "Url", which a main-thread
 * poller watches in order to reload the page. Cookies for the portal domain are saved to
 * preferences on start and stop, and restored before loads.
 */
package com.example.zcai;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Several fields are shared across callbacks. ca_text, set by the long-press handler, decides
 * which menu onCreateContextMenu builds and how onContextItemSelected reacts. Path_name, set by
 * openUploadChooser, tells onActivityResult whether a camera file or a picked item is expected.
 */
public class MainActivity extends AppCompatActivity {
    WebView webView ;
    private Button button_txet ;
    /**
     * Long-press gate: it is cleared on a handled press and set again 3 seconds later, so repeated
     * presses inside that window are ignored.
     */
    private boolean ca_time = true ;
    /**
     * Holds "img" or "tex" after a long press. It stays empty until the first one, and while empty
     * no context menu items are added.
     */
    private String ca_text = "" ;
    /**
     * Clipboard text captured at long-press time on an edit field and later handed to the page on
     * paste.
     */
    private String zt_text = "" ;
    /**
     * Decoded bytes and bitmap of the last long-pressed base64 image; the bitmap is what the save
     * and share items write out.
     */
    byte[] bitmapArray ;
    Bitmap bitmap ;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending WebView file-chooser callback: set in onShowFileChooser, and cleared after
     * onActivityResult delivers a value to it.
     */
    public ValueCallback<Uri[]> filesPathCallback;

    SharedPreferences preferences ;
    /**
     * Application context set in onCreate. It is static so getContext can hand it out, and it
     * stays null until the first onCreate runs.
     */
    private static Context context; //应用上下文
    private ClipboardManager mClipboardManager ;
    private ClipData mClipData ;
    /**
     * Filesystem path of the last saved or shared image, used for the media scan or for the
     * delayed delete.
     */
    String img_path ;
    File file ;
    /**
     * Empty when the chooser was opened for gallery or video picking; otherwise the absolute path
     * the camera should write to. onActivityResult branches on this value rather than on the
     * request code.
     */
    private String Path_name ;
    /**
     * Current portal start address. onCreate replaces it with the saved "Url" preference, and
     * get_url_ok replaces it when another address answers.
     */
    static String url_zcai = "http://www.portal.example?app=phone" ;
    /**
     * Comma-separated list of portal base addresses with no trailing slash or query. get_url_ok
     * probes them in order and gethttpresult refreshes the list.
     */
    static String URL_arr = "http://www.portal.example,https://www.portal.example,http://www.portal-alt.example,http://203.0.113.10,http://203.0.113.11" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.text_WebView);
        button_txet = findViewById(R.id.button_txet);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed because the copy and paste menu items call functions that the page
        // defines.
        webSettings.setJavaScriptEnabled(true);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//让JavaScript自动打开窗口，默认false
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setTextZoom(100);
        webView.setKeepScreenOn(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);


        // 使用sharedPreferences保存Key-Value数据
        preferences = getSharedPreferences("zcai", Context.MODE_PRIVATE);
        context = getApplicationContext();   //应用上下文

        // The permission prompt is asynchronous; the WebView setup below continues without waiting
        // for the answer.
        judgePermission();    //动态获取读写文件权限

        // Every page-initiated download is handed to the system download manager instead of being
        // handled inside the WebView; user agent, MIME type and length are not used.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Toast.makeText(context, "开始下载", Toast.LENGTH_LONG).show();
                downloadBySystem(url); //用系统下载管理
            }
        });


        // 创建 WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Intercepts navigations so they can be reloaded with an explicit Referer header.
            // Returning true means the WebView does not load the URL on its own; this method loads
            // it through loadUrl(url, headers).
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 判断系统版
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Offline detection only runs on API 23+, since isConnectedAvailableNetwork
                    // reports false below that. When offline, the navigation still proceeds below,
                    // and DelayExecution retries this same URL once connectivity is back.
                    if (isConnectedAvailableNetwork(context) == false) { //没网
                        button_txet.setVisibility(View.VISIBLE); //显示
                        DelayExecution(url);
                    }
                    else{    //有网
                        button_txet.setVisibility(View.GONE);   //隐藏
                    }
                }

                // 判断是不是微信支付的网址。如果是，则执行Intent。
                if (url.startsWith("weixin://wap/pay?") || url.startsWith("weixin://dl/business/?")) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                // 在加载URL之前添加请求头信息
                Map <String, String> extraHeaders = new HashMap<>();

                // URLs containing the payment host get a fixed Referer for the active portal: the
                // alternate host when url_zcai exactly equals the alternate start address,
                // otherwise the main host.
                if(url.contains("wx.tenpay.com")) {
                    if (Objects.equals(url_zcai, "http://www.portal-alt.example?app=phone")) {
                        extraHeaders.put("Referer", "http://www.portal-alt.example");
                    }
                    else{
                        extraHeaders.put("Referer", "http://www.portal.example");
                    }
                }

                else {
                    // For other URLs the Referer is the history entry before the current one.
                    // Example: history [A, B] with B current gives index 0, so the Referer is A.
                    // With an empty history or no such entry, the target URL becomes its own
                    // Referer.
                    WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                    if (mWebBackForwardList.getSize() != 0) {
                        int currentIndex = mWebBackForwardList.getCurrentIndex();
                        WebHistoryItem item = mWebBackForwardList.getItemAtIndex(currentIndex-1);
                        if (item != null) {
                            extraHeaders.put("Referer", item.getUrl());
                        }
                        else {
                            extraHeaders.put("Referer", url);
                        }
                    }
                    else {
                        extraHeaders.put("Referer", url);
                    }
                }
                view.loadUrl(url, extraHeaders);

                return true; //已带请求头加载
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // 创建 WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {

            // Stores the page's callback so onActivityResult can answer it. Only the first accept
            // type selects the mode: empty opens the video/image picker, anything else opens the
            // camera-or-gallery chooser. When the params or accept types are null no chooser
            // starts, yet true is still returned.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filesPathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                MainActivity.this.filesPathCallback = filesPathCallback;
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                    openUploadChooser(fileChooserParams.getAcceptTypes()[0]);
                }
                return true;
            }
        });

        // 使用webView加载网址
        url_zcai = preferences.getString("Url", url_zcai); //获取URL

        // A previously probed address stored as "Url" overrides the built-in default, so the app
        // starts on the last working line. Cookies are set before loadUrl so the first request
        // already carries the saved session.
        setCookies(url_zcai);  //写入已保存的cookie
        webView.loadUrl(url_zcai);

        // 获取加载线路
        Handler handler = new Handler();
        // gethttpresult runs once, 30 seconds after creation, and does its network work on its own
        // thread. This Handler posts to the main looper because onCreate runs there.
        handler.postDelayed(MainActivity.this::gethttpresult, 30000); //延迟30秒执行

        // 长按webview调用
        webView.setOnLongClickListener(v -> {
            if (ca_time) {  //3秒内只响应一次
                ca_time = false;
                new Handler().postDelayed(() -> ca_time = true, 3000); //延迟3秒执行

                WebView.HitTestResult r = webView.getHitTestResult();
                // Only images embedded as data URLs are handled, since getExtra then holds the
                // whole data URL. String.valueOf turns a null extra into the text "null", so the
                // contains check cannot throw.
                if (r.getType() == WebView.HitTestResult.IMAGE_TYPE && String.valueOf(r.getExtra()).contains(";base64,")) { //图片（base64数据）
                    ca_text = "img";
                    // Splitting on ',' and taking index 1 yields the payload after the header.
                    // Example: "data:image/png;base64,<payload>" gives "<payload>".
                    String base64 = Objects.requireNonNull(r.getExtra()).split(",")[1];
                    bitmapArray = Base64.decode(base64, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

                    // Registering right before opening means the menu is built by
                    // onCreateContextMenu from the ca_text value just set.
                    registerForContextMenu(v);
                    openContextMenu(v);
                }

                // In an editable field the clipboard is read at press time, so a later paste sends
                // this snapshot rather than re-reading the clipboard.
                if (r.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) { //文字
                    ca_text = "tex";

                    mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    mClipData = mClipboardManager.getPrimaryClip();
                    if (mClipData != null) {
                        // Only the first clip item is used. A clip with no text leaves the
                        // previous zt_text unchanged.
                        ClipData.Item item = mClipData.getItemAt(0);
                        if (item != null && item.getText() != null) {
                            zt_text = item.getText().toString();
                        }
                    }

                    registerForContextMenu(v);
                    openContextMenu(v);
                }
            }
            // Returning true consumes every long press, including those not on images or edit
            // fields, so the WebView's own long-press handling never runs.
            return true;
        });

    }


    //判断网络情况
    public static boolean isConnectedAvailableNetwork(Context context) {
        // Requires both INTERNET and VALIDATED, so a network that is attached but not yet verified
        // as reaching the internet counts as offline. Below API 23 network stays null and the
        // result is false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            network = manager.getActiveNetwork();
        }
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) return false;
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // 延时加载www
    private void DelayExecution(String url) {
        // Each call schedules its own self-reposting runnable, and its retryCount lives on that
        // one anonymous instance so the count persists across reposts. The first check is after 1
        // s, then every 5 s: runs 1 to 4 repost and run 5 stops, giving checks at about 1, 6, 11,
        // 16 and 21 s.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int retryCount = 0;
            @Override
            public void run() {
                retryCount++;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    // Once online, the status button hides and the page loads once; the runnable
                    // is not reposted.
                    if (isConnectedAvailableNetwork(context)) {   //有网连接
                        button_txet.setVisibility(View.GONE);

                        String loadUrl = url;
                        // An empty url comes from onResume and means "reload the saved line"; the
                        // stored preference takes precedence over the static default.
                        if (Objects.equals(loadUrl, "")) //切换线路页面
                            loadUrl = preferences.getString("Url", url_zcai);
                        setCookies(loadUrl);
                        webView.loadUrl(loadUrl);

                    }
                    else{
                        button_txet.setVisibility(View.VISIBLE);

                        // retryCount is incremented before this test, so the message counts 1 to 4
                        // and the fifth failure shows the final notice instead.
                        if(retryCount < 5)
                        {
                            handler.postDelayed(this, 5000);   //5秒后执行

                            button_txet.setText("网络未连接，重新请求第" + retryCount + "次！");
                        }
                        else
                        {
                            button_txet.setText("\n" +
                                    "网络未连接,请检查网络.\n\n" +
                                    "确保网络正常后重新打开【示例电子图APP】！\n");
                        }
                    }
                }
            }
        }, 1000);
    }

    //图片上传
    private void openUploadChooser(String acceptType) {
        // An empty accept type makes a chooser whose main entry picks a video, with an image
        // picker as the extra choice. Path_name is cleared so onActivityResult treats the result
        // as a picked item.
        if(Objects.equals(acceptType, "")) //文件
        {
            Path_name = "";
            Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent intentFromMedia = new Intent(Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

            // 合并IntentSource
            Intent chooserIntent = Intent.createChooser(intentFromMedia, "请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{intentFromGallery});

            startActivityForResult(chooserIntent, 0);
        }
        else
        {
            // Any other accept type prepares a camera target in public DCIM, exposed through the
            // "<package>.fileprovider" authority. That provider must cover this directory, or
            // getUriForFile throws IllegalArgumentException.
            String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            // The name comes from the current time at one-second resolution, so two captures
            // within the same second share one path.
            String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            Path_name = savePath + fileName;
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(savePath + fileName));
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // 合并IntentSource
            Intent chooserIntent = Intent.createChooser(intentFromGallery, "请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{intentFromCapture});

            // Here the gallery picker is the main entry and the camera the extra one. Request code
            // 1 is never read back, because onActivityResult decides by Path_name.
            startActivityForResult(chooserIntent, 1);
        }
    }

    //创建菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids repeat between the two modes, and onContextItemSelected tells them apart only
        // through ca_text, so ca_text must not change between building the menu and selecting from
        // it.
        if (Objects.equals(ca_text, "img")) { //图片
            menu.add(Menu.NONE, 1, Menu.NONE, "保存图片");
            menu.add(Menu.NONE, 2, Menu.NONE, "分享给微信好友");
            menu.add(Menu.NONE, 3, Menu.NONE, "分享到微信朋友圈");
            menu.add(Menu.NONE, 4, Menu.NONE, "关闭");
        }

        if (Objects.equals(ca_text, "tex")) { //文字
            menu.add(Menu.NONE, 1, Menu.NONE, "复制");
            menu.add(Menu.NONE, 2, Menu.NONE, "粘贴");
        }
    }

    // 处理菜单
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        if (Objects.equals(ca_text, "img")) { //图片

            // Item 1 saves, since empty activity and flag arguments make shareImageToWechat take
            // its save-only branch. Items 2 and 3 share to two different activities of the same
            // external package. Item 4 hits default and the menu simply closes.
            switch (item.getItemId()) {
                case 1:
                    Toast.makeText(context, "图片保存中...",
                            Toast.LENGTH_LONG).show();
                    shareImageToWechat(bitmap, "", "");
                    break;
                case 2:
                    shareImageToWechat(bitmap, "com.tencent.mm.ui.tools.ShareImgUI", "分享");
                    break;
                case 3:
                    shareImageToWechat(bitmap, "com.tencent.mm.ui.tools.ShareToTimeLineUI", "分享");
                    break;
                default:
                    break;
            }
        }

        if (Objects.equals(ca_text, "tex")) { //文字

            switch (item.getItemId()) {
                case 1: //复制
                    // Copying is delegated to the page's own java_js_copy function; the success
                    // toast appears whatever the script does.
                    webView.loadUrl("javascript:java_js_copy()");
                    Toast.makeText(context, "复制成功",
                            Toast.LENGTH_LONG).show();
                    break;
                // Example of the quoting below: clipboard text say "hi" becomes the JS literal
                // "say \"hi\"", so quotes or newlines cannot break out of the call.
                case 2:
                    // 剪贴板内容作为JS字符串转义后传入
                    webView.loadUrl("javascript:java_js_paste(" + JSONObject.quote(zt_text) + ")");
                    break;
                default:
                    break;
            }
        }

        // Handled items do not return true themselves; the result is always the superclass's.
        return super.onContextItemSelected(item);
    }

    // 分享图片
    public void shareImageToWechat(Bitmap finalBmp, final String activityInfo, final String flag){
        // Writes the bitmap to shared storage. When flag is the share marker passed by items 2 and
        // 3, it sends an explicit ACTION_SEND to activityInfo; otherwise it just scans the file
        // into the gallery. Any exception in either path ends in the failure toast.
        try {
            //判断SD卡是否挂载
            String storage = Environment.getExternalStorageState();
            if (storage.equals(Environment.MEDIA_MOUNTED)) {
                long timeMillis = Calendar.getInstance().getTimeInMillis();
                String fileName = String.valueOf(timeMillis);
                ArrayList<Uri> imageUris = new ArrayList<>();
                Uri uri;
                if(getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //save picture
                    String uri_str = MediaStore.Images.Media.insertImage(context.getContentResolver(), finalBmp, fileName, null);
                    // insertImage returns a content Uri string, and getRealPathFromURI maps it
                    // back to a filesystem path for scanning or deleting. That path may be null.
                    uri = Uri.parse(uri_str);
                    img_path = getRealPathFromURI(uri);
                }
                else {
                    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (!pictures.exists())
                    {
                        pictures.mkdirs();
                    }
                    file = new File(pictures, fileName + ".jpg");
                    FileOutputStream outStream = new FileOutputStream(file);
                    finalBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();

                    uri = Uri.fromFile(file);

                    // Same location as file, rebuilt as a string so the delete and scan steps
                    // below can use img_path on either route.
                    img_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + fileName + ".jpg";
                }
                if(Objects.equals(flag, "分享")) {  //分享给朋友
                    imageUris.add(uri);

                    // An explicit component sends the share straight to that activity, and the
                    // read/write grant flags go with the content Uri.
                    ComponentName componentName = new ComponentName("com.tencent.mm", activityInfo);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setComponent(componentName);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);

                    // 删除文件
                    Handler handler = new Handler();
                    // The shared copy is deleted 10 seconds later, giving the receiving app time
                    // to read it. img_path is read only when the delay fires, so a newer save in
                    // between changes which file is removed.
                    handler.postDelayed(() -> { if (img_path != null) new File(img_path).delete(); }, 10000);   //延迟10秒执行

                }
                else{   //直接保存
                    // Saving rescans the file so gallery apps list it; with a null path only the
                    // toast is shown.
                    if (img_path != null)
                        MediaScannerConnection.scanFile(context, new String[]{img_path}, null, null);

                    Toast.makeText(context, "图片保存成功", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "没有储存空间", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 路径转换
    public String getRealPathFromURI(Uri contentUri) {
        // Returns the DATA column of the first row, or null on any failure: no cursor, no such
        // column, or an empty result, where getString throws and the exception is swallowed.
        String res = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } catch (Exception ignored) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return res;
    }

    //读取路径
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch hands the pending callback a value and then nulls it, so the page's file
        // input never stays waiting. Which branch runs depends on Path_name, not on requestCode.
        if (resultCode == Activity.RESULT_OK) {

            if (Objects.equals(Path_name, "")) {

                String path = getPath(MainActivity.this, data.getData());
                filesPathCallback.onReceiveValue(new Uri[]{(path == null) ? data.getData() : Uri.parse("file://" + path)}); //查不到路径时交原地址
                filesPathCallback = null;
            }
            else
            {
                // The camera target is scanned first so it appears in gallery apps.
                MediaScannerConnection.scanFile(context, new String[]{Path_name}, null, null);
                if (filePathCallback != null) {
                    Uri uri = (data == null) ? null : data.getData();
                    if (uri != null) {
                        filePathCallback.onReceiveValue(uri);
                    } else {
                        filePathCallback.onReceiveValue(Uri.EMPTY);
                    }
                    filePathCallback = null;
                }
                // A camera capture returns no data Uri, so the prepared Path_name file is
                // reported. A gallery pick from the same chooser returns its own Uri instead.
                if (filesPathCallback != null) {
                    if (data != null) {
                        // 触发拍照返回的时候是data为空的。
                        Uri uri = data.getData();
                        if (uri != null) {
                            filesPathCallback.onReceiveValue(new Uri[]{uri});
                        }
                        else
                            filesPathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + Path_name)});

                    }
                    else {
                        filesPathCallback.onReceiveValue(new Uri[]{Uri.parse("file://" + Path_name)});
                    }
                    filesPathCallback = null;
                }
            }
        } else {
            // On cancel, empty values are delivered so the page can open the chooser again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(Uri.EMPTY);
                filePathCallback = null;
            }
            if (filesPathCallback != null) {
                filesPathCallback.onReceiveValue(new Uri[]{});
                filesPathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a Uri to a file path. Content Uris use the _data column and give null when the
     * provider lacks it or returns no row. File Uris give their path, and any other scheme gives
     * null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    // 请求权限
    protected void judgePermission() {
        // Only the write-storage grant is checked; if it is missing, all four permissions are
        // requested together under code 100. Nothing here waits for or reads the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                String Per[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.CAMERA };
                ActivityCompat.requestPermissions(
                        this,
                        Per,
                        100
                );
            }
        }
    }

    /**
     * Only the most recent download's id and file name are kept. The receiver queries and scans
     * using these, so a second download started before the first finishes replaces them.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    String MP4_Name;
    private void downloadBySystem(String url) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        // Downloads may use Wi-Fi, mobile data and roaming. On N+ the idle and charging
        // constraints are switched off so the download can start right away.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }

        // The name is guessed from the URL alone, because content disposition and MIME type are
        // passed as null. Example: .../files/report.pdf gives report.pdf.
        MP4_Name = URLUtil.guessFileName(url, null, null);

        // The file is saved into public DCIM under that name, and the receiver rebuilds the same
        // path for scanning.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, MP4_Name);
        downloadId = downloadManager.enqueue(request);

        //注册广播接收者，监听下载状态（下载完成的广播由下载管理发出，须导出）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    //广播监听下载的各个状态
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs for each completion broadcast while registered, and it looks up downloadId rather
        // than the id carried in the intent. A successful or failed download unregisters the
        // receiver; any other state keeps it registered.
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The path is rebuilt from DCIM plus MP4_Name, matching the request's
                        // destination, and scanned so media apps list the file.
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + MP4_Name;

                        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                        Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;
                }
            }
            // The cursor is closed on every path, including when no row matches the id.
            c.close();
        }
    };

    // 写入cookie
    public void setCookies(String url) {
        // Cookies come from the separate "cookie" preferences file as one ';'-separated string,
        // the form in which saveCookies stores what CookieManager returns.
        SharedPreferences preferences = getSharedPreferences("cookie", Context.MODE_PRIVATE);
        String cookies = preferences.getString("cookies", "");

        if (!TextUtils.isEmpty(cookies)) {
            String[] cookie = cookies.split(";");
            for (String s : cookie) {
                // Only the first '=' separates name from value, so values that contain '='
                // survive. Example: " sid=a=b" gives the name " sid" and the value "a=b", and is
                // set back as " sid=a=b".
                String[] cookieName_value = s.split("=");
                String c = cookieName_value[0] + "=" + s.substring(cookieName_value[0].length() + 1);
                // Each pair is set on the host of url, so saved cookies go to whichever domain is
                // being loaded, not necessarily the one they came from.
                CookieManager.getInstance().setCookie(getDomain(url), c);
            }
        }
    }

    // 开始
    @Override
    protected void onStart() {
        super.onStart();
        // Saving on both start and stop keeps the stored copy in step with the cookie manager
        // whenever the activity becomes visible or hidden.
        saveCookies();
    }

    // 停止
    @Override
    protected void onStop() {
        super.onStop();
        saveCookies();
    }

    private String getDomain(String url) {
        String temp = url.replace("http://", "").replace("https://", "");
        if (temp.contains("/")) {
            return temp.substring(0, temp.indexOf('/'));
        } else {
            return temp;
        }
    }

    private void saveCookies() {
        // Reads the cookies for the current url_zcai host. A null result stored with putString
        // removes the key, and setCookies then sees an empty string and sets nothing.
        String cook = CookieManager.getInstance().getCookie(getDomain(url_zcai));
        SharedPreferences preferences = getSharedPreferences("cookie", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("cookies", cook);
        edit.apply();
    }


    /**
     * Fetches an update descriptor on a background thread from two hosts in order, with 2-second
     * connect and read timeouts. The second host is tried only if the first throws or its body
     * lacks "phoneapp".
     */
    public void gethttpresult() {
        new Thread(() -> {
            String update_txt_url ;
            for (int i = 0 ; i < 2 ; i++) {
                StringBuilder result = new StringBuilder();
                HttpURLConnection connection = null;
                BufferedReader reader = null;

                try {
                    if (i == 0)
                        update_txt_url = "http://update.portal.example/update2024.txt";
                    else
                        update_txt_url = "http://update.portal-backup.example/update2024.txt";

                    URL url = new URL(update_txt_url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    //获取当前版本号
                    String version = getVersion();

                    if (result.toString().contains("phoneapp")) {
                        // The expected body is a JSON object whose "phoneapp" value reads
                        // "version,apk address" and whose "url" value is the comma-separated line
                        // list. Example: "2.0,<apk address>" gives code "2.0".
                        JSONObject uri_jsonObject = new JSONObject(result.toString());

                        String[] strings = uri_jsonObject.getString("phoneapp").split(",");

                        String code = strings[0];
                        String url_apk = strings[1];
                        // The fetched list replaces the static URL_arr and is stored as "URL_arr",
                        // which get_url_ok reads on the next resume.
                        URL_arr = uri_jsonObject.getString("url");

                        //保存线路列表
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("URL_arr", URL_arr);
                        editor.apply();

                        // Any difference from the installed versionName, not only a higher one,
                        // constructs DownloadUtils with the APK address and a fixed file name.
                        if (!code.equals(version)) {
                            new DownloadUtils(context, url_apk, "示例电子图.apk");
                        }
                        // A successful parse ends the loop, so the backup host is not contacted.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            }).start();
        }


        public void get_url_ok() {
            // Probes each saved base address on a background thread with 500 ms timeouts, pausing
            // 500 ms after each attempt that does not match. The first address whose
            // /update/update.txt body equals the fixed marker becomes the active line.
            new Thread(() -> {
                StringBuilder sb = new StringBuilder();
                BufferedReader in = null;
                HttpURLConnection httpUrl = null;

                // 获取URL_arr
                URL_arr = preferences.getString("URL_arr", URL_arr);
                String[] url_arr = URL_arr.split(",");
                SharedPreferences.Editor editor = preferences.edit();

                for (String url_str : url_arr) {
                    sb.setLength(0);
                    try {
                        String urlstr = url_str + "/update/update.txt";
                        URL url = new URL(urlstr);
                        httpUrl = (HttpURLConnection) url.openConnection();
                        httpUrl.setConnectTimeout(500); //响应时间
                        httpUrl.setReadTimeout(500); //读写时间
                        InputStream inStream = httpUrl.getInputStream();
                        in = new BufferedReader(new InputStreamReader(inStream));
                        String str ;
                        while ((str = in.readLine()) != null) {
                            sb.append(str);
                        }
                        if (sb.toString().equals("13800000000")) {
                            // The matching address moves to the front and the others shift right
                            // in order. Example: [A, B, C] with C answering gives i=2 → [A, B, B],
                            // then i=1 → [A, A, B], then [C, A, B].
                            int index = Arrays.asList(url_arr).indexOf(url_str);
                            // 把可用线路移到首位
                            for (int i = index; i > 0; i--) {
                                url_arr[i] = url_arr[i - 1];
                            }

                            url_arr[0] = url_str;

                            // Arrays.toString gives "[C, A, B]"; removing spaces and brackets
                            // restores the stored "C,A,B" form.
                            URL_arr = Arrays.toString(url_arr).replace(" ", "").replace("[", "").replace("]", "");
                            // url_zcai is changed here on the worker thread. The onResume poller
                            // compares the saved "Url" written below against its start value.
                            url_zcai = url_str + "?app=phone";

                            editor.putString("URL_arr", URL_arr);
                            editor.putString("Url", url_zcai);
                            // err records the latest outcome for the onResume poller: "no" after a
                            // match, "ok" after an exception. A reply with a different body leaves
                            // it unchanged.
                            editor.putString("err", "no");
                            editor.apply();
                            break;
                        }
                    } catch (Exception e) {
                        editor.putString("err", "ok");
                        editor.apply();
                        e.printStackTrace();
                    } finally {
                        // 清除
                        if (httpUrl != null) {
                            httpUrl.disconnect();
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The pause only runs after attempts that did not break out, which spaces the
                    // remaining probes.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    //获取当前版本号
    public String getVersion() {
        // Returns the installed versionName, or "0" if the lookup throws; gethttpresult compares
        // it as a plain string with the server's code.
        String versionName = "0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // 回到当前页面
    @Override
    protected void onResume() {
        // Every resume re-evaluates the line. Offline starts DelayExecution with an empty url;
        // online starts get_url_ok together with a poller.
        super.onResume();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (isConnectedAvailableNetwork(context) == false) { //没网
                button_txet.setVisibility(View.VISIBLE); //显示
                DelayExecution("");
            }
            else{    //有网
                get_url_ok(); //测试URL

                // The value before probing; the poller reloads only when the stored Url differs
                // from this.
                String old_url = preferences.getString("Url", url_zcai);

                Handler handler = new Handler();
                // Polls every 500 ms for at most 60 runs, about 30 s, and stops early once the
                // saved Url changes. The runnable's own retryCount persists across reposts.
                handler.postDelayed(new Runnable() {
                    int retryCount = 0;
                    @Override
                    public void run() {
                        retryCount++;

                        String err = preferences.getString("err", "no");
                        // While the stored err is "ok", the status button shows the line-switching
                        // notice; otherwise it is hidden.
                        if(err.equals("ok"))
                        {
                            button_txet.setVisibility(View.VISIBLE);
                            button_txet.setText("\n正在更换线路【示例网】加载中...\n \n客服微信:13900000000\n");
                        }
                        else
                        {
                            button_txet.setVisibility(View.GONE);
                        }

                        String url = preferences.getString("Url", url_zcai);

                        // A changed Url means get_url_ok chose another line, so its cookies are
                        // restored and it is loaded; the condition below then ends polling.
                        if(!Objects.equals(url, old_url))
                        {
                            button_txet.setVisibility(View.GONE);
                            setCookies(url);
                            webView.loadUrl(url);
                        }

                        if(retryCount < 60 && Objects.equals(url, old_url)) { //最多执行30秒
                            handler.postDelayed(this, 500);   //0.5秒后执行
                        }
                    }
                }, 500); //0.5秒后执行
            }
        }
        else{   //安卓6以下
            // Below API 23 all network checks are skipped and only a warning is shown.
            button_txet.setVisibility(View.VISIBLE);
            button_txet.setText("设备安卓系统版本太低，有些功能无法正常使用！");
        }
    }

    /**
     * Returns the application context stored by onCreate, which is null if no MainActivity has
     * been created in this process.
     */
    public static Context getContext() {
        return context;
    }
}
