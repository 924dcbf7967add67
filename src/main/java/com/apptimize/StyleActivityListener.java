package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleActivityListener implements ActivityListener2 {
    final StyleUpdateTask outer;

    StyleActivityListener(StyleUpdateTask outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        int flag = EventScheduler.loopFlag;
        Object currentVersion = this.outer.owner.styleStore.getVersion();
        if (JsonEquality.nullSafeEquals(currentVersion, this.outer.styleVersion)) {
            this.outer.owner.styleStore.setStyles(this.outer.styles);
            for (Iterator iterator = this.outer.owner.getPresenters().iterator(); iterator.hasNext();) {
                StylePresenter presenter = (StylePresenter) iterator.next();
                presenter.applyStyles(this.outer.owner.styleStore);

                if (flag != 0) {
                    break;
                }
            }
        }
    }
}
