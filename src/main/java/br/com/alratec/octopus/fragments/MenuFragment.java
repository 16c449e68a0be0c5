/*
 * Builds the navigation drawer menu from a preference XML resource and turns each click on a menu
 * entry into a fragment switch on MainActivity, the tutorial screen or a logout. The current
 * check-in place appears as an extra entry only while a nonzero place id is known.
 * onActivityCreated asks the server for the user's check-in and rebroadcasts the place locally
 * with the RUN action. The receiver, registered in onAttach and unregistered in onDetach, then
 * adds or removes the place entry. A RUN broadcast without a place id refreshes the profile entry
 * instead, an EDIT broadcast opens settings, and the place id and name survive recreation through
 * the saved instance state.
 */
package br.com.alratec.octopus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import br.com.alratec.octopus.DeviceIdentifier;
import br.com.alratec.octopus.LoginActivity;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.TutorialActivity;
import br.com.alratec.octopus.preference.PlacePreference;
import br.com.alratec.octopus.preference.ProfilePreference;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceCategory;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceScreen;
import org.holoeverywhere.widget.ListView;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends PreferenceFragment {

    /**
     * Id of the place the user is checked in at, where 0 means no current place and hides the
     * place entry; it stays 0 until a saved state or a broadcast sets it.
     */
    private long mPlaceId;
    /**
     * Name shown on the place entry, kept so it can be saved and put back after recreation.
     */
    private String mPlaceName;
    /**
     * Created only when logout starts and set back to null when the logout request finishes.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Looked up once in onCreate; when the entry is taken out of its category the object stays
     * here so the receiver can add it back later.
     */
    private PlacePreference mPlacePreference;
    private ProfilePreference mProfilePreference;

    /**
     * One receiver serves both local actions; onAttach registers it once per action filter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.RUN")) {
                PreferenceCategory pc = (PreferenceCategory) findPreference("menu.MainCategory");
                // A RUN intent with placeId updates the place entry, for example 0 removes it,
                // while 42 with a name sets that name and adds the entry back; a RUN intent
                // without placeId only reloads the profile entry.
                if (intent.hasExtra("placeId")) {
                    mPlaceId = intent.getLongExtra("placeId", 0);
                    if (mPlaceId == 0) {
                        pc.removePreference(mPlacePreference);
                    } else {
                        mPlaceName = intent.getStringExtra("placeName");
                        mPlacePreference.setPlaceName(mPlaceName);
                        pc.addPreference(mPlacePreference);
                    }
                } else {
                    mProfilePreference.refreshData();
                }
            } else if (intent.getAction().equals("android.intent.action.EDIT")) {
                // open settings
                MainActivity activity = (MainActivity) getSupportActivity();
                activity.navigateTo(new SettingsFragment());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.menu);

        // The casts require the menu XML to declare these keys with these preference classes.
        mProfilePreference = (ProfilePreference) findPreference("menu.Profile");
        mPlacePreference = (PlacePreference) findPreference("menu.CurrentPlace");

        // Restored before the zero check below, so a recreated fragment that had a place keeps the
        // entry and shows its name.
        if (savedInstanceState != null) {
            mPlaceId = savedInstanceState.getLong("placeId");
            mPlaceName = savedInstanceState.getString("placeName");
            mPlacePreference.setPlaceName(mPlaceName);
        }

        // With no known place the entry is removed from the main category until a check-in
        // broadcast adds it back.
        if (mPlaceId == 0) {
            PreferenceCategory pc = (PreferenceCategory) findPreference("menu.MainCategory");
            pc.removePreference(mPlacePreference);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "menu");
        // The check-in result is not applied directly; it is sent as a RUN broadcast so it goes
        // through the same receiver code as any other RUN broadcast.
        client.get("http://ws.backend.example/api/user/checkin", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // getJSONObject throws instead of returning null when "place" is missing,
                        // so such a response ends in the empty catch and sends no broadcast.
                        object = object.getJSONObject("place");
                        if (object != null) {
                            Intent i = new Intent("android.intent.action.RUN");
                            // A missing id or name also throws and ends silently, leaving the menu
                            // as it was.
                            i.putExtra("placeId", object.getLong("id"));
                            i.putExtra("placeName", object.getString("name"));
                            LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(i);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The RUN filter is registered through the activity and the EDIT filter through the
        // application context; both are undone in onDetach.
        LocalBroadcastManager.getInstance(getSupportActivity()).registerReceiver(mReceiver, new IntentFilter("android.intent.action.RUN"));
        LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).registerReceiver(mReceiver, new IntentFilter("android.intent.action.EDIT"));
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach because getSupportActivity is needed to reach the broadcast
        // manager.
        LocalBroadcastManager.getInstance(getSupportActivity()).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDetach();
    }

    /**
     * Do not use overscroll on devices with 9 or lower
     */
    public void compatibilitySetOverScroll(ListView lv) {
        try {
            // Looked up by reflection so the call works where ListView has no setOverScrollMode;
            // getMethod then throws NoSuchMethodException and the list is left as it is.
            Method mListView_setOverScroll = ListView.class.getMethod("setOverScrollMode", Integer.TYPE);
            if (mListView_setOverScroll != null) {
                try {
                    mListView_setOverScroll.invoke(lv, View.OVER_SCROLL_NEVER);
                } catch (InvocationTargetException ite) {
                    /**
                     * Should not happen
                     */
                    throw new RuntimeException(ite.getCause());
                } catch (IllegalAccessException ie) {
                    /**
                     * Should not happen
                     */
                    System.err.println("unexpected " + ie);
                }
            }
        } catch (NoSuchMethodException nsme) {
            // Method does not exist
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Done here because the list view only exists once the fragment's view has been created.
        compatibilitySetOverScroll(getListView());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same keys that onCreate reads back.
        savedInstanceState.putLong("placeId", mPlaceId);
        savedInstanceState.putString("placeName", mPlaceName);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The cast requires the host to be MainActivity, which does all the navigation.
        MainActivity activity = (MainActivity) getSupportActivity();
        // Each key comes from the menu XML; a key that matches no branch does nothing, but the
        // click is still reported as handled.
        String key = preference.getKey();
        if (key.equals("menu.Profile")) {
            activity.navigateTo(new ProfileFragment());
        } else if (key.equals("menu.CurrentPlace")) {
            PlaceFragment fragment = new PlaceFragment();
            Bundle args = new Bundle();
            // The place screen gets the current place id through its arguments; the entry is
            // present only while that id is nonzero.
            args.putLong("placeId", mPlaceId);
            fragment.setArguments(args);

            activity.navigateTo(fragment);
        } else if (key.equals("menu.Home")) {
            activity.navigateTo(new HomeFragment());
        } else if (key.equals("menu.Checkin")) {
            activity.navigateTo(new CheckinFragment());
        } else if (key.equals("menu.FindPlace")) {
            activity.navigateTo(new FindPlaceFragment());
        } else if (key.equals("menu.Ranking")) {
            activity.navigateTo(new RankingFragment());
        } else if (key.equals("menu.Friends")) {
            activity.navigateTo(new FriendsFragment());
        } else if (key.equals("menu.Achievements")) {
            activity.navigateTo(new AchievementsFragment());
        } else if (key.equals("menu.Follows")) {
            activity.navigateTo(new FollowsFragment());
        } else if (key.equals("menu.Favorites")) {
            activity.navigateTo(new FavoritesFragment());
        } else if (key.equals("menu.Chat")) {
            activity.navigateTo(new ChatFragment());
        } else if (key.equals("menu.Publish")) {
            activity.navigateTo(new PublishFragment());
        } else if (key.equals("menu.Invites")) {
            activity.navigateTo(new InvitesFragment());
        } else if (key.equals("menu.Messages")) {
            activity.navigateTo(new MessagesFragment());
        } else if (key.equals("menu.Notifications")) {
            activity.navigateTo(new NotificationsFragment());
        } else if (key.equals("menu.Recommendations")) {
            activity.navigateTo(new RecommendationsFragment());
        } else if (key.equals("menu.Feedback")) {
            activity.navigateTo(new FeedbackFragment());
        } else if (key.equals("menu.Terms")) {
            activity.navigateTo(new TermsFragment());
        } else if (key.equals("menu.Credits")) {
            activity.navigateTo(new CreditsFragment());
        } else if (key.equals("menu.Tutorial")) {
            // The drawer is closed first, and the tutorial is started with a fromMenu flag.
            activity.closeDrawer();
            Intent i = new Intent(activity, TutorialActivity.class);
            i.putExtra("fromMenu", true);
            startActivity(i);
        } else if (key.equals("menu.Logout")) {
            mProgressDialog = new ProgressDialog(getSupportActivity());
            mProgressDialog.setMessage(getResources().getString(R.string.wait));
            // The dialog cannot be dismissed by the user, so the screen stays blocked until the
            // request finishes.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "logout");
            RequestParams params = new RequestParams();
            // The server is told which device is logging out.
            params.put("device_identifier", DeviceIdentifier.getIdentifier(getSupportActivity()));
            client.post("http://ws.backend.example/api/logout", params, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                    // After a rotation this fragment is detached (getSupportActivity() keeps the old
                    // activity); the session stays and the new screen's logout ends it.
                    if (getActivity() == null) return;
                    // onFinish runs after both success and failure, so local logout happens
                    // whatever the server answers; commit writes the cleared UserData preferences
                    // before the login screen starts.
                    SharedPreferences preferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
                    preferences.edit().clear().commit();
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    Intent i = new Intent(getSupportActivity().getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    // Finishing the host keeps the back button from returning to the logged-in
                    // screens.
                    getSupportActivity().finish();
                }
            });
        }

        // Returning true marks every preference click as consumed.
        return true;
    }

}
