/*
 * Inflates one instruction_page view for each of four pager positions. Each page takes its text
 * from R.array.instruction_pages at its position. Only the first and last pages keep a button, and
 * a click reports the page and its action to the listener.
 */
package com.dorlaro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The four pages of the pad set-up: 0 switch the pad on and scan, 1 hold the pad's button, 2 tap
 * it to confirm, 3 connected. The scan button of page 0 and the continue button of page 3 go to
 * the listener.
 */
public class InstructionPageAdapter extends PagerAdapter {

    private final Context context;
    private final OnCustomItemClicListener listener;

    public InstructionPageAdapter(Context context, OnCustomItemClicListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Position indexes R.array.instruction_pages directly, so that array needs at least four
        // entries.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.instruction_page, container, false);
        ((TextView) page.findViewById(R.id.txtInstruction))
                .setText(context.getResources().getStringArray(R.array.instruction_pages)[position]);
        Button button = page.findViewById(R.id.btnInstruction);
        // The middle pages hide the button as GONE, so it takes no space.
        if (position == 0 || position == 3) {
            button.setText(position == 0 ? R.string.scan : R.string.continue_label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is derived from the page: 0 gives Constant.SCANNING and 3 gives
                    // Constant.CONNECT_DEVICE.
                    listener.onItemClickListener(position, position == 0 ? Constant.SCANNING : Constant.CONNECT_DEVICE);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
        // The page view itself is the key object, so isViewFromObject compares identity and
        // destroyItem removes that same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
