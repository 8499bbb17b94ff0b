/*
 * Lists the user's notification settings as switches in a paged list that loads more as the user
 * scrolls. Paging runs through loadData, onNotificationLoaded and a trailing loading row in
 * getCount and getView. Each request asks for the entries after those already held, and binding
 * the loading row requests the next page. Flipping a switch updates the model item and sends the
 * new state to the server with a location from DiDiApplication, showing an error dialog when the
 * server returns a status other than -1.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import cr.didi.didi.DiDiApplication;
import cr.didi.didi.R;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.model.Notification;
import cr.didi.didi.model.NotificationResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.ChangeNotification;
import cr.didi.didi.web.GetNotification;

import java.util.ArrayList;

public class NotificationAdapter extends EndlessAdapter<Notification> implements GetNotification.GetNotificationListener {
    /**
     * Latest response; its total decides whether a loading row follows the entries, and it is null
     * before the first response.
     */
    private NotificationResult mLastResult;
    private GetNotification mGetNotification;

    public NotificationAdapter(Activity context, ArrayList<Notification> entries) {
        super(context, entries);
    }

    @Override
    public int getCount() {
        if (mLastResult == null || mEntries.size() >= mLastResult.getTotal()) {
            return super.getCount();
        }

        // One extra row for the loading indicator while more pages remain
        return mEntries.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int count = mEntries.size();

        // The trailing row uses the notification-specific empty layout only when no entries are
        // held and no load runs, and the loading layout otherwise.
        if (position >= count) {
            final View v;
            if (count == 0 && !mLoading) {
                v = mLayoutInflater.inflate(R.layout.fragment_list_notification_empty, null);
            }
            else {
                v = mLayoutInflater.inflate(R.layout.fragment_list_loading, null);

                // The next page is requested only when idle and short of the total, so repeated
                // binds of this row start at most one request.
                if (!mLoading) {
                    if (mLastResult != null && mEntries.size() < mLastResult.getTotal()) {
                        loadData(mUrl, false);
                    }
                }
            }

            return v;
        }

        ViewHolder viewHolder;

        // Untagged empty and loading rows are not reused as cards; a fresh card is inflated
        // instead.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.fragment_notification_card, null);
            viewHolder = new ViewHolder();
            viewHolder.switchNotification = (Switch) convertView.findViewById(R.id.switchNotification);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Notification item = mEntries.get(position);
        loadUI(item, viewHolder);
        loadEvents(item, viewHolder);

        return convertView;
    }

    private void loadUI(Notification item, ViewHolder viewHolder) {
        viewHolder.switchNotification.setText(item.getName());
        // Detach the recycled row's listener so setting the state does not toggle the previous item
        viewHolder.switchNotification.setOnCheckedChangeListener(null);
        viewHolder.switchNotification.setChecked(item.getEnabled());
    }

    private void loadEvents(final Notification item, ViewHolder viewHolder) {
        // The location is read once when the row is bound and reused by every toggle until the row
        // is bound again.
        final Location location = DiDiApplication.getLocation(mContext);

        viewHolder.switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The model is updated before the request so that rebinding the row after
                // scrolling shows the new state.
                item.setEnabled(isChecked);
                String cookie = Prefs.getString(mContext, "login_cookie", "");
                ChangeNotification changeNotification = new ChangeNotification(item.getId(), cookie, location, new ChangeNotification.ChangeNotificationListener() {
                    @Override
                    public void onNotificationChanged(int statusId) {
                        // -1 means no error. Any other status is passed on as the dialog's message
                        // id.
                        if (statusId != -1) {
                            showErrorDialog(statusId, R.string.error);
                        }
                    }
                });

                changeNotification.execute();
            }
        });
    }

    private void showErrorDialog(int messageId, int titleId) {
        if (mContext == null) {
            return;
        }

        // The context is cast to Activity to reach its fragment manager for showing the dialog.
        InfoDialogFragment.newInstance(messageId, -1, titleId, 4000).show(((Activity) mContext).getFragmentManager(), "error");
    }

    @Override
    public void onNotificationLoaded(NotificationResult result) {
        // Clearing the flag before notifying lets the loading row trigger the next page. A null
        // result leaves mLastResult null, so no more pages are requested automatically.
        mLoading = false;
        mLastResult = result;

        if (result != null) {
            mEntries.addAll(result.getNotifications());
        }

        notifyDataSetChanged();
    }

    public void loadData(String url, boolean clean) {
        mLoading = true;
        mUrl = url;

        if (clean) {
            mEntries = new ArrayList<>();
            notifyDataSetChanged();
        }

        // The offset is the number of entries held; for example, start=20 once 20 entries are in
        // the list.
        url = url + "&start=" + mEntries.size();

        // Cancels a still-running earlier request so only the newest one is left running.
        if (mGetNotification != null && mGetNotification.getStatus() == AsyncTask.Status.RUNNING) {
            mGetNotification.cancel(true);
        }

        mGetNotification = new GetNotification(url, Prefs.getString(mContext, "login_cookie", ""), this);
        mGetNotification.execute();
    }

    /**
     * Holds the card's switch, stored as the view's tag for reuse.
     */
    @SuppressWarnings("unused")
	private class ViewHolder {
        public Switch switchNotification;
    }
}
