/*
 * Maps the two space SKUs to fixed price, title and category values used for analytics. Any other
 * SKU gets price 0 and a null title and category.
 */
package com.lorrebex.buy;

/**
 * Static info for particular lorrebex sku ids
 */
public class SkuCatalog {
    public static long NO_PRICE = -1;

    public static long getPrice(String sku) {
        if ("spaces_1".equals(sku)) {
            return 990000L;
        }
        else if ("spaces_4".equals(sku)) {
            return 2990000L;
        }
        return 0;
    }

    public static String getTitle(String sku) {
        if ("spaces_1".equals(sku)) {
            return "1 Space";
        }
        else if ("spaces_4".equals(sku)) {
            return "4 Space Pack";
        }
        return null;
    }

    public static String getCategory(String sku) {
        if ("spaces_1".equals(sku) || "spaces_4".equals(sku)) {
            return "Spaces";
        }
        return null;
    }
}
