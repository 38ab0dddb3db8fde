package com.renreria.cdlcore;

/**
 * Representation of a change that happened in {@link InkDocument} tree.
 */
public enum InkDocumentChangeAction {
    /**
     * Kinds of tree change that InkGroup reports to its observers.
     */
    NODE_ADDED,
    NODE_REMOVED
}
