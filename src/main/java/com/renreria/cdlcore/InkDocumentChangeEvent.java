/*
 * Describes one change to the node tree: InkGroup.addChild and removeChild create it with
 * NODE_ADDED or NODE_REMOVED, the node involved and the group itself, and the same instance is
 * passed up to the document.
 */
package com.renreria.cdlcore;

public class InkDocumentChangeEvent {
    private InkDocumentChangeAction action;
    private InkNode affectedNode;
    /**
     * The group whose child list changed, not any ancestor the event is passed through.
     */
    private InkGroup parent;

    public InkDocumentChangeEvent(InkDocumentChangeAction action, InkNode affectedNode, InkGroup parent) {
        this.action = action;
        this.affectedNode = affectedNode;
        this.parent = parent;
    }

    public InkDocumentChangeAction getAction() {
        return this.action;
    }

    public InkNode getAffectedNode() {
        return this.affectedNode;
    }

    public InkGroup getParent() {
        return this.parent;
    }
}
