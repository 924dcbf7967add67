/*
 * On each current-activity callback, it applies the task's styles only if the style store's
 * version still equals the task's version, compared null-safely. It then asks each of the owner's
 * presenters to apply the updated store. If the versions differ, the task's styles are dropped and
 * nothing changes.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleActivityListener implements CurrentActivityListener {
    final StyleUpdateTask task;

    StyleActivityListener(StyleUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        int flag = EventScheduler.loopFlag;
        Object currentVersion = this.task.owner.styleStore.getVersion();
        if (JsonEquality.nullSafeEquals(currentVersion, this.task.styleVersion)) {
            this.task.owner.styleStore.setStyles(this.task.styles);
            for (Iterator<StylePresenter> iterator = this.task.owner.getPresenters().iterator(); iterator.hasNext();) {
                StylePresenter presenter = iterator.next();
                presenter.applyStyles(this.task.owner.styleStore);

                if (flag != 0) {
                    break;
                }
            }
        }
    }
}
