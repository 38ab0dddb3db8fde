package com.renreria.inkcanvas.control;

/**
 * Hears the inking of an InkPathBuilder: a stroke starting under the pen and ending when it lifts.
 */
public interface InkingListener {

    /**
     * Called when a stroke starts under the pen, before onInkingEnded.
     */
    void onInkingStarted();

    /**
     * Called once the builder's listener has handled the end of the stroke, so a finished stroke is already stored.
     */
    void onInkingEnded();
}
