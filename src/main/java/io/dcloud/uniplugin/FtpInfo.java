/*
 * Copies FTP connection settings and the serial string from a JS request into public fields.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

public class FtpInfo {
    public String ftpHost;
    public int ftpPort;
    public String ftpUser;
    public String ftpPwd;
    public String sn;

    public FtpInfo(JSONObject params) {
        String ftpPort = params.getString("ftpPort");
        if (ftpPort == null || "".equals(ftpPort.trim())) {
            // A missing or blank port becomes 21, and a non-numeric one makes parseInt throw
            // NumberFormatException. Host, user and password stay null when absent.
            ftpPort = "21";
        }
        this.ftpHost = params.getString("ftpHost");
        this.ftpPort = Integer.parseInt(ftpPort);
        this.ftpUser = params.getString("ftpUser");
        this.ftpPwd = params.getString("ftpPwd");
        this.sn = params.getString("sn");
    }
}
