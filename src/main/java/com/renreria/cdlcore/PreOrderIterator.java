package com.renreria.cdlcore;

import java.util.Iterator;
import java.util.Stack;

/**
 * An iterator for InkDocument instances.
 */
public class PreOrderIterator implements Iterator<InkNode> {
    /**
     * Walks the tree in pre-order: for example, root[A, G[B]] yields root, A, G, B.
     */
    private InkGroup rootNode;
    private InkNode current;
    /**
     * Each entry holds an ancestor group of the current node and that group's index within its own
     * parent.
     */
    private Stack<StackItem> stack;
    /**
     * Index of the current node within the group at the top of the stack.
     */
    private int currentIndexInParent;

    private class StackItem {
        InkGroup group;
        int indexInParent;

        StackItem(InkGroup group, int indexInParent) {
            this.group = group;
            this.indexInParent = indexInParent;
        }
    }

    /**
     * Creates an iterator with the specified root node.
     *
     * @param rootNode The root node of the iterated hierarchy.
     */
    public PreOrderIterator(InkGroup rootNode) {
        this.rootNode = rootNode;
        stack = new Stack<StackItem>();
        current = null;
        currentIndexInParent = 0;
    }

    /**
     * Check whether the current node has a next node.
     * Check whether the current node is a group, and if not check the stack for a next node in the parent's children.
     * Continue until the bottom of the stack.
     *
     * @return <code>true</code> if the current node has a next node or <code>false</code> if there are no more nodes.
     */
    public boolean hasNext() {
        int indexInParent = currentIndexInParent;
        // Before the first call to next, there is always at least the root to return.
        if (current == null) {
            return true;
        }
        // The exact class is compared, so subclasses of InkGroup are treated as leaves and not
        // descended into.
        if (current.getClass() == InkGroup.class && ((InkGroup) current).size() > 0) {
            return true;
        }
        int itemNumber = stack.size();
        // Looks for an unvisited sibling at each level, climbing one ancestor per step.
        while (itemNumber > 0) {
            if (indexInParent + 1 < stack.get(itemNumber - 1).group.size()) {
                return true;
            }
            indexInParent = stack.get(itemNumber - 1).indexInParent;
            itemNumber--;
        }
        return false;
    }

    /**
     * Return the next node based on some heuristics:<br/>
     * If the current node is null, means we are at the beginning; therefore return the rootNode and set the current to this.
     * Check whether the current node is a group, and if it is, return the first child node.
     * If it has no children, check if it has more siblings and return the first one if it exists.
     * Check whether the current node has more siblings and return the corresponding one.
     * Check the stack for other children inside parent nodes that we should explore.
     * Stop when there's nothing more to return, stops with at the end of the document.
     *
     * @return The next node.
     */
    public InkNode next() {
        // The root itself is the first node returned.
        if (current == null) {
            current = rootNode;
            currentIndexInParent = 0;
            return current;
        }
        if (current.getClass() == InkGroup.class && ((InkGroup) current).size() > 0) {
            // The group is saved with its index so the walk can return to its siblings after
            // finishing its subtree.
            stack.push(new StackItem((InkGroup) current, currentIndexInParent));
            current = ((InkGroup) current).getChild(0);
            currentIndexInParent = 0; // Current is the first in its parent
            return current;
        }
        // When a level is exhausted, the walk pops back to the parent and tries that parent's next
        // sibling.
        while (stack.size() > 0) {
            InkGroup g = stack.peek().group;
            if (currentIndexInParent + 1 < g.size()) {
                current = g.getChild(currentIndexInParent + 1);
                currentIndexInParent = currentIndexInParent + 1;
                return current;
            } else {
                StackItem item = stack.pop();
                current = item.group;
                currentIndexInParent = item.indexInParent; // Set the current as it was when we put it on hold to traverse a subtree below it
            }
        }
        // Once the walk is exhausted, null is returned instead of throwing NoSuchElementException.
        return null;
    }

    /**
     * It resets the iterator, clearing the stack, emptying the current node and setting the current index in parent back to 0.
     */
    public void reset() {
        // After a reset, the next call to next starts again from the root.
        stack.clear();
        current = null;
        currentIndexInParent = 0;
    }
}
