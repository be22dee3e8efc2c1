package me.oblarex.StarZ888;

// A proxy that loadWebView can route the WebView through, with the login it asks for.
public class ProxyServer {
    /**
     * Package-visible so the activity can read host and port directly; the login stays private
     * behind its getters.
     */
    final String host;
    final int port;
    private final String username;
    private final String password;

    public ProxyServer(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
