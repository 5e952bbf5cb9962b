/*
 * Edits a camera's network and RTSP settings through a flat view. setSession and setProfile take
 * the protocol objects and copy their fields into local state: an Endpoint, enabled, port, secure
 * and three stream presets. The setters then change that local state, and getSession or getProfile
 * write it back into the same objects before returning them. So set must come before get, or get
 * returns null. Active, paused and the endpoint's flagged bit live only here and are never written
 * back.
 */
package app.stream;

import camera.protocol.NetworkConfigExt;
import camera.protocol.RtspSettings;

import java.util.ArrayList;
import java.util.List;

public class StreamConfig implements Cloneable {
    private NetworkConfigExt session = null;
    private RtspSettings profile = null;
    private Endpoint transport = null;
    private int port = -1;
    private List<StreamPreset> presets = null;
    private Boolean enabled = null;
    private boolean active = false;
    private boolean paused = false;
    private Boolean secure = null;

    /**
     * Accepts 80, 554 or any port from 1024 to 65535, so 8080 passes while 443 and 0 fail.
     */
    public static boolean isAllowedPort(int i) {
        return i == 80 || i == 554 || (i >= 1024 && i <= 65535);
    }

    /**
     * Each call pushes the endpoint's tcp flag into the wlan DHCP setting and its host into the
     * static IP, overwriting what the session object held.
     */
    public NetworkConfigExt getSession() {
        Endpoint endpoint = this.transport;
        if (endpoint != null) {
            NetworkConfigExt networkConfigExt = this.session;
            if (networkConfigExt != null) {
                networkConfigExt.setWlanDhcp(endpoint.isTcp());
                this.session.setWlanStaticIp(this.transport.getHost());
            }
        }
        return this.session;
    }

    /**
     * Copies the local enabled, port and secure values over the wrapped settings on every call, so
     * edits made through this class's setters reach the returned object.
     */
    public RtspSettings getProfile() {
        RtspSettings rtspSettings = this.profile;
        if (rtspSettings != null) {
            rtspSettings.setEnabled(this.enabled);
            this.profile.setPort(this.port);
            this.profile.setAuthEnabled(this.secure);
        }
        return this.profile;
    }

    public Endpoint getTransport() {
        return this.transport;
    }

    public int getPort() {
        return this.port;
    }

    public List<StreamPreset> getPresets() {
        return this.presets;
    }

    public Boolean getSecure() {
        return this.secure;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setSession(NetworkConfigExt networkConfigExt) {
        // Null is ignored and keeps any earlier session. Otherwise a fresh Endpoint replaces the
        // old one, discarding its flagged bit.
        if (networkConfigExt == null) {
            return;
        }
        this.session = networkConfigExt;
        this.transport = new Endpoint();
        this.transport.setTcp(this.session.isWlanDhcpEnabled());
        this.transport.setHost(this.session.getWlanStaticIp());
    }

    public void setProfile(RtspSettings rtspSettings) {
        if (rtspSettings == null) {
            return;
        }
        this.profile = rtspSettings;
        this.enabled = rtspSettings.isEnabled();
        this.port = rtspSettings.getPort();
        // Rebuilds the preset list on each call in fixed order: channel 0 as 1080p, channel 1 as
        // 720p, channel 2 as VGA.
        this.presets = new ArrayList<>();
        this.presets.add(new StreamPreset("1080p", this.profile.getUrlCh0()));
        this.presets.add(new StreamPreset("720p", this.profile.getUrlCh1()));
        this.presets.add(new StreamPreset("VGA", this.profile.getUrlCh2()));
        this.secure = this.profile.isAuthEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public static class StreamPreset {
        private String name;
        private String value;

        public StreamPreset(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    public static class Endpoint {
        private boolean flagged = false;
        private boolean tcp;
        private String host;

        public String getHost() {
            return this.host;
        }

        public boolean isFlagged() {
            return this.flagged;
        }

        public boolean isTcp() {
            return this.tcp;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public void setTcp(boolean tcp) {
            this.tcp = tcp;
        }

        public void setHost(String host) {
            this.host = host;
        }
    }
}
