/*
 * Read-only holder for one ad's image address and link target, keyed imgUrl and linkUrl in the ads
 * JSON.
 */
package com.belsario.ckslibrary.model;

/**
 * 一則全螢幕廣告，由 ad2_api.php 的 JSON 讀入。
 */
public class AdModel {
    private String imgUrl;
    private String linkUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
