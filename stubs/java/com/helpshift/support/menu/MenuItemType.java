// Stand-in for Helpshift's MenuItemType (not served here): the form's menu items.
package com.helpshift.support.menu;

public enum MenuItemType {
    SCREENSHOT_ATTACHMENT,
    START_NEW_CONVERSATION
}
