// Stand-in for a loaded AppLovin MAX ad, as the MAX stand-ins build it from the request.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String networkName;
    private final String creativeId;
    private final String placement;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue, String networkName, String creativeId, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.networkName = networkName;
        this.creativeId = creativeId;
        this.placement = placement;
    }

    /** The same ad, shown under {@code placement}. */
    public MaxAd withPlacement(String placement) {
        return new MaxAd(adUnitId, format, revenue, networkName, creativeId, placement);
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdFormat getFormat() { return format; }
    public double getRevenue() { return revenue; }
    /**
     * Always "exact" in this stub, whereas MAX reports each ad's own precision, such as
     * "estimated" or "publisher_defined".
     */
    public String getRevenuePrecision() { return "exact"; }
    public String getNetworkName() { return networkName; }
    public String getNetworkPlacement() { return null; }
    public String getCreativeId() { return creativeId; }
    public String getPlacement() { return placement; }
    public long getRequestLatencyMillis() { return 0; }
    public MaxAdWaterfallInfo getWaterfall() { return null; }
}
