/*
 * Forwards ftp4j transfer events to a JS callback as keep-alive JsonResult messages prefixed with
 * a caller-chosen tag. When the tracked file is a finished partial download, it is renamed to its
 * final name.
 */
package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class MyTransferListener implements FTPDataTransferListener {

    private UniJSCallback callback;
    private File downFile;
    public String type;

    public MyTransferListener(UniJSCallback callback, File downFile, String type) {
        this.callback = callback;
        this.downFile = downFile;
        this.type = type;
    }

    /**
     * Used for uploads: with no file set, completed only reports and renames nothing.
     */
    public MyTransferListener(UniJSCallback callback, String type) {
        this.callback = callback;
        this.type = type;
    }

    @Override
    public void started() {

        callback.invokeAndKeepAlive(JsonResult.success(type + ":started", null));
    }

    @Override
    public void transferred(int i) {
        // The data is the length ftp4j passes for this step, under the tag, e.g.
        // "startDevice:transferred".
        callback.invokeAndKeepAlive(JsonResult.success(type + ":transferred", i));
    }

    @Override
    public void completed() {
        // "a.bin.down" loses its FtpModule.DownFlag suffix and becomes "a.bin" in the same folder.
        // Other names are left alone.
        if(downFile!=null&&downFile.exists()&&downFile.getName().endsWith(FtpModule.DownFlag)){
            File finishedFile = new File(downFile.getParentFile(),
                    downFile.getName().substring(0, downFile.getName().length() - FtpModule.DownFlag.length()));
            downFile.renameTo(finishedFile);
        }
        callback.invokeAndKeepAlive(JsonResult.success(type + ":completed", null));
    }

    @Override
    public void aborted() {
        // Aborted and failed events are sent with success false, e.g. "closeDevice:aborted".
        callback.invokeAndKeepAlive(JsonResult.fail(type + ":aborted", null));
    }

    @Override
    public void failed() {
        callback.invokeAndKeepAlive(JsonResult.fail(type + ":failed", null));
    }
}
