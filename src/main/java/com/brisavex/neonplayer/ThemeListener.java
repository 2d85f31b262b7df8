/*
 * Declares one callback, applyTheme, taking nothing and returning nothing.
 */
package com.brisavex.neonplayer;

public interface ThemeListener {

    void applyTheme();
}
