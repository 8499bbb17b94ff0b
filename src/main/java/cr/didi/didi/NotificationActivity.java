/*
 * Shows a list of notifications near the device's location, with a header switch that turns the
 * logged-in user's notification setting on or off on the server. The activity hosts one retained
 * fragment, found again by its tag. The fragment does the work: each time its view is built it
 * asks the adapter to fetch the list and asks GetUser for the user, whose setting then fills the
 * switch. Turning the switch sends a ModifyNotification request. That request reports back with -1
 * for success or with a message resource to show as an error.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import cr.didi.didi.adapter.NotificationAdapter;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.model.Notification;
import cr.didi.didi.model.User;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetUser;
import cr.didi.didi.web.ModifyNotification;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class NotificationActivity extends Activity {

    private NotificationFragment mNotificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        // The fragment is looked up by tag first, so a re-created activity reuses the retained
        // fragment instead of adding a second copy on top of it.
        mNotificationFragment = (NotificationFragment) fm.findFragmentByTag(fragmentName);
        if (mNotificationFragment == null) {
            mNotificationFragment = new NotificationFragment();
            fm.beginTransaction().add(R.id.container, mNotificationFragment, fragmentName).commit();
        }

    }

    public static class NotificationFragment extends Fragment implements GetUser.OnUserLoadedListener, ModifyNotification.ModifyNotificationListener {
        private NotificationAdapter mAdapter;
        private View mHeaderView;
        private ProgressDialogFragment mProgressDialog;
        private Switch mSwitchNotification;
        private CompoundButton.OnCheckedChangeListener mSwitchListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With the instance retained, onCreate and the adapter survive configuration changes.
            // onCreateView still runs again on each re-creation, and so does loadData, which it
            // calls.
            setRetainInstance(true);
            ArrayList<Notification> notifications = new ArrayList<Notification>();
            mAdapter = new NotificationAdapter(getActivity(), notifications);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
            // The header is inflated without a parent because the ListView, not a container,
            // becomes its parent in addHeaderView.
            mHeaderView = inflater.inflate(R.layout.fragment_notification, null);
            mSwitchNotification = (Switch) mHeaderView.findViewById(R.id.switchNotification);
            // The listener is kept in a field so onUserLoaded can detach it while setting the
            // loaded value and attach the same object again afterwards.
            mSwitchNotification.setOnCheckedChangeListener(mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        String userId = Prefs.getString(NotificationFragment.this.getActivity(), "login_user_id", "");
                        // The five-argument URI constructor quotes characters that are illegal in
                        // the query, and toASCIIString also percent-encodes any non-ASCII ones.
                        // The query is "id=oid" followed by the stored user id, or just "id=oid"
                        // when nobody is logged in.
                        URI uri = new URI(
                                "http",
                                "www.api.example:26544",
                                "/user",
                                "id=oid" + userId,
                                null);
                        Prefs.log("NotificationActivity", uri.toASCIIString());
                        // The request carries the stored session cookie, the user URL and the new
                        // checked state. Its outcome arrives in onModifyNotification with this
                        // fragment as the listener.
                        new ModifyNotification(
                                Prefs.getString(NotificationFragment.this.getActivity(), "login_cookie", ""),
                                uri.toASCIIString(),
                                isChecked, NotificationFragment.this)
                                .execute();

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The header is added before the adapter is set, which is the order ListView required
            // on older Android releases.
            listView.addHeaderView(mHeaderView);
            listView.setAdapter(mAdapter);
            loadData();
            return listView;
        }

        private void loadData() {
            final Activity activity = getActivity();
            Location location = DiDiApplication.getLocation(activity);
            // Without a known location neither request can be built, so the screen closes instead
            // of showing an empty list.
            if (location == null) {
                activity.finish();
                return;
            }
            try {
                URI notificationURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/notification",
                        "location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);
                Prefs.log("NotificationActivity", notificationURI.toASCIIString());
                mAdapter.loadData(notificationURI.toASCIIString(), true);
                // Only onUserLoaded dismisses this dialog, so the user request alone decides when
                // loading ends. The notification list fills in through the adapter on its own
                // schedule.
                mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
                mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");

                String userId = Prefs.getString(activity, "login_user_id", "");
                URI userURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/user",
                        "id=oid" + userId,
                        null);
                Prefs.log("NotificationActivity", userURI.toASCIIString());
                new GetUser(
                        userURI.toASCIIString(),
                        Prefs.getString(activity, "login_cookie", ""),
                        this)
                        .execute();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        public void onUserLoaded(User user) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            // An error or an expired session gives no user, and the switch stays as it is.
            if (user == null) return;
            // Showing the loaded setting is not a change, so no request is sent for it.
            mSwitchNotification.setOnCheckedChangeListener(null);
            mSwitchNotification.setChecked(user.getNotifications());
            mSwitchNotification.setOnCheckedChangeListener(mSwitchListener);
        }

        @Override
        public void onModifyNotification(int error) {
            // A value other than -1 is passed to the dialog as a string resource id for the
            // message, with the generic error title.
            if (error != -1) {
                showErrorDialog(error, R.string.error);
            }
        }

        private void showErrorDialog(int message, int title) {
            // The request can finish after the fragment has left its activity; getActivity is then
            // null and the dialog is skipped.
            if (getActivity() == null) {
                return;
            }
            InfoDialogFragment.newInstance(message, -1, title, 4000).show(getFragmentManager(), "error");
        }
    }
}
