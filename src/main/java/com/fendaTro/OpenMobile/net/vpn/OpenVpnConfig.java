/*
 * Assembles the text of an OpenVPN client configuration. OpenVpnConfigBuilder formats the remote
 * and setenv lines and wraps the CA, certificate and key in inline tags, and build copies those
 * five values into a new config. getConfig writes them, with the fixed directives in the public
 * fields, one per line in a set order. Fields are read at call time, so reassigning one before the
 * call changes the output.
 */
package com.fendaTro.OpenMobile.net.vpn;

public class OpenVpnConfig {

    private String remoteSetting;
    private String envSetting;
    // Use UNIX socket to talk to OpenVPN
    public String managementSocketCommand = "management /data/data/com.fendaTro.OpenMobile/cache/mgmtsocket unix";

    /** Administrative settings */
    public String managementClient = "management-client";
    public String managementQueryPasswords = "management-query-passwords";
    /**
     * Makes OpenVPN wait at startup until a management client releases the hold, so the app
     * controls when the connection begins.
     */
    public String managementHold = "management-hold";

    /** Logging */
    public String setenvGuiVersion = "setenv IV_GUI_VER com.fendaTro.OpenMobile %s"; // placeholder is gui version
    public String machineReadableOutput = "machine-readable-output";
    public String ifconfigNowarn = "ifconfig-nowarn";

    /** Connection */
    public String client = "client";
    public String verb = "verb 4";
    public String connectRetryMax = "connect-retry-max 5";
    public String connectRetry = "connect-retry 5";
    public String resolvRetry = "resolv-retry 60";
    public String devTun = "dev tun";

    /** Transport */
    public String compLzo = "comp-lzo";
    
    /** Security */
    public String remoteCertTls = "remote-cert-tls server";
    private String caCertificate;
    private String privateKey;
    private String certificate;
    public String managementQueryProxy = "management-query-proxy";

    /** MTU */
    public String tunMtu = "tun-mtu 1200";
    public String mssfix = "mssfix 1200";

    /**
     * Each directive ends with a newline, including the last, and each inline block keeps its own
     * newlines between the tags.
     */
    public String getConfig() {
        StringBuilder sb = new StringBuilder();

        sb.append(managementSocketCommand).append("\n");
        sb.append(managementClient).append("\n");
        sb.append(managementQueryPasswords).append("\n");
        sb.append(managementHold).append("\n");
        sb.append(envSetting).append("\n");
        sb.append(machineReadableOutput).append("\n");
        sb.append(ifconfigNowarn).append("\n");
        sb.append(client).append("\n");
        sb.append(verb).append("\n");
        sb.append(connectRetryMax).append("\n");
        sb.append(connectRetry).append("\n");
        sb.append(resolvRetry).append("\n");
        sb.append(devTun).append("\n");
        sb.append(remoteSetting).append("\n");
        sb.append(caCertificate).append("\n");
        sb.append(privateKey).append("\n");
        sb.append(certificate).append("\n");
        sb.append(compLzo).append("\n");
        sb.append(remoteCertTls).append("\n");
        sb.append(managementQueryProxy).append("\n");
        sb.append(tunMtu).append("\n");
        sb.append(mssfix).append("\n");

        return sb.toString();
    }
    
    public static class OpenVpnConfigBuilder {

        /**
         * Port and protocol are fixed and only the host is filled in, so a remote of gw1 yields
         * remote gw1 1194 udp.
         */
        private String remoteSetting = "remote %s 1194 udp";
        /**
         * Stays as the bare pattern setenv %s unless setEnv is called.
         */
        private String envSetting = "setenv %s";
        private String caCertificate, privateKey, certificate;

        public OpenVpnConfigBuilder(String remote) {
                remoteSetting = String.format(remoteSetting, remote);
        }

        public OpenVpnConfig build() {
                return new OpenVpnConfig(this);
        }

        /**
         * Wraps the given text in OpenVPN's inline cert tags, so the material travels inside the
         * config rather than in a separate file.
         */
        public OpenVpnConfigBuilder inlineCertificate(String inlineCrt) {
                this.certificate = "<cert>\n" + inlineCrt + "\n</cert>";
                return this;
        }

        public OpenVpnConfigBuilder inlineCertificateAuthority(String inlineCa) {
                this.caCertificate = "<ca>\n" + inlineCa + "\n</ca>";
                return this;
        }

        public OpenVpnConfigBuilder inlinePrivateKey(String inlineKey) {
                this.privateKey = "<key>\n" + inlineKey + "\n</key>";
                return this;
        }

        /**
         * Fills the pattern with the argument, so setEnv("A b") yields setenv A b. After that the
         * stored text no longer holds the placeholder, so a later call changes nothing unless the
         * first value itself held a format specifier.
         */
        public OpenVpnConfigBuilder setEnv(String remote) {
                this.envSetting = String.format(envSetting, remote);
                return this;
        }
    }

    private OpenVpnConfig(OpenVpnConfigBuilder builder) {
        this.envSetting = builder.envSetting;
        this.remoteSetting = builder.remoteSetting;
        this.caCertificate = builder.caCertificate;
        this.privateKey = builder.privateKey;
        this.certificate = builder.certificate;
    }
}
