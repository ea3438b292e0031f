// Stand-in for Helpshift's MenuItemsListener (not served here): shows or hides a menu item of the form.
package com.helpshift.support.menu;

public interface MenuItemsListener {

    void updateMenuItem(MenuItemType menuItemType, boolean visible);
}
