package net.alromex.gtp;

/**
 * Receives what a GTP channel reads.
 */
public interface GtpListener {
    void gtpComputerResponse(GtpChannel.Response res);

    void gtpChannelClosed(int code);

    void gtpChannelEmpty();
}
