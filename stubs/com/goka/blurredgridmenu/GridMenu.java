package com.goka.blurredgridmenu;

/**
 * Stand-in for the blurred grid menu library (served by no registry here): one cell of the menu.
 */
public class GridMenu {

    private final String title;
    private final int icon;

    public GridMenu(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
