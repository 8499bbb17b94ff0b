/*
 * Edits five on/off content filters stored in preferences and turns them into a query parameter.
 * On creation the dialog copies the saved flags into fields, and each row tap toggles one copy and
 * redraws the check marks. Only the Filter button writes the copies back, notifies the host
 * activity and closes the dialog, so closing it any other way discards the edits. buildQueryFilter
 * reads the same keys and defaults directly from preferences, so the two must stay in step.
 */
package cr.didi.didi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment which allows a user to customize the filters
 * for the places list, map & search.
 *
 */
public class FilterDialogFragment extends DialogFragment implements View.OnClickListener {

    private View mRootView;
    /**
     * Working copies of the saved flags. They are loaded in onCreateDialog and persisted only by
     * saveFilterToPreferences.
     */
    private boolean mFilterEnterprises;
    private boolean mFilterEvents;
    private boolean mFilterFavorites;
    private boolean mFilterProductsAndServices;
    private boolean mFilterPromotions;
    private OnChangeListener mListener;

    public FilterDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(R.layout.dialog_filter, null);
        dialog.getWindow().setContentView(mRootView);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.TopRightAnimation;

        // The favorites row is hidden when the login_cookie preference reads as empty; its click
        // listener is still attached below, but a hidden row cannot be tapped.
        if (Prefs.getString(getActivity(), "login_cookie", "").isEmpty()) {
            mRootView.findViewById(R.id.layoutFavorites).setVisibility(View.GONE);
        }

        mRootView.findViewById(R.id.layoutFavorites).setOnClickListener(this);
        mRootView.findViewById(R.id.layoutEnterprises).setOnClickListener(this);
        mRootView.findViewById(R.id.layoutProductsAndServices).setOnClickListener(this);
        mRootView.findViewById(R.id.layoutPromotions).setOnClickListener(this);
        mRootView.findViewById(R.id.layoutEvents).setOnClickListener(this);
        mRootView.findViewById(R.id.buttonFilter).setOnClickListener(this);

        // These keys and defaults must match the ones in buildQueryFilter and
        // saveFilterToPreferences, or the dialog would show a state the query does not use.
        mFilterEnterprises = Prefs.getBoolean(getActivity(), "filter_enterprises", true);
        mFilterEvents = Prefs.getBoolean(getActivity(), "filter_events", true);
        mFilterFavorites = Prefs.getBoolean(getActivity(), "filter_favorites", false);
        mFilterProductsAndServices = Prefs.getBoolean(getActivity(),
                "filter_products_services", true);
        mFilterPromotions = Prefs.getBoolean(getActivity(), "filter_promotions", true);

