/*
 * Holds dispatches in a list until a controller is attached, then drains them to it in arrival
 * order. After that, dispatches go straight to the controller. Both paths synchronise on this
 * instance, so a dispatch cannot land between the drain and the switch to direct submission.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pre-processor that holds dispatches until its target is attached, then hands them on.
 */
public class DeferredDispatcher implements MetaDispatcher {
    private OperationController target;
    private List<Operation<?, ?>> pending = new ArrayList<>();

    /**
     * Only the first attach takes effect; later calls are ignored, even with a different
     * controller. Drained operations are submitted as QUEUED whatever mode they were dispatched
     * with, and the list is then cleared.
     */
    public synchronized void attachTarget(OperationController controller) {
        boolean flag = BuildFlags.debugFlag;
        if (this.target == null) {
            this.target = controller;
            Iterator<Operation<?, ?>> it = this.pending.iterator();
            do {
                if (!it.hasNext()) {
                    break;
                }
                controller.submit(it.next(), DispatchMode.QUEUED);
            } while (!flag);
            this.pending.clear();
        }
    }

    /**
     * The operation is wrapped before the null check, so queued and direct dispatches carry the
     * same operation type.
     */
    private synchronized void dispatch(MetaData metaData, Runnable payload, DispatchMode mode) {
        Operation<MetaData, Runnable> operation = new Operation<>(metaData, payload);
        if (this.target == null) {
            this.pending.add(operation);
        } else {
            this.target.submit(operation, mode);
        }
    }

    @Override
    public void dispatchAsync(MetaData metaData, Runnable payload) {
        dispatch(metaData, payload, DispatchMode.ASYNC);
    }

    @Override
    public void dispatchSync(MetaData metaData, Runnable payload) {
        dispatch(metaData, payload, DispatchMode.SYNC);
    }
}
