/*
 * Holds a serializable banner description: app id, portrait and landscape image lists, target URL,
 * density and a splash flag. The copy constructor and RepairBrokenFields both leave the list and
 * string fields non-null, which equals needs for appId and targetUrl.
 */
package com.taltabex.common;

import java.io.Serializable;
import java.util.ArrayList;

public class BannerInfo implements Serializable {

    private static final String TAG = "Banner info";

    private static final long serialVersionUID = 2553888713669927921L;
    private static final int DEF_DPI = 240;

    public String appId = "";
    public ArrayList<ImageInfo> portrait = new ArrayList<>();
    public ArrayList<ImageInfo> landscape = new ArrayList<>();
    public String targetUrl = "";
    public int dpi = DEF_DPI;
    public boolean showOwnPurchaseSplash = false;

    public BannerInfo() {

    }

    /**
     * Image lists compare element by element through ImageInfo.equals, so two banners match when
     * their images share URLs even if local paths differ; showOwnPurchaseSplash is not compared.
     */
    public boolean equals(BannerInfo bi) {
        return appId.equals(bi.appId)
                && portrait != null && bi.portrait != null
                && portrait.equals(bi.portrait)
                && landscape != null && bi.landscape != null
                && landscape.equals(bi.landscape)
                && targetUrl.equals(bi.targetUrl)
                && dpi == bi.dpi;
    }


    /**
     * A null source keeps all defaults, and a null portrait list keeps the empty default. Lists
     * are shallow copies, so ImageInfo objects are shared with the source.
     */
    public BannerInfo(BannerInfo banner) {
        if (banner == null)
            return;
        appId = banner.appId;
        if (banner.portrait != null)
            portrait = (ArrayList<ImageInfo>) banner.portrait.clone();
        if (banner.landscape != null)
            landscape = (ArrayList<ImageInfo>) banner.landscape.clone();
        else
            landscape = new ArrayList<ImageInfo>();

        targetUrl = banner.targetUrl;
        dpi = banner.dpi;
        showOwnPurchaseSplash = banner.showOwnPurchaseSplash;
    }

    public void RepairBrokenFields() {
        if (appId == null)
            appId = "";
        if (landscape == null)
            landscape = new ArrayList<ImageInfo>();
        if (portrait == null)
            portrait = new ArrayList<ImageInfo>();
        if (targetUrl == null)
            targetUrl = "";
        // Zero dpi is treated as unset and reset to DEF_DPI.
        if (dpi == 0)
            dpi = DEF_DPI;
    }

    public static class ImageInfo implements Serializable {
        @Override
        public boolean equals(Object ii) {
            return ii instanceof ImageInfo && url.equals(((ImageInfo) ii).url);
        }

        String url;
        String path;
    }
}
