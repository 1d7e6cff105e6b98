/*
 * Bridges FTP work to the JS side. connect, disconnect, listNames and download share one FTPClient
 * field, so connect must succeed before the others can use it. Each reply is a JsonResult passed
 * to the callback, and transfers also stream keep-alive progress through MyTransferListener.
 * Downloads are written into the app's external Download folder under a DownFlag-suffixed name and
 * renamed on completion, which lets an interrupted file resume. startDevice and closeDevice each
 * build their own FtpUtil from the request instead.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtpModule extends UniModule {

    /**
     * Set by connect and cleared by disconnect or by a failed connect. listNames and download use
     * whatever it currently holds.
     */
    private FTPClient client;
    /**
     * Suffix of partial downloads; both transfer listeners strip this value when a transfer
     * completes.
     */
    public static String DownFlag = ".down";

    @UniJSMethod(uiThread = false)
    public void disconnect(JSONObject params, UniJSCallback callback) {
        // Disconnecting without a client still counts as success, with a note as the message.
        if (client == null) {
            callback.invoke(JsonResult.success("FTPClient对象为空", null));
            return;
        }
        try {
            if (client.isConnected()) {
                // disconnect(true) sends QUIT first, and the field is dropped even if that step
                // throws.
                client.disconnect(true);
            }
            client = null;
            callback.invoke(JsonResult.success());
        } catch (Exception e) {
            client = null;
            callback.invoke(JsonResult.fail("请求失败", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void connect(JSONObject params, UniJSCallback callback) {
        Log.e("FtpModule", "connectFtp");
        try {
            // Already connected: the logged-in client is reused and JS gets the same reply.
            if (client != null&&client.isConnected()) {
                // A single String goes to the success(Object) overload, so "登陆成功" arrives as data
                // and msg is "请求成功".
                callback.invoke(JsonResult.success("登陆成功"));
                return;
            }
            String ftpHost = params.getString("ftpHost");
            String ftpPort = params.getString("ftpPort");
            String ftpUser = params.getString("ftpUser");
            String ftpPwd = params.getString("ftpPwd");
            if (ftpHost == null || "".equals(ftpHost.trim())) {
                // A blank host falls back to a fixed default, and a blank port to 21.
                ftpHost = "192.168.2.253";
            }
            if (ftpPort == null || "".equals(ftpPort.trim())) {
                ftpPort = "21";
            }
            client = new FTPClient();
            // Binary type and passive mode are set before connecting so they hold for every later
            // transfer on this client.
            client.setType(FTPClient.TYPE_BINARY);
            client.setPassive(true);
            client.connect(ftpHost, Integer.parseInt(ftpPort));
            client.login(ftpUser, ftpPwd);
            callback.invoke(JsonResult.success("登陆成功"));
        } catch (Exception e) {
            // A failed connect or login closes and drops the client, so the next connect builds a
            // fresh one.
            try {
                client.disconnect(false);
            } catch (Exception ignored) {
            }
            client = null;
            callback.invoke(JsonResult.fail("请求失败", e.getMessage()));
        }
    }

    /**
     * 获取所有文件列表
     */
    @UniJSMethod(uiThread = false)
    public void listNames(JSONObject params, UniJSCallback callback) {
        try {
            String path = params.getString("path");
            if (path != null) {
                // A given path changes the client's current folder, and that folder persists for
                // later calls. Without a path, the current folder is listed.
                client.changeDirectory(path);
            }
            callback.invoke(JsonResult.success(client.listNames()));
        } catch (Exception e) {
            callback.invoke(JsonResult.fail("请求失败", e.getMessage()));
        }
    }


    /**
     * 本地文件下载也只能下载应用沙盒文件夹,/storage/emulated/0/Android/data/<包名>/files
     * Download/
     * Documents/
     * Music/
     * Pictures/
     * Movies/
     * Alarms/
     * Notifications/
     * Ringtones/
     */
    @UniJSMethod(uiThread = false)
    public void download(JSONObject params, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            Log.e("保存目录", downloadDir.getName());
            String remoteFile = params.getString("remoteFile");//远程文件
            // The remote path is made absolute, so "a.bin" becomes "/a.bin".
            if (!remoteFile.startsWith("/")) {
                remoteFile = "/" + remoteFile;
            }
            String localFile = params.getString("localFile");//本地文件
            Boolean delAfterDownload = params.getBoolean("delAfterDownload");//远程文件是否在下载后删除
            if (delAfterDownload == null) {
                // When the flag is absent, the remote file is deleted by default.
                delAfterDownload = true;
            }
            if (localFile == null || "".equals(localFile.trim())) {
                // Without a local name the remote path is reused. File(dir, "/a.bin") still
                // resolves to dir/a.bin.
                localFile = remoteFile;
            }
            File downFile = new File(downloadDir, localFile);
            File partFile = new File(downloadDir, localFile + DownFlag);
            // Both the final and the partial path must stay inside the Download folder. A name
            // like "../x" ends in the catch as "下载失败".
            if (!isInsideDir(downloadDir, downFile) || !isInsideDir(downloadDir, partFile)) {
                throw new IOException("文件路径无效");
            }
            // A non-empty final file counts as done: there is no transfer, an optional remote
            // delete, and one "文件已存在" reply.
            if (downFile.exists() && downFile.length() > 0) {
                //本地存在这个文件
                if (delAfterDownload) {
                    client.deleteFile(remoteFile);
                }
                callback.invoke(JsonResult.success("文件已存在", downFile.getAbsolutePath()));
                return;
            }
            //再次下载
            if (partFile.exists()) {
                //断点续传
                long position = partFile.length();
                // ftp4j download blocks until the transfer ends. The listener renames the partial
                // file on completion, which is why the check below can find the final file.
                client.download(remoteFile, partFile, position, new MyTransferListener(callback, partFile, "downFile"));
            } else {
                //正常下载
                client.download(remoteFile, partFile, new MyTransferListener(callback, partFile, "downFile"));
            }
            if (delAfterDownload) {
                // The remote file is deleted only once the renamed local file exists and is
                // non-empty. On success the JS side learns of completion only through the
                // listener's messages.
                if (downFile.exists() && downFile.length() > 0) {
                    //本地存在这个文件
                    client.deleteFile(remoteFile);
                }
            }
        } catch (Exception e) {
            // A missing client, an invalid path, a null remoteFile or a failed transfer all end
            // here.
            callback.invoke(JsonResult.fail("下载失败", e.getMessage()));
        }
    }

    /**
     * 获取文件夹下文件
     */
    @UniJSMethod(uiThread = false)
    public void getDownloadFiles(JSONObject params, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Same listing as FileModule.getFiles, so partial files stay hidden.
        File[] files = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().endsWith(DownFlag);
            }
        });
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> data = new HashMap<>();
            data.put("name", files[i].getName());
            data.put("size", files[i].length());
            data.put("lastModified", files[i].lastModified());
            data.put("path", files[i].getAbsolutePath());
            list.add(data);
        }
        callback.invoke(JsonResult.success(list));
    }

    /**
     * 删除文件
     */
    @UniJSMethod(uiThread = false)
    public void removeFile(JSONObject params, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String fileName = params.getString("file");
        // Names resolving outside the Download folder are refused before any delete.
        if (!isInsideDir(downloadDir, new File(downloadDir.getAbsolutePath() + "/" + fileName))) {
            callback.invoke(JsonResult.fail("文件路径无效", fileName));
            return;
        }
        FileUtils.removeFile(downloadDir.getAbsolutePath() + "/" + fileName);
        callback.invoke(JsonResult.success(downloadDir.getAbsolutePath() + "/" + fileName));
    }

    /**
     * Canonical paths resolve ".." and links. The separator suffix rejects the folder itself and
     * siblings such as ".../Download2".
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String dirPath = dir.getCanonicalPath();
            return target.getCanonicalPath().startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开机
     */
    @UniJSMethod(uiThread = false)
    public void startDevice(JSONObject params, UniJSCallback callback) {
        // This FtpUtil holds its own FTPClient, separate from the field used by connect.
        FtpUtil ftpUtil = new FtpUtil(mUniSDKInstance.getContext(), params);
        try {
            // On failure FtpUtil.startDevice has already closed its connection. A ConnectException
            // gets its own message for an unreachable server.
            ftpUtil.startDevice(callback);
        } catch (ConnectException e) {
            callback.invoke(JsonResult.fail("开机失败-ftp无法连接", e.getMessage()));
            return;
        } catch (Exception e) {
            callback.invoke(JsonResult.fail("开机失败", e.getMessage()));
            return;
        }
        int downCount = 0;
        try {
            String path = params.getString("path");
            if (path == null || "".equals(path.trim())) {
                // The defaults are the folder "/Store/HistoryBIN/" and the suffix ".bin".
                path = "/Store/HistoryBIN/";
            }
            String hz = params.getString("hz");
            if (hz == null || "".equals(hz.trim())) {
                hz = ".bin";
            }
            // downFtpFile closes the connection before returning. The count covers every listed
            // name, and it is 0 if the folder can't be entered.
            downCount = ftpUtil.downFtpFile(callback, path, hz);
            // This plain invoke comes after the keep-alive messages from each file's transfer.
            callback.invoke(JsonResult.success("open", downCount));
        } catch (Exception e) {
            callback.invoke(JsonResult.fail("下载文件出错", e.getMessage()));
        }
    }

    /**
     * 关机
     */
    @UniJSMethod(uiThread = false)
    public void closeDevice(JSONObject params, UniJSCallback callback) {
        try {
            Boolean disconnectCurrentWifi = params.getBoolean("disconnectCurrentWifi");//关机后断开wifi
            if (disconnectCurrentWifi == null) {
                disconnectCurrentWifi = true;
            }
            FtpUtil ftpUtil = new FtpUtil(mUniSDKInstance.getContext(), params);
            // On success no reply is sent here; the JS side hears "closeDevice:completed" from the
            // upload listener.
            ftpUtil.closeDevice(callback);
            // Wi-Fi is dropped only after the close file was uploaded without an exception.
            if (disconnectCurrentWifi) {
                //移除当前连接
                WifiUtil.disconnectCurrentWifi(mUniSDKInstance.getContext());
            }
        } catch (ConnectException e) {
            callback.invoke(JsonResult.fail("关机失败-ftp无法连接", e.getMessage()));
            return;
        } catch (Exception e) {
            callback.invoke(JsonResult.fail("关机失败", e.getMessage()));
            return;
        }
    }
}
