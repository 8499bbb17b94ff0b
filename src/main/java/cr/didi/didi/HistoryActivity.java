package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cr.didi.didi.adapter.HistoryAdapter;
import cr.didi.didi.model.History;
import cr.didi.didi.util.Prefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Lists the user's own actions, newest first, page by page.
 */
public class HistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        HistoryFragment historyFragment = (HistoryFragment) fm.findFragmentByTag(fragmentName);
        if (historyFragment == null) {
            historyFragment = new HistoryFragment();
            fm.beginTransaction().add(R.id.container, historyFragment, fragmentName).commit();
        }
    }

    public static class HistoryFragment extends Fragment {
        private HistoryAdapter mHistoryAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            mHistoryAdapter = new HistoryAdapter(getActivity(), new ArrayList<History>());
            loadData();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
            listView.setAdapter(mHistoryAdapter);
            return listView;
        }

        private void loadData() {
            Location location = DiDiApplication.getLocation(getActivity());
            if (location == null) {
                getActivity().finish();
                return;
            }
            try {
                URI historyURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/history",
                        "location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);
                Prefs.log("HistoryActivity", historyURI.toASCIIString());
                mHistoryAdapter.loadData(historyURI.toASCIIString(), true);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }
}
