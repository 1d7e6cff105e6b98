/*
 * Stand-in for ftp4j, which no registry serves: hears the events of one transfer, each before the
 * transfer call returns.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
