/*
 * Callback that shows a menu for the list item at a position.
 */
package com.dorsabex.callmanager;

import android.view.View;

public interface ShowMenuList {
    void showMenu(View v, int position);
}
