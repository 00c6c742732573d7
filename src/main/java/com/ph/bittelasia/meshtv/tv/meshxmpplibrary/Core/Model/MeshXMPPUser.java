package com.ph.bittelasia.meshtv.tv.meshxmpplibrary.Core.Model;

public class MeshXMPPUser {

    private final String username;
    private final String password;
    private final String host;
    private final int port;
    private final String domain;

    public MeshXMPPUser(String username, String password, String host, int port, String domain) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isValid() {
        return isPresent(username) && isPresent(password) && isPresent(host) && isPresent(domain) && port > 0;
    }

    private static boolean isPresent(String text) {
        return text != null && !text.isEmpty();
    }
}
