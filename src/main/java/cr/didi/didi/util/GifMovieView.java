package cr.didi.didi.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF from a raw resource with android.graphics.Movie, looping.
 */
public class GifMovieView extends View {

    private Movie mMovie;
    private long mMovieStart;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMovieResource(int rawResId) {
        // Movie does not draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mMovie = Movie.decodeStream(getResources().openRawResource(rawResId));
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
        mMovie.draw(canvas, 0, 0);
        if (duration > 0) {
            invalidate();
        }
    }
}
