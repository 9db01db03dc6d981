package com.peltatix.vpn.model;

/**
 * One VPN server of the public list: its country and its Base64 OpenVPN config.
 */
public class Server {

    /**
     * Set only by the constructor; there are no setters.
     */
    private String countryLong;
    private String countryShort;
    /**
     * Kept as read from the list's last column; nothing here decodes it.
     */
    private String configData;

    public Server(String countryLong, String countryShort, String configData) {
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.configData = configData;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getConfigData() {
        return configData;
    }
}
