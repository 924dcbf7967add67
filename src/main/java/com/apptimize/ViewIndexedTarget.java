/*
 * Tracks a view whose Component description also carries an integer position, alongside the view's
 * class and an interned name, built through ComponentFactory.create.
 */
package com.apptimize;

import android.view.View;

public class ViewIndexedTarget extends TrackedViewNode {
    private Integer position;
    private static final String targetName;

    public ViewIndexedTarget(View view, Callback callback, Integer position, ViewHandlerManager handlerManager) {
        super(view, callback, null, handlerManager);
        this.position = position;

        this.refresh();
    }

    /**
     * Runs refresh() after each change, as the constructor does once the position is set.
     */
    public void setPosition(Integer pos) {
        this.position = pos;
        this.refresh();
    }

    @Override
    protected Component describeView(View view) {
        return ComponentFactory.create(targetName, view.getClass(), null, this.position);
    }

    static {
        targetName = "".intern();
    }
}
