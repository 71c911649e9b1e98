/*
 * Keeps the ARMR model names given at construction, returning that same array, and always reports
 * a fixed product name.
 */
package oceanic;

public final class Product {

    private static final String SECURE = "secure";

    private final String[] supportedArmrModels;

    public Product(String... supportedArmrModels) {
        this.supportedArmrModels = supportedArmrModels;
    }

    public String[] getSupportedArmrModels() {
        return supportedArmrModels;
    }

    public String getProductName() {
        return SECURE;
    }
}
