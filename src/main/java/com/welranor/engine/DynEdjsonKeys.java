/*
 * Holds the JSON key names for client data (address, client count, products, version) in one
 * lazily created instance. Callers get it through getInstance and read each key through a getter
 * instead of writing the literal themselves.
 */
package com.welranor.engine;

/////////
/// Define Keys for json data strings.
/////////
public class DynEdjsonKeys {

    // Client
    private final String ADDRESSKEY = "address";
    private final String CLIENTCOUNTKEY = "clientcount";
    private final String PRODUCTSKEY =  "products";
    private final String VERSIONKEY = "version";

    // constructor
    private DynEdjsonKeys() {}

    private static DynEdjsonKeys instance = null;
    public static DynEdjsonKeys getInstance() {
        // The instance is created on the first call, and later calls return the same object.
        if (instance == null) {
            instance = new DynEdjsonKeys();
        }
        return instance;
    }

    // Client
    public String getAddressKey() {
        return ADDRESSKEY;
    }
    public String getClientCountKey() {
        return CLIENTCOUNTKEY;
    }
    public String getProductsKey() { return PRODUCTSKEY; }
    public String getVersionKey() {
        return VERSIONKEY;
    }
}
