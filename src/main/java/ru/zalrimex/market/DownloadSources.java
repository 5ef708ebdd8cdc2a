/*
 * Builds ordered lists of candidate URLs for the catalog and for an APK, which callers try from
 * first to last; APK URLs are passed through Catalog.https before being added.
 */
package ru.zalrimex.market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Источники каталога и APK Маркета: основной адрес, прокси S3 и сайт. */
final class DownloadSources {
    static final int WAIT_MS = 15_000;
    static final String PROXY = "https://download.market.example:9443/s3/";
    static final String S3 = "https://s3.regru.cloud/example-market/";
    static final String SITE = "https://license.market.example/downloads/";

    private DownloadSources() {}

    /**
     * The caller's URL is tried first, then the proxy and site copies of catalog.json.
     */
    static List<String> catalog(String firstUrl) {
        return Arrays.asList(firstUrl, PROXY + "catalog.json", SITE + "catalog.json");
    }

    static List<String> apk(Catalog.App app) throws Exception {
        // The LinkedHashSet keeps insertion order and drops duplicate URLs, so a fallback equal to
        // an earlier URL is not retried.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        Catalog.https(app.apkUrl); urls.add(app.apkUrl);
        // An APK under the S3 base gets the same path behind the proxy as its second candidate.
        if (app.apkUrl.startsWith(S3)) urls.add(PROXY + app.apkUrl.substring(S3.length()));
        if (app.fallbackUrls != null)
            for (String url : app.fallbackUrls) { Catalog.https(url); urls.add(url); }
        // The hash-named site mirror is added last, and only for an S3 URL with a 64-character
        // lowercase hex sha256.
        if (app.apkUrl.startsWith(S3) && app.sha256 != null && app.sha256.matches("[0-9a-f]{64}"))
            urls.add(SITE + "mirror/" + app.sha256 + ".apk");
        return new ArrayList<>(urls);
    }
}
