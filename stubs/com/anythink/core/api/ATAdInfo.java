// Stand-in for the Taku/AnyThink ad SDK's ad info: a plain value with no ad source extra.
package com.anythink.core.api;

public class ATAdInfo {

    public String getAdSourceCustomExt() {
        return "";
    }
}