        /*
         * Draws the background drawable into a bitmap of the measured size of the content
         * and uses it as the window background.
         */
        Drawable background = getResources().getDrawable(R.drawable.background);
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap backgroundBitmap = Bitmap.createBitmap(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        background.draw(canvas);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));

        // Runs only after the flags above are loaded, so the check marks reflect the saved state.
        loadCheckUI();

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnChangeListener; the Filter button calls it without a
        // null check.
        mListener = (OnChangeListener) activity;
    }

    /**
     * Builds the filters query parameter from the saved filter preferences.
     * @param context Context used to read the preferences.
     * @param placeId Optional place id to include, may be null.
     * @return The filters query parameter, or an empty string if no filter applies.
     */
    public static String buildQueryFilter(Context context, String placeId) {
        // Builds one entry per active filter and joins them with commas inside braces. For
        // example, with placeId "42", favorites off and the other four on, the result is
        // &filters={'place_id':42,'place':True,'event':True,'product_service':True,'promotion':True}.
        List<String> filter = new ArrayList<String>();
        if (placeId != null) {
            // The id is inserted as given, with no quotes added.
            filter.add("'place_id':" + placeId);
        }
        if (Prefs.getBoolean(context, "filter_enterprises", true)) {
            filter.add("'place':True");
        }
        if (Prefs.getBoolean(context, "filter_events", true)) {
            filter.add("'event':True");
        }
        if (Prefs.getBoolean(context, "filter_favorites", false)) {
            filter.add("'favorite':True");
        }
        if (Prefs.getBoolean(context, "filter_products_services", true)) {
            filter.add("'product_service':True");
        }
        if (Prefs.getBoolean(context, "filter_promotions", true)) {
            filter.add("'promotion':True");
        }

        // Only possible when placeId is null and all five flags are off; then no filters parameter
        // is added at all.
        if (filter.size() == 0) {
            return "";
        }

        // The first entry has no leading comma, and each later entry is prefixed with one.
        String filterValue = "&filters={" + filter.get(0);
        for (int i = 1; i < filter.size(); i++) {
            filterValue += "," + filter.get(i);
        }
        filterValue += "}";
        return filterValue;
    }

    @Override
    public void onClick(View view) {
        // Each row tap records an analytics event and flips one working flag. Tapping the same row
        // twice restores its original value.
        switch (view.getId()) {
            case R.id.layoutEnterprises:
                Countly.sharedInstance().recordEvent("CheckboxPlaces", 1);
                mFilterEnterprises = !mFilterEnterprises;
                break;
            case R.id.layoutEvents:
                Countly.sharedInstance().recordEvent("CheckboxEventos", 1);
                mFilterEvents = !mFilterEvents;
                break;
            case R.id.layoutFavorites:
                Countly.sharedInstance().recordEvent("CheckboxFavs", 1);
                mFilterFavorites = !mFilterFavorites;
                break;
            case R.id.layoutProductsAndServices:
                Countly.sharedInstance().recordEvent("CheckboxProductService", 1);
                mFilterProductsAndServices = !mFilterProductsAndServices;
                break;
            case R.id.layoutPromotions:
                Countly.sharedInstance().recordEvent("CheckboxPromotions", 1);
                mFilterPromotions = !mFilterPromotions;
                break;
            case R.id.buttonFilter:
                Countly.sharedInstance().recordEvent("CheckboxFiltrar", 1);
                // Saves before notifying, so a listener that reloads data through buildQueryFilter
                // sees the new values.
                saveFilterToPreferences();
                mListener.onFilterChanged();
                getDialog().cancel();
                // Returns early and skips loadCheckUI because the dialog is closing.
                return;
            default:
                // A click from any other view changes nothing, so the redraw is skipped.
                return;
        }
        loadCheckUI();
    }

    private void saveFilterToPreferences() {
        Prefs.setBoolean(getActivity(), "filter_enterprises", mFilterEnterprises);
        Prefs.setBoolean(getActivity(), "filter_events", mFilterEvents);
        Prefs.setBoolean(getActivity(), "filter_favorites", mFilterFavorites);
        Prefs.setBoolean(getActivity(), "filter_products_services", mFilterProductsAndServices);
        Prefs.setBoolean(getActivity(), "filter_promotions", mFilterPromotions);
    }

    /**
     * Shows the check icon for each enabled flag and clears the image for each disabled one. It is
     * rerun after every toggle, because the ImageViews do not track the fields themselves.
     */
    private void loadCheckUI() {
        if (mFilterFavorites) {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckFavorites)).setImageResource(R.drawable.ic_check);
        } else {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckFavorites)).setImageDrawable(null);
        }
        if (mFilterEnterprises) {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckEnterprises)).setImageResource(R.drawable.ic_check);
        } else {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckEnterprises)).setImageDrawable(null);
        }
        if (mFilterProductsAndServices) {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckProductsAndServices)).setImageResource(R.drawable.ic_check);
        } else {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckProductsAndServices)).setImageDrawable(null);
        }
        if (mFilterPromotions) {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckPromotions)).setImageResource(R.drawable.ic_check);
        } else {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckPromotions)).setImageDrawable(null);
        }
        if (mFilterEvents) {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckEvents)).setImageResource(R.drawable.ic_check);
        } else {
            ((ImageView) mRootView.findViewById(R.id.imageViewCheckEvents)).setImageDrawable(null);
        }
    }

    public interface OnChangeListener {
        void onFilterChanged();
    }
}
