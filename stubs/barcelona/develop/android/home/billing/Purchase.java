// Stand-in for the Play in-app billing helper (no real billing): an owned item.
package barcelona.develop.android.home.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * Takes the sku and payload directly, where the real class parses them from the purchase JSON.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
