/*
 * Base tree node that passes change events upward: when a node it observes changes, update raises
 * the same event on its parent, or on itself when it has no parent.
 */
package com.renreria.cdlcore;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

public class InkNode extends Observable implements Observer, Serializable {

    private InkGroup parent;

    public InkNode() {
        parent = null;
    }

    public InkGroup getParent() {
        return parent;
    }

    /**
     * Package-private, so only code in this package, such as InkGroup, assigns parents.
     */
    void setParent(InkGroup newParent) {
        parent = newParent;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (parent != null) {
            parent.setChanged();
            parent.notifyObservers(o);
        } else {
            setChanged();
            notifyObservers(o);
        }
    }
}
