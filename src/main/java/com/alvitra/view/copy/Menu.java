/*
 * Holds one menu entry's caption and command in package-visible fields, filled through the nested
 * Builder.
 */
package com.alvitra.view.copy;

/**
 * One entry of a CenterMenuDialog: its caption and the command run when it is tapped.
 */
public class Menu {
    String caption;
    MenuCommand menuCommand;

    public static class Builder {
        private Menu menu = new Menu();

        public Builder setCaption(String caption) {
            menu.caption = caption;
            return this;
        }

        public Builder setMenuCommand(MenuCommand menuCommand) {
            menu.menuCommand = menuCommand;
            return this;
        }

        public Menu build() {
            // Returns the same instance every time, so setters called after build still change the
            // built menu.
            return menu;
        }
    }
}
