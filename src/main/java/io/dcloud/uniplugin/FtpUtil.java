/*
 * Runs the device start and stop sequences over FTP. Each instance builds its own FTPClient and
 * FtpInfo from a JS request, logs in on first use, and uploads a small command file. startDevice
 * leaves the connection open on success so that downFtpFile can follow it and fetch matching
 * files. downFtpFile disconnects in a finally block, and closeDevice disconnects on its own.
 * Progress reaches the JS callback as keep-alive JsonResult messages.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FtpUtil {

    private FtpInfo info;
    private FTPClient client;
    private Context mContext;
    public static String DownFlag = ".down";

    public FtpUtil(Context context, JSONObject params) {
        this.mContext = context;
        client = new FTPClient();
        info = new FtpInfo(params);
        if (info.sn == null || "".equals(info.sn.trim())) {
            // A blank serial falls back to the current Wi-Fi SSID.
            info.sn = WifiUtil.getWifiSSID(context);
        }
    }

    public void login(FtpInfo ftpInfo) throws Exception {
        if (this.client == null) {
            this.client = new FTPClient();
        }
        // A client that is already connected is reused without logging in again.
        if (this.client != null && client.isConnected()) {
            return;
        }
        this.client.setType(FTPClient.TYPE_BINARY);
        this.client.setPassive(true);
        this.client.connect(ftpInfo.ftpHost, ftpInfo.ftpPort);   //ip , port default 21
        this.client.login(ftpInfo.ftpUser, ftpInfo.ftpPwd);//user , pwd
    }

    /**
     * 开机
     *
     * @param callback 回调信息
     * @throws Exception FTP上传失败
     */
    public void startDevice(UniJSCallback callback) throws Exception {
        try {
            //登陆
            login(info);

            //上传文件
            client.changeDirectory("/");
            // The file is written to the internal files folder as two lines: the fixed code, then
            // the serial.
            File startFile = FileUtils.createAndWriteToFile(mContext, "START.txt", new String[]{"1001", info.sn});
            client.upload(startFile, new MyTransferListener(callback, "startDevice"));
        } catch (Exception e) {
            // A failed start closes the connection; after a successful one downFtpFile goes on
            // with it and disconnects.
            if (client.isConnected()) {
                client.disconnect(true);
            }
            // The original exception is rethrown so FtpModule can still tell a ConnectException
            // apart.
            throw e;
        }
    }

    /**
     * 下载ftp目录下hz文件
     *
     * @param callback 回调
     * @param path     Ftp目录下
     * @param hz       下载文件后缀,多项用逗号分隔
     * @throws Exception 请求失败
     */
    public int downFtpFile(UniJSCallback callback, String path, String hz) throws Exception {
        try {
            //跳转目录
            try {
                // A folder that can't be entered yields 0.
                client.changeDirectory(path);
            } catch (Exception e) {
                //无法跳转
                return 0;
            }
            //获取目录下所有文件
            String[] fileNames = client.listNames();
            //所有需要操作筛选出来的
            List<String> needFiles = new ArrayList<>();
            for (String name : fileNames) {
                if (isFileExtensionSupported(name, hz)) {
                    needFiles.add(name);
                }
            }
            for (int i = 0; i < needFiles.size(); i++) {
                String filePath = needFiles.get(i);
                // Each match is saved under the same name in the Download folder, then deleted
                // from the server.
                download(filePath, filePath, true, callback);
            }
            return fileNames.length;
        } finally {
            // The connection is closed however the folder, listing or downloads end.
            client.disconnect(true);
        }
    }

    public boolean isFileExtensionSupported(String fileName, String hz) {
        // Suffixes are split on commas without trimming and compared as given against the
        // lowercased name. ".bin,.txt" matches "A.BIN", but ".BIN" or " .txt" match nothing.
        String[] hzArray = hz.split(",");
        for (String s : hzArray) {
            if (fileName.toLowerCase().endsWith(s)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 关机
     *
     * @param callback 回调信息
     * @throws Exception FTP上传失败
     */
    public void closeDevice(UniJSCallback callback) throws Exception {
        try {
            //登陆
            login(info);
            //上传文件
            File closeFile = FileUtils.createAndWriteToFile(mContext, "OFFSYS.txt", new String[]{"0110", info.sn});
            client.upload(closeFile, new MyTransferListener(callback, "closeDevice"));
        } finally {
            // The connection is closed even when login or upload fails.
            if (client.isConnected()) {
                client.disconnect(true);
            }
        }
    }

    /**
     * 下载文件
     *
     * @param ftpFile        Ftp文件路径/不能为空
     * @param localFile      下载到本地文件路径/不能为空,默认从Download文件夹开始
     * @param delAfterDownload true/下载后是否需要删除Ftp文件
     * @param callback       回调信息
     * @throws Exception 下载出错
     */
    public void download(String ftpFile, String localFile, boolean delAfterDownload, UniJSCallback callback) throws Exception {


        File downloadDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File downFile = new File(downloadDir, localFile);
        File partFile = new File(downloadDir, localFile + DownFlag);
        // A bad path becomes a keep-alive failure message, and the loop in downFtpFile moves on to
        // the next file.
        if (!isInsideDir(downloadDir, downFile) || !isInsideDir(downloadDir, partFile)) {
            callback.invokeAndKeepAlive(JsonResult.fail("文件路径无效", localFile));
            return;
        }
        if (downFile.exists() && downFile.length() > 0) {
            //本地存在这个文件
            if (delAfterDownload) {
                client.deleteFile(ftpFile);
            }
            callback.invokeAndKeepAlive(JsonResult.success("文件已存在", downFile.getAbsolutePath()));
            return;
        }
        //再次下载
        if (partFile.exists()) {
            //断点续传
            long position = partFile.length();
            // The transfer resumes at the partial file's length. DownFileListener renames the file
            // on completion, so the check below sees the final name.
            client.download(ftpFile, partFile, position, new DownFileListener(callback, partFile));
        } else {
            //正常下载
            client.download(ftpFile, partFile, new DownFileListener(callback, partFile));
        }
        if (delAfterDownload) {
            // The server copy is kept unless a complete, non-empty local file exists.
            if (downFile.exists() && downFile.length() > 0) {
                //本地存在这个文件
                client.deleteFile(ftpFile);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the separator suffix rejects the folder itself
     * and siblings like ".../Download2". A resolution error counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String dirPath = dir.getCanonicalPath();
            return target.getCanonicalPath().startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
