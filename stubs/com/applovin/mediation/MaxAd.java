package com.applovin.mediation;

import java.util.Map;

/** Plain stand-in for AppLovin MAX's loaded ad: the network that filled it, its values and its revenue. */
public class MaxAd {
    private final String networkName;
    private final Map<String, String> values;
    private final double revenue;

    /**
     * In MAX, MaxAd is an interface that the SDK fills, but this stub is built directly from the
     * given values.
     */
    public MaxAd(String networkName, Map<String, String> values, double revenue) {
        this.networkName = networkName;
        this.values = values;
        this.revenue = revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getAdValue(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public double getRevenue() {
        return revenue;
    }
}
