/*
 * Process-wide registry of store info per sku, guarded by the class lock on both methods.
 */
package com.alradex.telltale;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store says of one sku: whether it can be bought and whether it is owned.
 */
public class SkuInfo {
    private static final Map<String, SkuInfo> skus = new HashMap<String, SkuInfo>();

    public String sku;
    public boolean enabled;
    public boolean purchased;

    /** The kept info of sku, or a new one naming it. */
    public static synchronized SkuInfo GetSkuInfo(String sku) {
        SkuInfo info = skus.get(sku);
        // An unknown sku gets a fresh object that is not registered, so changes to it are kept
        // only once it is passed to AddSkuInfo.
        if (info == null) {
            info = new SkuInfo();
            info.sku = sku;
        }
        return info;
    }

    public static synchronized void AddSkuInfo(SkuInfo info) {
        // A later info for the same sku replaces the earlier one.
        skus.put(info.sku, info);
    }
}
