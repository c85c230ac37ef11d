/*
 * Receives a MenuScreen's item choices made with FIRE and its soft-key commands.
 */
package app.ui;

import java.util.Vector;

public interface MenuListener {

    void onItemSelected(String item, Vector menu, MenuScreen screen);

    void onCommand(int command, MenuScreen screen);
}
