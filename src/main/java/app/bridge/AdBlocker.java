/*
 * Holds ad-blocking state tied to a context: a fixed list of finance and government domains, the
 * current set of blocked hosts, and a running count of blocked ads. The count starts from the
 * "totalBlocked" preference, and the hosts file lives in the app's private files directory.
 */
package app.bridge;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

public final class AdBlocker {
    /** Banks, e-wallets, payment and card-verification hosts, and government payment sites. */
    public static final java.util.List<String> FINANCE_DOMAINS = Arrays.asList(new String[]{
// PH banks
            "bdo.com.ph", "bpi.com.ph", "bpiexpressonline.com",
            "metrobank.com.ph", "landbank.com", "unionbankph.com",
            "securitybank.com", "rcbc.com", "pnb.com.ph",
            "chinabank.ph", "eastwestbanker.com", "psbank.com.ph",
            "aub.com.ph", "dbp.ph", "maybank.com.ph", "cimbbank.com.ph",
            "gotyme.com.ph", "seabank.ph", "tonikbank.com", "komo.ph",
            "ownbank.com", "pbcom.com.ph", "robinsonsbank.com.ph",
// e-wallets
            "gcash.com", "mynt.xyz", "maya.ph", "paymaya.com", "coins.ph",
            "palawanpay.com", "palawanexpress.com.ph", "shopeepay.ph",
            "grabpay.com",
// gateways and 3DS and card-network checkout hosts
            "paypal.com", "paymongo.com", "xendit.co", "dragonpay.ph",
            "maxxpay.ph", "instapay.ph", "bancnetonline.com",
            "visa.com", "mastercard.com", "cardinalcommerce.com",
            "arcot.com", "securesuite.co.uk", "3dsecure.io",
            "americanexpress.com", "jcb.co.jp",
// government agencies
            "sss.gov.ph", "philhealth.gov.ph", "pagibigfund.gov.ph",
            "bir.gov.ph",
// the browser's own site
            "browser-vendor.example"});
    public final Context appContext;
    /**
     * The field is volatile, so a whole new set assigned on one thread is seen by readers on other
     * threads. It stays empty until such a set is assigned.
     */
    public volatile java.util.HashSet<String> blockedHosts = new java.util.HashSet<>();
    /**
     * An AtomicInteger, so increments made at the same time on different threads are not lost.
     */
    public final java.util.concurrent.atomic.AtomicInteger blockedCount;

    public AdBlocker(Context ctx) {
        this.appContext = ctx;
        this.blockedCount = new java.util.concurrent.atomic.AtomicInteger(
                BrowserUtils.getPrefs(ctx).getInt("totalBlocked", 0));
    }

    public final File getHostsFile() { return new File(appContext.getFilesDir(), "adhosts.txt"); }
}
