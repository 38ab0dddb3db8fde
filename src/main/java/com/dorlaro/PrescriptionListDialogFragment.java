/*
 * Shows prescription pages in a full-screen, non-cancelable dialog, one page per ViewPager slide,
 * and reports the chosen pages through OnFragmentInteractionListener. Each slide is a WebView that
 * loads an HTML template. The template comes from Cache or the index.html asset, with placeholders
 * filled from the page's data, the measured container size in dp and the fixed pad size. The pager
 * adapter is created only after the first layout pass with a nonzero container size, because
 * rendering needs that size. In front mode, taps select or unselect up to two pages and the select
 * button returns them. Otherwise a single tap returns that page at once.
 */
package com.dorlaro;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrescriptionListDialogFragment extends DialogFragment {

    /**
     * Bundle key for the page list; the front-mode flag uses the literal key
     * "isFrontPrescriptions", which newInstance and onCreateView must both keep.
     */
    private static final String ARG_PAD_DATA_LIST = "DATALIST";

    private OnFragmentInteractionListener mListener;
    private ImageView imgCross;
    private Button selectButton;
    private TextView txtViewNoOfDoc;
    private ImageView imgLeftArrow;
    private ImageView imgRightArrow;
    private CustomViewPager vpPresList;
    PrescriptionViewPagerAdapter prescriptionPagerAdapter;
    /**
     * These two values go into the template as the %padWidth% and %padHeight% strings, giving
     * 29700 and 21600.
     */
    private int padWidth = 297*100;
    private int padHeight = 216*100;
    /**
     * Pixel size of rlPrescUI, recorded by the global layout listener and divided by display
     * density before it goes into the template.
     */
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout rlMain;
    private List<PadData> padDataList;
    /**
     * Counts the pages switched on by taps in this dialog, so front mode can stop at two.
     */
    private int selectedPresriptionCount;
    private boolean isFrontPrescriptions;
    private RelativeLayout rlPrescUI;
    private Context mContext;

    public PrescriptionListDialogFragment() {
        // Required empty public constructor
    }

    public static PrescriptionListDialogFragment newInstance(List<PadData> data, boolean isFrontPrescriptions) {
        PrescriptionListDialogFragment fragment = new PrescriptionListDialogFragment();
        Bundle args = new Bundle();
        // The cast needs the caller to pass an ArrayList of Parcelable PadData; any other List
        // implementation throws ClassCastException here.
        args.putParcelableArrayList(ARG_PAD_DATA_LIST, (ArrayList<? extends Parcelable>) data);
        args.putBoolean("isFrontPrescriptions", isFrontPrescriptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With setCancelable(false), back presses and outside touches do not close the dialog, so
        // only the cross, the select button or a page tap dismiss it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        setCancelable(false);

    }

    public void setListener(OnFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_prescription_list_dialog, container, false);

        selectButton = view.findViewById(R.id.selectButton);
        vpPresList = view.findViewById(R.id.vpPresList);
        imgLeftArrow = view.findViewById(R.id.imgLeftArrow);
        imgRightArrow = view.findViewById(R.id.imgRightArrow);
        rlMain = view.findViewById(R.id.rlMain);
        rlPrescUI = view.findViewById(R.id.rlPrescUI);

        // This is the list whose PadData selected flags the adapter's taps change and getPadList
        // later reads.
        padDataList = getArguments().getParcelableArrayList(ARG_PAD_DATA_LIST);
        isFrontPrescriptions = getArguments().getBoolean("isFrontPrescriptions");

        imgCross = view.findViewById(R.id.imgCross);
        txtViewNoOfDoc = view.findViewById(R.id.txtViewNoOfDoc);

        // The pager opens on the first page, so the back arrow starts hidden.
        imgLeftArrow.setVisibility(View.INVISIBLE);

        selectButton.setVisibility(isFrontPrescriptions ? View.VISIBLE : View.GONE);

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the cross does nothing; with one, the dialog closes and the
                // listener gets null to mean nothing was chosen.
                if (mListener != null) {
                    dismiss();
                    mListener.onFragmentInteraction(null);
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is gathered before dismiss, while the pager still reports its
                // current item.
                List<PadData> selectedList = getPadList();
                if (mListener != null) {
                    dismiss();
                    mListener.onFragmentInteraction(selectedList);
                }
            }
        });

        imgLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveBackward();
            }
        });

        imgRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveForward();
            }
        });

        // The listener stays registered and runs on every layout pass. The null check makes sure
        // the adapter is built once, on the first pass where the container has nonzero size. Later
        // passes still update screenWidth and screenHeight, which pages created afterwards use.
        rlPrescUI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                screenWidth = rlPrescUI.getWidth();
                screenHeight = rlPrescUI.getHeight();

                if(screenHeight > 0 && screenWidth > 0) {
                    if(prescriptionPagerAdapter == null) {
                        if (padDataList != null) {
                            setNumberOfDoc(1, padDataList.size());
                            prescriptionPagerAdapter = new PrescriptionViewPagerAdapter();
                            vpPresList.setAdapter(prescriptionPagerAdapter);
                        }
                    }
                }
            }
        });

        vpPresList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, position 2 of five pages shows "Documents 3 of 5".
                setNumberOfDoc(position + 1, padDataList.size());

                // The last page is checked first and hides the forward arrow; the first page hides
                // the back arrow; any middle page shows both.
                if (position == padDataList.size() - 1) {
                    imgRightArrow.setVisibility(View.INVISIBLE);
                    imgLeftArrow.setVisibility(View.VISIBLE);
                } else if (position == 0) {
                    imgLeftArrow.setVisibility(View.INVISIBLE);
                    imgRightArrow.setVisibility(View.VISIBLE);
                } else {
                    imgLeftArrow.setVisibility(View.VISIBLE);
                    imgRightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    /**
     * Returns the pages whose selected flag is set, in list order. For example, flags on pages 0
     * and 3 give [p0, p3], and no flags with the pager on page 2 give [p2].
     */
    private List<PadData> getPadList() {
        List<PadData> listPadData = new ArrayList<>();

        for(PadData data : padDataList) {
            if(data.isSelected()) {
                listPadData.add(data);
            }
        }

        // Nothing selected: fall back to the currently shown prescription
        if(listPadData.isEmpty()) {
            // Arrays.asList returns a fixed-size, one-element list.
            listPadData = Arrays.asList(padDataList.get(vpPresList.getCurrentItem()));
        }

        return listPadData;
    }


    private void setNumberOfDoc(int currentItem, int totalItem) {
        txtViewNoOfDoc.setText("Documents " + currentItem + " of " + totalItem);
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * ViewPager clamps the index to the adapter range, so at the first page this stays put.
     */
    private void moveBackward() {
        int currentItem = vpPresList.getCurrentItem();
        vpPresList.setCurrentItem(currentItem - 1);
    }

    private void moveForward() {
        int currentItem = vpPresList.getCurrentItem();
        vpPresList.setCurrentItem(currentItem + 1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for inflation, drawables, assets and density; it is null until the fragment is
        // attached.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared after detach, the close, select and page-tap handlers no
        // longer dismiss or report.
        mListener = null;
    }

    private void renderDataForViewPager(PadData data, WebView webView, ProgressBar progressBar) {

        String encodedString = data.getData();

        String htmlTemplate = getHtmlTemplate();

        // If there is no context, density falls back to 3.0. For example, a container 1080 px wide
        // at density 3.0 gives mWidth 360.0.
        final float density = mContext != null ? mContext.getResources().getDisplayMetrics().density : 3.0f;

        final float mWidth = screenWidth / density;
        final float mHeight = screenHeight / density;

        String fileText = null;
        try {
            // Each placeholder is replaced in turn with a string value; if no template was found,
            // fileText stays null.
            if (htmlTemplate != null) {
                fileText = htmlTemplate.replace("%linedata%", encodedString).replace("%mWidth%", String.valueOf(mWidth)).replace("%mHeight%", String.valueOf(mHeight)).replace("%padWidth%", String.valueOf(padWidth)).replace("%padHeight%", String.valueOf(padHeight));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new PrescriptionWebViewClient(progressBar));
        // The filled template is loaded from memory with no base URL.
        webView.loadDataWithBaseURL(null, fileText, "text/html", "utf-8", null);
    }

    /**
     * Reads Cache first and opens the index.html asset only when Cache returns null, then stores
     * the text back so later pages skip the asset read. With no context and an empty cache it
     * returns null; if an exception occurs, it returns whatever html held at that point.
     */
    private String getHtmlTemplate() {

        String html = "";
        InputStream is = null;

        try {

            html = Cache.getInstance().getIndexFileData();

            if (mContext != null && html == null) {
                is = mContext.getAssets().open("index.html");

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String fileText = new String(buffer);
                html = fileText;

                Cache.getInstance().setIndexFileData(fileText);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return html;
    }

    private class PrescriptionViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private ViewGroup viewGroup;

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            int size = 0;

            if(padDataList != null) {
                size = padDataList.size();
            }
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each slide's root view is also its key object, so the check is identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            PadData data = padDataList.get(position);
            // This needs mContext, which is set in onAttach.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.prescription_raw_item, container, false);



            View view = itemView.findViewById(R.id.view);
            view.setOnClickListener(this);
            // The background comes from the stored selected flag, so a page the pager destroys and
            // re-creates keeps its highlight.
            view.setBackground(mContext.getDrawable(data.isSelected() ? R.drawable.selected_prescription : android.R.color.transparent));

            WebView webView = itemView.findViewById(R.id.mWebView);
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar);

            renderDataForViewPager(data, webView, progressBar);

            // The position tag lets onClick find which PadData was tapped.
            view.setTag(Integer.valueOf(position));

            container.addView(itemView);
            viewGroup = container;

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onClick(View v) {

            // Four cases. In front mode, an unselected page is selected while fewer than two are
            // chosen, and a selected page is unselected. Outside front mode, the tapped page is
            // returned at once. Otherwise, in front mode with two pages already chosen and an
            // unselected page tapped, a toast is shown instead.
            int position = (Integer) v.getTag();

            if(isFrontPrescriptions && !padDataList.get(position).isSelected() &&
                    selectedPresriptionCount < 2) {
                padDataList.get(position).setSelected(true);
                // Context.getDrawable(int) exists from API 21, so only the highlight is guarded;
                // the flag and the counter change on every API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.setBackground(mContext.getDrawable(R.drawable.selected_prescription));
                }
                selectedPresriptionCount++;
            }
            else if(isFrontPrescriptions && padDataList.get(position).isSelected()) {
                padDataList.get(position).setSelected(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.setBackground(mContext.getDrawable(android.R.color.transparent));
                }
                selectedPresriptionCount--;
            }
            else if(!isFrontPrescriptions){
                if (mListener != null) {
                    dismiss();
                    mListener.onFragmentInteraction(Arrays.asList(padDataList.get(position)));
                }
            }
            else {
                Toast.makeText(mContext, "Only two prescription selection allow in front prescription.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives null when the cross closes the dialog, otherwise one or more chosen pages.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(List<PadData> selectedData);
    }

    /**
     * Shows the slide's progress bar from construction until onPageFinished. Both
     * shouldOverrideUrlLoading overloads return true, so the WebView does not load links on its
     * own.
     */
    private class PrescriptionWebViewClient extends WebViewClient {

        private ProgressBar progressBar;

        public PrescriptionWebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.onPageFinished(view, url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Any resource error closes the hosting activity, not just this dialog, while attached.
            Toast.makeText(mContext, "" + error.getDescription(), Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog has started, so the full-screen size is
            // applied here rather than in onCreate.
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
    }
}
