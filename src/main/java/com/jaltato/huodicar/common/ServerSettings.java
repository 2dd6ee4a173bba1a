package com.jaltato.huodicar.common;

import java.net.URI;

/**
 * Where the app finds each server it talks to. A host keeps the address the code names unless the
 * Java system property "huodicar.server.&lt;host&gt;" points it elsewhere, e.g. at a stand-in on this
 * machine: "http://127.0.0.1:18080" for a web host, "127.0.0.1:15051" for a TCP one,
 * "ftp://user:password@127.0.0.1:2121" for the FTP host.
 */
public final class ServerSettings {

    private ServerSettings() {
    }

    /** The address set for the host (a value without a scheme reads as tcp://), or null. */
    public static URI of(String host) {
        String value = System.getProperty("huodicar.server." + host);
        if (value == null || value.isEmpty())
            return null;
        return URI.create(value.contains("://") ? value : "tcp://" + value);
    }

    /** The URL with its scheme, host and port replaced by the address set for its host, if any. */
    public static String url(String url) {
        URI original = URI.create(url);
        URI target = original.getHost() == null ? null : of(original.getHost());
        if (target == null)
            return url;
        String rest = url.substring(url.indexOf(original.getRawAuthority()) + original.getRawAuthority().length());
        return target.getScheme() + "://" + target.getRawAuthority() + rest;
    }
}
