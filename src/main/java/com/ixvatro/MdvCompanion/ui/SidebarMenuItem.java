/*
 * Holds one sidebar entry, whose fields never change after construction; the title is looked up
 * from its I18n key on each getTitle call rather than stored as text.
 */
package com.ixvatro.MdvCompanion.ui;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;

/**
 * One sidebar entry: title key, icon and the page it opens.
 */
public class SidebarMenuItem {

    private final String titleKey;
    private final int icon;
    private final MdvFragment page;

    public SidebarMenuItem(String titleKey, int icon, MdvFragment page) {
        this.titleKey = titleKey;
        this.icon = icon;
        this.page = page;
    }

    public String getTitle() {
        // Looks the key up on every call, so each row shows whatever text I18n returns at the time
        // it is drawn.
        return I18n.get(titleKey);
    }

    public int getIcon() {
        return icon;
    }

    public MdvFragment getPage() {
        return page;
    }
}
