/*
 * Shows feed cards of type place, promotion or other in an endless list, fetching pages with
 * LoadFeedData, which reports back through onFeedDataLoaded. The caller starts with loadData; it
 * adds the token and page size to the url and runs the task, and the callback appends the entries,
 * stores the next token and clears the loading flag. When the footer position is drawn, getView
 * requests the next page if no load is running and a token exists. Vote and favorite taps need a
 * non-empty login cookie: they send the request in the background, change the Feed's counts
 * locally at once and redraw. Without a cookie they show an error and open the drawer.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cr.didi.didi.DiDiApplication;
import cr.didi.didi.MainActivity;
import cr.didi.didi.PlaceDetailsActivity;
import cr.didi.didi.R;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.model.Feed;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;
import cr.didi.didi.web.DownVotePlace;
import cr.didi.didi.web.FavoritePlace;
import cr.didi.didi.web.LoadFeedData;
import cr.didi.didi.web.UpVotePlace;

import java.util.ArrayList;

public class FeedAdapter extends EndlessAdapter<Feed> implements LoadFeedData.FeedDataListener {

    /**
     * The page request in flight or last run; kept so loadData can cancel a running one before
     * starting another.
     */
    private LoadFeedData mLoadFeedData;

    /**
     * Page size for later pages; the first page after construction or after a clean reload uses
     * mMaxResultFirstTime instead.
     */
    private int mMaxResult;
    private int mMaxResultFirstTime;
    /**
     * True until a page arrives; a clean reload in loadData sets it again.
     */
    private boolean mFirstTime;

    public FeedAdapter(Activity context, ArrayList<Feed> entries, int firstTimeMaxResult, int maxResults) {
        // Asks for main images only and one column; loadUI depends on mFetcher being non-null.
        super(context, entries, true, false, 1);

        mMaxResultFirstTime = firstTimeMaxResult;
        mMaxResult = maxResults;
        mFirstTime = true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int entriesNumber = mEntries.size();

        // Positions past the entries are the footer that getCount adds.
        if (position >= entriesNumber) {
            View view;

            // With no entries and no load running, the footer is the empty-list view; otherwise it
            // is the loading view.
            if (entriesNumber == 0 && !mLoading) {
                view = mLayoutInflater.inflate(R.layout.fragment_list_empty, null);
            } else {
                view = mLayoutInflater.inflate(R.layout.fragment_list_loading, null);

                // Drawing the loading footer pulls the next page. Because loadData sets mLoading
                // at once, later redraws of the same footer do not start duplicate requests.
                if (!mLoading && mNextToken != null)
                    loadData(mUrl, mNextToken, false);
            }

            return view;
        }

        ViewHolder viewHolder;

        // A recycled view is reused as a card only when it carries a ViewHolder tag. Footer views
        // are inflated without a tag, so they are never reused as cards.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = mLayoutInflater.inflate(R.layout.fragment_list_card, null);

            viewHolder = new ViewHolder();
            viewHolder.layoutNormalHeader = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutCardHeader);
            viewHolder.linearLayoutDescription = (LinearLayout) convertView.findViewById(R.id.linearLayoutDescription);
            // The header's child views are found inside layoutNormalHeader, and each vote view
            // inside its own container.
            viewHolder.imageViewNormalHeader = (ImageView) viewHolder.layoutNormalHeader.findViewById(R.id.imageViewCardHeader);
            viewHolder.imageViewType = (ImageView) viewHolder.layoutNormalHeader.findViewById(R.id.imageViewType);
            viewHolder.textViewTitle = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewCardTitle);
            viewHolder.textViewPlaceName = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewPlaceName);
            viewHolder.textViewDescription = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewDescription);
            viewHolder.textViewCardDirections = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewCardDirections);
            viewHolder.textViewCardDistance = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewCardDistance);
            viewHolder.textViewType = (TextView) viewHolder.layoutNormalHeader.findViewById(R.id.textViewType);

            viewHolder.relativeLayoutUpVotes = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutUpVotes);
            viewHolder.relativeLayoutDownVotes = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutDownVotes);
            viewHolder.relativeLayoutFavorites = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutFavorites);
            viewHolder.textViewUpVotes = (TextView) viewHolder.relativeLayoutUpVotes.findViewById(R.id.textViewUpVotes);
            viewHolder.textViewDownVotes = (TextView) viewHolder.relativeLayoutDownVotes.findViewById(R.id.textViewDownVotes);
            viewHolder.textViewFavorites = (TextView) viewHolder.relativeLayoutFavorites.findViewById(R.id.textViewFavorites);
            viewHolder.imageViewUpVotes = (ImageView) viewHolder.relativeLayoutUpVotes.findViewById(R.id.imageViewUpVotes);
            viewHolder.imageViewDownVotes = (ImageView) viewHolder.relativeLayoutDownVotes.findViewById(R.id.imageViewDownVotes);
            viewHolder.imageViewFavorites = (ImageView) viewHolder.relativeLayoutFavorites.findViewById(R.id.imageViewFavorites);

            viewHolder.imageViewPoweredBy = (ImageView) convertView.findViewById(R.id.imageViewPoweredBy);

            viewHolder.relativeLayoutPromotionHeader = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutPromotionHeader);
            viewHolder.imageViewPromotionHeader = (ImageView) viewHolder.relativeLayoutPromotionHeader.findViewById(R.id.imageViewPromotionHeader);
            viewHolder.textViewPromotionType = (TextView) viewHolder.relativeLayoutPromotionHeader.findViewById(R.id.textViewPromotionType);
            viewHolder.textViewPromotionTitle = (TextView) viewHolder.relativeLayoutPromotionHeader.findViewById(R.id.textViewPromotionTitle);
            viewHolder.textViewPromotionPlaceName = (TextView) viewHolder.relativeLayoutPromotionHeader.findViewById(R.id.textViewPromotionPlaceName);
            viewHolder.textViewPromotionProductName = (TextView) viewHolder.relativeLayoutPromotionHeader.findViewById(R.id.textViewPromotionProductName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Feed feed = mEntries.get(position);

        // Both run on every bind because views are recycled. Each bind replaces the listeners with
        // ones that capture the current feed and holder.
        loadUI(feed, viewHolder);
        loadEvents(feed, viewHolder);

        return convertView;
    }

    private void loadEvents(final Feed feed, final ViewHolder holder) {
        // Every branch opens PlaceDetailsActivity with the feed's place id. Promotions attach the
        // listener to the promotion header, which loadUI makes the visible one for that type; all
        // other types use the normal header.
        if (feed.getType().equals("place")) {
            holder.layoutNormalHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PlaceDetailsActivity.class);
                    intent.putExtra("extra_place_id", feed.getPlaceId());
                    mContext.startActivity(intent);
                }
            });
        } else if (feed.getType().equals("promotion")) {
            holder.relativeLayoutPromotionHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PlaceDetailsActivity.class);
                    intent.putExtra("extra_place_id", feed.getPlaceId());
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.layoutNormalHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PlaceDetailsActivity.class);
                    intent.putExtra("extra_place_id", feed.getPlaceId());
                    mContext.startActivity(intent);
                }
            });
        }

        // The location is read once at bind time and captured by all three listeners, so a later
        // tap sends the location from when the card was bound.
        final Location location = DiDiApplication.getLocation(mContext);

        holder.relativeLayoutUpVotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty login cookie counts as not logged in.
                String cookie = Prefs.getString(mContext, "login_cookie", "");

                if (cookie.equals("")) {
                    showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title, true);

                    return;
                }

                // The icon keeps spinning until the request's callback clears the animation.
                Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_repeat);
                rotateAnimation.reset();
                holder.imageViewUpVotes.startAnimation(rotateAnimation);

                UpVotePlace upVotePlace = new UpVotePlace(feed.getPlaceId(), cookie, location, new UpVotePlace.UpVotePlaceListener() {
                    @Override
                    public void onUpVote(int status) {
                        holder.imageViewUpVotes.clearAnimation();
                    }
                });
                upVotePlace.execute();

                Countly.sharedInstance().recordEvent("TapFeedMenuIntUpvote", 1);

                // The local state flips right away whatever the request returns; the callback only
                // stops the spin. Example: 5 upvotes, 2 downvotes and currently downvoted; a tap
                // sets upvoted, clears downvoted, and gives 1 downvote and 6 upvotes. A second tap
                // drops upvotes back to 5.
                feed.setUpVoted(!feed.isUpVoted());

                if (feed.isUpVoted()) {
                    if (feed.isDownVoted()) {
                        feed.setDownVoted(false);
                        feed.setDownVotes(feed.getDownVotes() - 1);
                    }
                    feed.setUpVotes(feed.getUpVotes() + 1);
                } else {
                    feed.setUpVotes(feed.getUpVotes() - 1);
                }

                // Redraws so loadUI shows the new counts and icons.
                notifyDataSetChanged();
            }
        });

        holder.relativeLayoutDownVotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cookie = Prefs.getString(mContext, "login_cookie", "");

                if (cookie.equals("")) {
                    showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title, true);

                    return;
                }

                Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_repeat);
                rotateAnimation.reset();
                holder.imageViewDownVotes.startAnimation(rotateAnimation);

                DownVotePlace downVotePlace = new DownVotePlace(feed.getPlaceId(), cookie, location, new DownVotePlace.DownVotePlaceListener() {
                    @Override
                    public void onDownVote(int status) {
                        holder.imageViewDownVotes.clearAnimation();
                    }
                });
                downVotePlace.execute();

                Countly.sharedInstance().recordEvent("TapFeedMenuIntDownvote", 1);

                // Mirrors the upvote toggle: turning a downvote on removes an existing upvote and
                // its count.
                feed.setDownVoted(!feed.isDownVoted());

                if (feed.isDownVoted()) {
                    if (feed.isUpVoted()) {
                        feed.setUpVoted(false);
                        feed.setUpVotes(feed.getUpVotes() - 1);
                    }
                    feed.setDownVotes(feed.getDownVotes() + 1);
                } else {
                    feed.setDownVotes(feed.getDownVotes() - 1);
                }

                notifyDataSetChanged();
            }
        });

        holder.relativeLayoutFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cookie = Prefs.getString(mContext, "login_cookie", "");

                if (cookie.equals("")) {
                    showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title, true);

                    return;
                }

                Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_repeat);
                rotateAnimation.reset();
                holder.imageViewFavorites.startAnimation(rotateAnimation);

                FavoritePlace favoritePlace = new FavoritePlace(feed.getPlaceId(), cookie, location, new FavoritePlace.FavoritePlaceListener() {
                    @Override
                    public void onFavorite(int status) {
                        holder.imageViewFavorites.clearAnimation();
                    }
                });
                favoritePlace.execute();

                Countly.sharedInstance().recordEvent("TapFeedMenuIntEpicvote", 1);

                // Favorites do not interact with votes; each tap moves the count up or down by
                // one.
                feed.setFavorited(!feed.isFavorited());

                if (feed.isFavorited()) {
                    feed.setFavorites(feed.getFavorites() + 1);
                } else {
                    feed.setFavorites(feed.getFavorites() - 1);
                }

                notifyDataSetChanged();
            }
        });
    }

    private void loadUI(Feed feed, ViewHolder viewHolder) {
        if (feed.getType().equals("promotion")) {
            viewHolder.relativeLayoutPromotionHeader.setVisibility(View.VISIBLE);
            viewHolder.layoutNormalHeader.setVisibility(View.GONE);

            // The placeholder is set first so a recycled view does not show the previous card's
            // image while the async load runs.
            viewHolder.imageViewPromotionHeader.setImageResource(feed.getPreviousImageId());
            mFetcher.loadImageAsync(feed.getImage(), viewHolder.imageViewPromotionHeader);

            viewHolder.textViewPromotionTitle.setText(feed.getName());
            viewHolder.textViewPromotionType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            viewHolder.textViewPromotionType.setText(feed.getPromoType());
            viewHolder.textViewPromotionPlaceName.setText(feed.getPlaceName());
            viewHolder.textViewPromotionProductName.setText(feed.getProductName());

            viewHolder.imageViewPoweredBy.setImageDrawable(null);
        } else {
            viewHolder.relativeLayoutPromotionHeader.setVisibility(View.GONE);
            viewHolder.layoutNormalHeader.setVisibility(View.VISIBLE);

            viewHolder.imageViewNormalHeader.setImageResource(feed.getPreviousImageId());
            mFetcher.loadImageAsync(feed.getImage(), viewHolder.imageViewNormalHeader);
            viewHolder.textViewTitle.setText(feed.getName());

            // With no place name the description block is hidden. The texts are also cleared so a
            // recycled view keeps nothing from an earlier card.
            if (feed.getPlaceName() == null || feed.getPlaceName().isEmpty()) {
                viewHolder.linearLayoutDescription.setVisibility(View.GONE);
                viewHolder.textViewPlaceName.setText("");
                viewHolder.textViewDescription.setText("");
            } else {
                viewHolder.linearLayoutDescription.setVisibility(View.VISIBLE);
                viewHolder.textViewPlaceName.setText(feed.getPlaceName());
                viewHolder.textViewDescription.setText(feed.getDescription());
            }

            viewHolder.imageViewType.setImageResource(feed.getTypeImageId());
            viewHolder.textViewType.setText(feed.getTypeStringId());
            viewHolder.textViewCardDirections.setText(feed.getDirections());
            // The distance is formatted with the distance_format string resource.
            viewHolder.textViewCardDistance.setText(String.format(mContext.getString(R.string.distance_format), feed.getDistance()));
            viewHolder.imageViewPoweredBy.setImageDrawable(null);
        }

        viewHolder.textViewUpVotes.setText(feed.getUpVotes().toString());
        viewHolder.textViewDownVotes.setText(feed.getDownVotes().toString());
        viewHolder.textViewFavorites.setText(feed.getFavorites().toString());

        // Both branches set an icon, so a recycled view always shows the state of the current
        // feed.
        if (feed.isDownVoted()) {
            viewHolder.imageViewDownVotes.setImageResource(R.drawable.ic_dislike);
        } else {
            viewHolder.imageViewDownVotes.setImageResource(R.drawable.ic_dislike_inactive);
        }

        if (feed.isUpVoted()) {
            viewHolder.imageViewUpVotes.setImageResource(R.drawable.ic_like);
        } else {
            viewHolder.imageViewUpVotes.setImageResource(R.drawable.ic_like_inactive);
        }

        if (feed.isFavorited()) {
            viewHolder.imageViewFavorites.setImageResource(R.drawable.ic_favorite);
        } else {
            viewHolder.imageViewFavorites.setImageResource(R.drawable.ic_favorite_inactive);
        }
    }

    /**
     * Does nothing without a context. The cast to Activity holds because the constructor only
     * accepts an Activity.
     */
    private void showErrorDialog(int messageId, int titleId, boolean openDrawer) {
        if (mContext == null)
            return;

        InfoDialogFragment.newInstance(messageId, -1, titleId, 4000).show(((Activity) mContext).getFragmentManager(), "error");

        // The drawer opens 500 ms after the dialog, and only when the host is MainActivity.
        if (openDrawer && mContext instanceof MainActivity) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).openDrawer();
                }
            }, 500);
        }
    }

    @Override
    public void onFeedDataLoaded(ArrayList<Feed> entries, String nextToken) {
        mLoading = false;
        mFirstTime = false;
        mNextToken = nextToken;
        mEntries.addAll(entries);
        notifyDataSetChanged();
    }

    /**
     * token is null for the first page. mUrl keeps the url without token or page size so the
     * footer can reuse it for later pages.
     */
    public void loadData(String url, String token, boolean cleanCachedData) {
        mLoading = true;
        mUrl = url;

        // The token is joined with "&", so the url passed in must already contain a query string.
        if (token != null)
            url += "&token=" + token;

        // A clean reload swaps in a new empty list and redraws at once, and marks the next page as
        // the first so it uses the first-time size.
        if (cleanCachedData) {
            mFirstTime = true;
            mEntries = new ArrayList<>();
            notifyDataSetChanged();
        }

        // With firstTimeMaxResult 20 and maxResults 10, the first page appends "&max_results=20"
        // and each later page appends "&max_results=10".
        if (mFirstTime)
            url += "&max_results=" + mMaxResultFirstTime;
        else
            url += "&max_results=" + mMaxResult;

        // An earlier request that is still running is cancelled before the new one starts.
        if (mLoadFeedData != null && mLoadFeedData.getStatus() == AsyncTask.Status.RUNNING)
            mLoadFeedData.cancel(true);

        // The task gets the screen width and the current login cookie along with the built url.
        mLoadFeedData = new LoadFeedData(mContext, url, Prefs.getString(mContext, "login_cookie", ""), mScreenWidth, this);
        mLoadFeedData.execute();
    }

    /**
     * Caches every subview of a card so rebinding a recycled view skips findViewById.
     */
    private class ViewHolder {
        public RelativeLayout layoutNormalHeader;
        public ImageView imageViewNormalHeader;
        public ImageView imageViewType;
        public TextView textViewTitle;
        public TextView textViewPlaceName;
        public TextView textViewCardDirections;
        public TextView textViewCardDistance;
        public TextView textViewType;
        public TextView textViewDescription;
        public LinearLayout linearLayoutDescription;

        public RelativeLayout relativeLayoutPromotionHeader;
        public ImageView imageViewPromotionHeader;
        public TextView textViewPromotionType;
        public TextView textViewPromotionTitle;
        public TextView textViewPromotionPlaceName;
        public TextView textViewPromotionProductName;

        public RelativeLayout relativeLayoutUpVotes;
        public RelativeLayout relativeLayoutDownVotes;
        public RelativeLayout relativeLayoutFavorites;
        public TextView textViewUpVotes;
        public TextView textViewDownVotes;
        public TextView textViewFavorites;
        public ImageView imageViewUpVotes;
        public ImageView imageViewDownVotes;
        public ImageView imageViewFavorites;

        public ImageView imageViewPoweredBy;
    }

}
