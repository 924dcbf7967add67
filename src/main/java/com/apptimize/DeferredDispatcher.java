package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeferredDispatcher {
    private OperationController target;
    private List<Operation<?, ?>> pending = new ArrayList<>();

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
        }
    }
}
