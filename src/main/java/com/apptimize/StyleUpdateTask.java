package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands new styles to the presenters once an activity is current, unless newer styles
 * arrived meanwhile.
 */
class StyleUpdateTask implements Runnable {
    final Owner owner;
    final Object styleVersion;
    final Object styles;

    StyleUpdateTask(Owner owner, Object styleVersion, Object styles) {
        this.owner = owner;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        owner.scheduler.addActivityCallback(new StyleActivityListener(this));
    }

    /**
     * The styles shown and the version of the latest styles received.
     */
    static class StyleStore {
        private Object version;
        private Object styles;

        synchronized Object getVersion() {
            return version;
        }

        synchronized void setStyles(Object styles) {
            this.styles = styles;
        }
    }

    /**
     * Keeps the style store and the presenters that show it.
     */
    static class Owner {
        final EventScheduler scheduler;
        final StyleStore styleStore = new StyleStore();
        private final List<StylePresenter> presenters = new CopyOnWriteArrayList<StylePresenter>();

        Owner(EventScheduler scheduler) {
            this.scheduler = scheduler;
        }

        Iterable<StylePresenter> getPresenters() {
            return presenters;
        }
    }
}
