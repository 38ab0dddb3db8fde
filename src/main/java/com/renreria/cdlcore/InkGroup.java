package com.renreria.cdlcore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Structure element which can contain other {@link InkGroup} or {@link InkStroke}.
 */
public class InkGroup extends InkNode implements Iterable<InkNode> {
    /**
     * The direct children only. Deeper nodes are reached through the child groups.
     */
    private List<InkNode> childNodes;

    /**
     * Create an empty group of nodes.
     */
    public InkGroup() {
        childNodes = new LinkedList<InkNode>();
    }

    /**
     * Create a group of nodes with an initial list.
     * @param childs List of nodes.
     */
    public InkGroup(List<InkNode> childs) {
        // The list itself is copied; its nodes get this group as parent and are observed, as
        // addChild does.
        childNodes = new LinkedList<InkNode>(childs);
        for (InkNode child : childNodes) {
            child.setParent(this);
            child.addObserver(this);
        }
    }

    /**
     * Add a node to the group and notify the observers through
     * {@link java.util.Observable#notifyObservers(Object)} that a change has occurred with
     * {@link InkDocumentChangeEvent} arguments.
     * @param newNode The node to be added.
     */
    public void addChild(InkNode newNode) {
        // Setting the parent and observing the child first means the child's later changes are
        // forwarded up the tree.
        newNode.setParent(this);
        newNode.addObserver(this);
        childNodes.add(newNode);
        this.setChanged();
        this.notifyObservers(new InkDocumentChangeEvent(InkDocumentChangeAction.NODE_ADDED, newNode, this));
    }

    /**
     * @param index The node index from the group.
     * @return The node at index position.
     */
    public InkNode getChild(int index) {
        return childNodes.get(index);
    }

    /**
     * @return The children list.
     */
    public List<InkNode> getChildren() {
        // This is the live internal list, so changes made through it send no change event and do
        // not set the parent.
        return childNodes;
    }

    /**
     * Remove a node from the group and notify the observers through
     * {@link java.util.Observable#notifyObservers(Object)} that a change has occurred with
     * {@link InkDocumentChangeEvent} arguments.
     * @param node The node to be removed.
     */
    public void removeChild(InkNode node) {
        // Stopping observation means the detached node no longer forwards events here. Its parent
        // field is left unchanged.
        node.deleteObserver(this);
        childNodes.remove(node);
        this.setChanged();
        this.notifyObservers(new InkDocumentChangeEvent(InkDocumentChangeAction.NODE_REMOVED, node, this));
    }


    /**
     * @return The size of the children list.
     */
    public int size() {
        return childNodes.size();
    }

    @Override
    public Iterator<InkNode> iterator() {
        // The iterator returns this group first and then every descendant, not only the direct
        // children.
        return new PreOrderIterator(this);
    }
}
