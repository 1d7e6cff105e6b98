/*
 * Stand-in for ftp4j's FTPClient, which no registry serves: only the members this plug-in calls,
 * handing the FTP work to Apache Commons Net. Type and passive mode may be set before connect;
 * every failure throws, a refused connection as java.net.ConnectException; the listener hears a
 * transfer's end before the transfer call returns.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

    public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private int type = FTP.ASCII_FILE_TYPE;
    private boolean passive = true;

    public void setType(int type) {
        this.type = type;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException(reply.trim());
        }
        if (passive) {
            ftp.enterLocalPassiveMode();
        }
    }

    public void login(String user, String password) throws IOException {
        check(ftp.login(user, password));
        check(ftp.setFileType(type));
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    /**
     * With sendQuitCommand the server hears QUIT before the socket closes.
     */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    public void changeDirectory(String path) throws IOException {
        check(ftp.changeWorkingDirectory(path));
    }

    public String[] listNames() throws IOException {
        String[] names = ftp.listNames();
        check(names != null);
        return names;
    }

    public void deleteFile(String path) throws IOException {
        check(ftp.deleteFile(path));
    }

    /**
     * Stores the file under its own name in the current remote folder.
     */
    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        OutputStream out = ftp.storeFileStream(file.getName());
        check(out != null);
        transfer(new FileInputStream(file), out, listener);
    }

    public void download(String remoteFile, File localFile, FTPDataTransferListener listener) throws IOException {
        download(remoteFile, localFile, 0, listener);
    }

    /**
     * From a restart position above 0 the server sends the rest of the file, which is appended to
     * localFile.
     */
    public void download(String remoteFile, File localFile, long restartAt, FTPDataTransferListener listener) throws IOException {
        ftp.setRestartOffset(restartAt);
        InputStream in = ftp.retrieveFileStream(remoteFile);
        check(in != null);
        transfer(in, new FileOutputStream(localFile, restartAt > 0), listener);
    }

    private void transfer(InputStream in, OutputStream out, FTPDataTransferListener listener) throws IOException {
        listener.started();
        try {
            try (InputStream from = in; OutputStream to = out) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = from.read(buffer)) != -1) {
                    to.write(buffer, 0, length);
                    listener.transferred(length);
                }
            }
            check(ftp.completePendingCommand());
        } catch (IOException e) {
            listener.failed();
            throw e;
        }
        listener.completed();
    }

    private void check(boolean done) throws IOException {
        if (!done) {
            throw new IOException(ftp.getReplyString().trim());
        }
    }
}
