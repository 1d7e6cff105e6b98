/*
 * Relays ftp4j transfer events to one JS callback as JsonResult messages tagged "downFile". On
 * completion it renames the partial ".down" file to its final name.
 */
package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class DownFileListener implements FTPDataTransferListener {

    private UniJSCallback callback;
    private File downFile;
    public String type;
    public DownFileListener(UniJSCallback callback, File downFile){
        this.callback = callback;
        this.downFile = downFile;
        // Every message carries this tag as a prefix, e.g. "downFile:completed".
        this.type = "downFile";
    }
    public void started() {
        // invokeAndKeepAlive keeps the callback usable, so the same JS function receives each
        // later event too.
        callback.invokeAndKeepAlive(JsonResult.success(type + ":started",null));
    }

    public void transferred(int length) {
        callback.invokeAndKeepAlive(JsonResult.success(type + ":transferred",length));
    }

    public void completed() {

        // Only a name ending in FtpModule.DownFlag is renamed, so "a.bin.down" becomes "a.bin" in
        // the same folder. That final name is what the download code checks for after the transfer
        // returns.
        if(downFile!=null&&downFile.exists()&&downFile.getName().endsWith(FtpModule.DownFlag)){
            File finishedFile = new File(downFile.getParentFile(),
                    downFile.getName().substring(0, downFile.getName().length() - FtpModule.DownFlag.length()));
            downFile.renameTo(finishedFile);
        }
        callback.invokeAndKeepAlive(JsonResult.success(type + ":completed",null));
    }
    public void aborted() {
        callback.invokeAndKeepAlive(JsonResult.fail(type + ":aborted",null));
    }

    public void failed() {
        callback.invokeAndKeepAlive(JsonResult.fail(type + ":failed",null));
    }
}
