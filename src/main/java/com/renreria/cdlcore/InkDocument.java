package com.renreria.cdlcore;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Representation of a single document with paths, an ink document<br/>
 * Root of the document tree.<br/>
 * Is {@link Observable}. Subscribers to this Observable will receive changes of type {@link InkDocumentChangeEvent}.
 * Changes are detected also for all the children of {@link InkDocument} instances.
 */
public class InkDocument extends Observable implements Observer, Serializable {
    private InkGroup root;
    private long creationTimestamp;

    /**
     * Create an ink document from a root node.
     * Add as an observer to the root node.
     *
     * @param root The root node.
     */
    public InkDocument(InkGroup root) {
        this.root = root;
        // Registering as an observer of the root lets changes anywhere in the tree be forwarded to
        // this document's own observers.
        this.root.addObserver(this);
        creationTimestamp = System.currentTimeMillis();
    }

    /**
     * Keeps the given timestamp instead of reading the clock, so a rebuilt document keeps its
     * original creation time.
     */
    public InkDocument(InkGroup root, long creationTimestamp) {
        this.root = root;
        this.root.addObserver(this);
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * @return The root node of this document.
     */
    public InkGroup getRoot() {
        return this.root;
    }

    /**
     * Iterate the document. Uses PreOrderIterator.
     * @return An iterator over the nodes in this document.
     */
    public Iterator<InkNode> iterator() {
        return root.iterator();
    }

    /**
     * Get the strokes count. Iterate over document and count strokes.
     * @return The strokes count.
     */
    public int getStrokesCount() {
        // Pre-order iteration also visits the root and every group, so only InkStroke instances
        // are counted.
        int cnt = 0;
        Iterator<InkNode> it = root.iterator();
        while (it.hasNext()) {
            if (it.next() instanceof InkStroke) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * @return Creation timestamp of this document.
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Function called when an observed node changes. Notify all observers with the same argument.
     * @param observable Observable object.
     * @param o Object with change event.
     */
    @Override
    public void update(Observable observable, Object o) {
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(o);
    }
}
