package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cr.didi.didi.model.Achievement;
import cr.didi.didi.model.AchievementResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetAchievement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Lists the user's achievements, one "id: total" row each.
 */
public class AchievementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        AchievementFragment achievementFragment = (AchievementFragment) fm.findFragmentByTag(fragmentName);
        if (achievementFragment == null) {
            achievementFragment = new AchievementFragment();
            fm.beginTransaction().add(R.id.container, achievementFragment, fragmentName).commit();
        }
    }

    public static class AchievementFragment extends Fragment implements GetAchievement.GetAchievementListener {
        private ArrayAdapter<String> mAchievementAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            mAchievementAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                    new ArrayList<String>());
            loadData();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
            listView.setAdapter(mAchievementAdapter);
            return listView;
        }

        private void loadData() {
            Location location = DiDiApplication.getLocation(getActivity());
            if (location == null) {
                getActivity().finish();
                return;
            }
            try {
                URI achievementURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/achievement",
                        "location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);
                Prefs.log("AchievementActivity", achievementURI.toASCIIString());
                new GetAchievement(achievementURI.toASCIIString(),
                        Prefs.getString(getActivity(), "login_cookie", ""), this).execute();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAchievementLoaded(AchievementResult result) {
            if (result == null) {
                return;
            }
            for (Achievement achievement : result.getItems()) {
                mAchievementAdapter.add(achievement.getId() + ": " + achievement.getTotal());
            }
        }
    }
}
