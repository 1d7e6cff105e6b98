/*
 * Lists and deletes files in the app's external Download folder for the JS side. Both JS methods
 * look up that folder from the SDK context on each call and reply once with a JsonResult. Names
 * ending in DownFlag mark unfinished downloads and are left out of listings. isInsideDir keeps a
 * supplied name from reaching outside the folder before anything is deleted.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地文件下载也只能下载应用沙盒文件夹,/storage/emulated/0/Android/data/<包名>/files
 */
public class FileModule extends UniModule {

    public static String DownFlag = ".down";

    /**
     * 获取文件夹下文件
     */
    @UniJSMethod(uiThread = false)
    public void getFiles(JSONObject params, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] files = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only the name is tested, so partial files like "a.bin.down" are hidden but
                // subfolders still appear.
                return !pathname.getName().endsWith(DownFlag);
            }
        });
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Each entry holds the name, the size in bytes, the modification time in epoch
            // milliseconds and the absolute path.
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
        // A name like "../x" resolves outside the folder and is refused before any delete.
        if (!isInsideDir(downloadDir, new File(downloadDir.getAbsolutePath() + "/" + fileName))) {
            callback.invoke(JsonResult.fail("文件路径无效", fileName));
            return;
        }
        FileUtils.removeFile(downloadDir.getAbsolutePath() + "/" + fileName);
        callback.invoke(JsonResult.success(downloadDir.getAbsolutePath() + "/" + fileName));
    }

    /**
     * Canonical paths resolve "..", "." and links first. The trailing separator makes
     * "/d/Download2/x" fail for the folder "/d/Download", and rejects the folder itself. An I/O
     * error while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String dirPath = dir.getCanonicalPath();
            return target.getCanonicalPath().startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public void test(JSONObject params, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        WifiUtil.getWifiManager(context);
    }
}
