/*
 * Scan callback: success delivers interim badge lists, complete delivers the final list and the
 * connected badge id, and error delivers a failure message.
 */
package com.cyrinia.plugins.gobadge;

import com.cyrinia.plugins.gobadge.Badge.BadgeInfoObject;

import java.util.ArrayList;

public interface GoBadgeScanResultCallback {
    public void complete(ArrayList<BadgeInfoObject> badgeInfoList, String currentlyConnectedId);
    public void error(String error);
    public void success(ArrayList<BadgeInfoObject> badgeInfos);
}
