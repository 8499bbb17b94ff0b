/*
 * Shows an image loaded from a URL in a dialog three quarters of the screen wide. The URL and the
 * image fetcher are set by newInstance, and the fetcher loads the image into the dialog's
 * ImageView. Tapping the image or outside it closes the dialog.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cr.didi.didi.R;
import cr.didi.didi.cache.ImageFetcher;

/**
 * DialogFragment which shows an image in its full size
 *
 */
public class ImageDialogFragment extends RetainedDialogFragment {

    private String mUrl;
    /**
     * Dereferenced in onCreateDialog, so the dialog must be created through newInstance with a
     * non-null fetcher.
     */
    private ImageFetcher mImageFetcher;

    public ImageDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static ImageDialogFragment newInstance(String url, ImageFetcher imageFetcher) {
        ImageDialogFragment f = new ImageDialogFragment();
        f.mUrl = url;
        f.mImageFetcher = imageFetcher;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_image, null);
        dialog.getWindow().setContentView(view);
        // The dialog's width is three quarters of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Subtracting a truncated quarter rounds the width up. For example, 1080 px gives 1080 -
        // 270 = 810, and 1081 px gives 1081 - 270 = 811.
        int width = metrics.widthPixels - metrics.widthPixels / 4;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightAnimation;

        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
        imageViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        // Called after the view is in place, so the fetcher writes into the ImageView that this
        // dialog shows.
        mImageFetcher.loadImageAsync(mUrl, imageViewImage);

        return dialog;
    }

}
