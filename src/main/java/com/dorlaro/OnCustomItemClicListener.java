package com.dorlaro;

/**
 * Hears a button on a page of the instruction pager: SCANPOSITION 0 asks for a scan, 1 to go on
 * with the connected pad.
 */
public interface OnCustomItemClicListener {
    void onItemClickListener(int position, int SCANPOSITION);
}
