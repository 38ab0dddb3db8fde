package com.dorlaro;

/**
 * Hears a button on a page of the instruction pager: action Constant.SCANNING asks for a scan,
 * Constant.CONNECT_DEVICE to go on with the connected pad.
 */
public interface OnCustomItemClicListener {
    /**
     * position is the pager page, 0 or 3.
     */
    void onItemClickListener(int position, int action);
}
