/*
 * Runs the app's side drawer, which shows either a sign-in form or the signed-in user's profile
 * summary plus links to the other screens. Email and password sign-in, Google sign-in and Facebook
 * sign-in all go through submitLogIn, which shows a progress dialog and runs LogIn. The LogIn
 * result comes back in onLogIn. A successful result leads to loadCorrectView, which starts
 * GetUser, and onUserLoaded then fills the profile and swaps the visible layout. The host activity
 * must call setUp after this fragment is attached, because the drawer toggle and drawer references
 * it creates are used by the menu and configuration callbacks.
 */
package cr.didi.didi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cr.didi.didi.dialog.AppInfoDialogFragment;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.dialog.SuccessRegisterDialogFragment;
import cr.didi.didi.dialog.TutorialDialogFragment;
import cr.didi.didi.model.User;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;
import cr.didi.didi.web.GetUser;
import cr.didi.didi.web.LogIn;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * Acts as the listener for three flows: LogIn reports through onLogIn, GetUser reports through
 * onUserLoaded, and the first-login success dialog calls back through onCancel, onViewDiDi,
 * onPersonalize and onTaxi.
 */
public class NavigationDrawerFragment extends Fragment implements LogIn.LogInListener, GetUser.OnUserLoadedListener,
        SuccessRegisterDialogFragment.SuccessRegisterDialogListener {

    /**
     * Created only in setUp. onConfigurationChanged and onOptionsItemSelected call it without a
     * null check, so setUp must have run before either fires.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Persisted under PREF_USER_LEARNED_DRAWER. While false, setUp opens the drawer automatically,
     * and the first open or close sets it to true for good.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Set when the fragment is re-created from saved state, so setUp does not force the drawer
     * open again after a rotation or process restore.
     */
    private boolean mFromSavedInstanceState;
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    /**
     * Exactly one of these two layouts is meant to be visible: the sign-in form or the profile
     * block. loadLogInView and onUserLoaded are the only places that swap them.
     */
    private View mLayoutLogIn;
    private View mLayoutLoggedIn;
    /**
     * Shared by the form, Google and Facebook flows. The latest dialog shown is kept here so that
     * onLogIn, onUserLoaded or the Facebook callback can dismiss it.
     */
    private ProgressDialogFragment mProgressDialog;

    /**
     * Request code passed with the Google sign-in intent. onActivityResult uses it to route that
     * result away from the Facebook session handling.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient mSignInClient;

    public NavigationDrawerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view exists, because setUp decides from this flag whether to open the
        // drawer on launch.
        mUserLearnedDrawer = Prefs.getBoolean(getActivity(), PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets onCreateOptionsMenu and onOptionsItemSelected receive calls, so the drawer toggle
        // can handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        Button buttonRegister = (Button) view.findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration is silently ignored until the application has a location. Whatever
                // email has been typed so far is passed along to prefill the registration screen.
                if (DiDiApplication.getLocation(getActivity()) == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                intent.putExtra("extra_email", mEditTextEmail.getText().toString());
                // Started for a result so that onActivityResult re-runs loadCorrectView when the
                // user returns, and reloads MainActivity if the result carries extra_reload.
                startActivityForResult(intent, 0);
            }
        });

        mLayoutLogIn = view.findViewById(R.id.layoutLogIn);
        mLayoutLoggedIn = view.findViewById(R.id.layoutLoggedIn);

        mEditTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
        mEditTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
        // Gives the password field the default typeface, while the transformation method set next
        // still masks the characters.
        mEditTextPassword.setTypeface(Typeface.DEFAULT);
        mEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && validateForm()) {
                    submitLogIn();
                }

                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still happens after a login is submitted.
                return false;
            }
        });

        Button buttonLogIn = (Button) view.findViewById(R.id.buttonLogIn);
        buttonLogIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    submitLogIn();
                }
            }
        });

        view.findViewById(R.id.layoutProfile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapPerfilView", 1);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        view.findViewById(R.id.layoutHistory).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapHistorialView", 1);
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.layoutAchievements).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapLogrosView", 1);
                Intent intent = new Intent(getActivity(), AchievementActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.layoutRanking).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapRankingView", 1);
                Intent intent = new Intent(getActivity(), RankingActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.layoutNotifications).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapNotificationsMenuView", 1);
                Intent intent = new Intent(getActivity(), NotificationActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.imageViewGPlus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // If Google already has a signed-in account, it is reused directly and no account
                // chooser is shown. Otherwise the chooser result arrives in onActivityResult under
                // RC_SIGN_IN.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (account == null) {
                    Intent signInIntent = mSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    logInWithGoogle(account);
                }
            }
        });

        view.findViewById(R.id.imageViewUser).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial();
            }
        });

        view.findViewById(R.id.imageViewTitle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial();
            }
        });

        view.findViewById(R.id.imageViewFacebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performFacebookLogin();
            }
        });

        view.findViewById(R.id.imageViewInfo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Countly.sharedInstance().recordEvent("TapAppInfo", 1);
                new AppInfoDialogFragment().show(getFragmentManager(), "AppInfo");
            }
        });

        TextView textViewForgotPassword = (TextView) view.findViewById(R.id.textViewForgotPassword);
        // The span covers the whole label so it is drawn as a link. The actual navigation is done
        // by the click listener below, not by the span.
        Spannable spannable = new SpannableString(textViewForgotPassword.getText());
        spannable.setSpan(new URLSpan(""), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewForgotPassword.setText(spannable, TextView.BufferType.SPANNABLE);
        textViewForgotPassword.setLinksClickable(true);

        textViewForgotPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Picks the layout from the stored login cookie while the view is built, so a returning
        // user starts loading their profile right away.
        loadCorrectView();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Shows the tutorial only once per install. The flag is cleared right after the first
        // attach.
        if (Prefs.getBoolean(activity, "first_time", true)) {
            showTutorial();
            Prefs.setBoolean(activity, "first_time", false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean isDrawerOpen() {
        // False whenever setUp has not been called yet, because mDrawerLayout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Must be called by the host activity once it is attached, since fragmentId is looked up in
     * the activity's view tree and the action bar comes from the activity. Until this runs, the
     * open, close and query methods do nothing and return false.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,
                                                  R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached. Without this check,
                // Prefs and invalidateOptionsMenu would get a null activity.
                if (getActivity() == null) {
                    return;
                }
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    Prefs.setBoolean(getActivity(), PREF_USER_LEARNED_DRAWER, true);
                }
                // Rebuilds the options menu so that onCreateOptionsMenu can reapply the action bar
                // mode for the new drawer state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (getActivity() == null) {
                    return;
                }
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    Prefs.setBoolean(getActivity(), PREF_USER_LEARNED_DRAWER, true);
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        // Opens the drawer automatically only on a fresh start for a user who has never opened or
        // closed it. A restored instance keeps whatever state the layout restored.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted rather than called directly, so the hamburger indicator syncs after the
        // DrawerLayout has restored its open or closed state in layout.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle is registered as the drawer listener, so its overridden open and close
        // callbacks above are what record mUserLearnedDrawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gives the toggle the first chance at the home item, which opens or closes the drawer.
        // Other items fall through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are fully handled here and return early. Failures are only logged with
        // the ApiException status code, and the sign-in form stays visible.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                logInWithGoogle(account);
            } catch (ApiException e) {
                Prefs.log("NavigationDrawer", "signInResult:failed code=" + e.getStatusCode());
            }
            return;
        }

        // Any other result is handed to the active Facebook session, which lets a Facebook login
        // started by performFacebookLogin finish and fire its status callback.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }

        // Re-checked on every other result, because Register or Profile may have changed the
        // stored login cookie.
        loadCorrectView();

        // Child activities ask for a full MainActivity reload through this boolean extra. This
        // assumes the host is a MainActivity.
        if (data != null && data.getBooleanExtra("extra_reload", false)) {
            ((MainActivity) getActivity()).reload();
        }
    }

    private void loadCorrectView() {
        // Any stored cookie other than the empty default counts as signed in.
        String cookie = Prefs.getString(getActivity(), "login_cookie", "");
        if (!cookie.equals("")) {
            loadLoggedInView();
        } else {
            loadLogInView();
        }
    }

    private void loadLogInView() {
        mLayoutLoggedIn.setVisibility(View.GONE);
        mLayoutLogIn.setVisibility(View.VISIBLE);
    }

    /**
     * Does not switch layouts itself. The profile block becomes visible only when GetUser reports
     * a non-null user to onUserLoaded, so on a failed fetch the previous layout stays.
     */
    private void loadLoggedInView() {
        try {
            Activity activity = getActivity();
            String userId = Prefs.getString(activity, "login_user_id", "");
            // The stored user id is sent with a fixed oid prefix as the id query value. The
            // multi-argument URI constructor quotes illegal characters in the query, and
            // toASCIIString encodes any non-ASCII ones.
            URI uri = new URI("http", "backend.example:26544", "/user",
                              "id=oid" + userId, null);
            Prefs.log("NavigationDrawer", uri.toASCIIString());
            new GetUser(uri.toASCIIString(), Prefs.getString(activity, "login_cookie", ""), this).execute();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    private boolean validateForm() {
        if (mEditTextEmail.getText().toString().equals("")) {
            showValidationMessage(R.string.error_email_empty);
            return false;
        }
        if (!validateEmail(mEditTextEmail.getText().toString())) {
            showValidationMessage(R.string.error_email_format);
            return false;
        }
        if (mEditTextPassword.getText().toString().equals("")) {
            showValidationMessage(R.string.error_password_empty);
            return false;
        }
        return true;
    }

    /**
     * Shows the given string resource in an InfoDialogFragment. onLogIn also passes its non-OK
     * error code here, so that code must be a string resource id.
     */
    private void showValidationMessage(int stringId) {
        InfoDialogFragment.newInstance(stringId,
                                       -1,
                                       R.string.error,
                                       4000).show(getFragmentManager(), "InfoDialogFragment");
    }

    private boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The form path sends no name and empty social ids, and the credentials come straight from the
     * two fields.
     */
    private void submitLogIn() {
        submitLogIn(null,
                    mEditTextEmail.getText().toString(),
                    mEditTextPassword.getText().toString(), "", "");
    }

    /**
     * One entry point for all three flows, which differ only in which arguments they fill. Google
     * and Facebook pass a null password, and each leaves the other provider's id unset.
     */
    private void submitLogIn(String name,
                             String email,
                             String password,
                             String googleId,
                             String facebookId) {
        // Facebook and Google callbacks can arrive after detach. Showing a dialog then would fail
        // without an activity or fragment manager.
        if (getActivity() == null) {
            return;
        }

        // Show the progress dialog
        mProgressDialog = ProgressDialogFragment.newInstance(R.string.logging_in);
        mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");

        new LogIn(getActivity(), name, email, password, googleId, facebookId, this).execute();
    }

    //LogInListener
    @Override
    public void onLogIn(int errorCode, boolean firstTimeLogin) {
        // The dialog is dismissed before the detach check, so it never stays on screen.
        // dismissAllowingStateLoss avoids an exception when the result arrives after the activity
        // saved its state.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }
        if (getActivity() == null) {
            return;
        }

        // Success refreshes the drawer, which starts the GetUser fetch, and reloads the main
        // screen. A first-time login also offers the success dialog, whose buttons lead to
        // onPersonalize or onTaxi.
        if (errorCode == Activity.RESULT_OK) {
            loadCorrectView();
            ((MainActivity) getActivity()).reload();

            if (firstTimeLogin) {
                SuccessRegisterDialogFragment.newInstance(this).show(getFragmentManager(), "success");
            }
        } else {
            showValidationMessage(errorCode);
        }
    }

    private void logInWithGoogle(GoogleSignInAccount account) {
        submitLogIn(account.getDisplayName(), account.getEmail(), null, account.getId(), null);
    }

    //GetUser.OnUserLoadedListener
    @Override
    public void onUserLoaded(User user) {
        // Ignores a failed fetch or a detached fragment and leaves the current layout unchanged.
        if (user == null || getActivity() == null) {
            return;
        }

        TextView textViewName = (TextView) mLayoutLoggedIn.findViewById(R.id.textViewName);
        textViewName.setText(user.getName());

        TextView textViewLevel = (TextView) mLayoutLoggedIn.findViewById(R.id.textViewLevel);
        textViewLevel.setText(getString(R.string.level) + " " + user.getLevel());

        ProgressBar progressBarLevel = (ProgressBar) mLayoutLoggedIn.findViewById(R.id.progressBarLevel);
        // The maximum is set before the progress so the current value is measured against this
        // user's range. For example, 50 of 200 fills a quarter of the bar and reads "50/200".
        progressBarLevel.setMax(user.getMaxExperience());
        progressBarLevel.setProgress(user.getCurrentExperience());

        TextView textViewExperience = (TextView) mLayoutLoggedIn.findViewById(R.id.textViewExperience);
        textViewExperience.setText(getString(R.string.experience) + " " +
                                           user.getCurrentExperience() + "/" +
                                           user.getMaxExperience());

        // Covers the login path, where the progress dialog from submitLogIn may still be showing
        // when the profile arrives.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }

        // Clears the password so it does not stay in the hidden form after sign-in.
        mEditTextPassword.setText("");
        mLayoutLogIn.setVisibility(View.GONE);
        mLayoutLoggedIn.setVisibility(View.VISIBLE);
    }

    /**
     * Set while a Facebook /me request is in flight. The session status callback can fire several
     * times while the session is open, and this flag keeps those repeats from starting a second
     * request and a second dialog.
     */
    private boolean mIsFetching;

    private void performFacebookLogin() {
        Prefs.log("FACEBOOK", "performFacebookLogin");
        // Passing true allows the Facebook login UI to appear. Only the email permission is
        // requested, because login here needs an email address.
        Session.openActiveSession(getActivity(), true,
                                  Arrays.asList("email"),
                                  new Session.StatusCallback() {
                                      @Override
                                      public void call(Session session, SessionState state, Exception exception) {
                                          Prefs.log("FACEBOOK", "call");
                                          if (session.isOpened() && !mIsFetching) {
                                              Prefs.log("FACEBOOK", "if (session.isOpened() && !isFetching)");
                                              mIsFetching = true;

                                              // Show the progress dialog
                                              mProgressDialog = ProgressDialogFragment.newInstance(R.string.connecting);
                                              mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");

                                              Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                                      @Override
                                                      public void onCompleted(GraphUser user, Response response) {
                                                          if (mProgressDialog != null) {
                                                              mProgressDialog.dismissAllowingStateLoss();
                                                          }

                                                          // Cleared on every completion, including a null
                                                          // user, so a later session callback can fetch again.
                                                          mIsFetching = false;
                                                          Prefs.log("FACEBOOK", "onCompleted");
                                                          if (user != null) {
                                                              Prefs.log("FACEBOOK", "user != null");
                                                              // The email is read from the raw JSON. optString
                                                              // gives an empty string when the field is absent,
                                                              // for example if the user refused the email
                                                              // permission, and the check below then shows a
                                                              // sign-in error instead of submitting.
                                                              String email = response.getGraphObject().getInnerJSONObject().optString("email");
                                                              String facebookId = user.getId();
                                                              String name = user.getName();

                                                              if (email == null || email.length() == 0) {
                                                                  showValidationMessage(R.string.error_sign_in_failed);
                                                              } else {
                                                                  submitLogIn(name, email, null, null, facebookId);
                                                              }
                                                          }
                                                      }
                                                  });
                                              request.executeAsync();
                                          } else if (!session.isOpened()) {
                                              Prefs.log("FACEBOOK", "!session.isOpened()");
                                          } else {
                                              Prefs.log("FACEBOOK", "isFetching");
                                          }
                                      }
                                  });
    }

    /**
     * Canceling the success dialog leaves the user on the current screen.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onViewDiDi() {

    }

    /**
     * Called from the first-login success dialog to open the profile screen for personalizing.
     */
    @Override
    public void onPersonalize() {
        startActivity(new Intent(getActivity(), ProfileActivity.class));
    }

    @Override
    public void onTaxi() {
        // Called from the first-login success dialog to open the taxi screen.
        startActivity(new Intent(getActivity(), TaxiActivity.class));
    }

    private void showTutorial() {
        new TutorialDialogFragment().show(getFragmentManager(), "tutorialDialog");
    }

    /**
     * Preference key under which mUserLearnedDrawer is stored. It is read in onCreate and written
     * by the drawer toggle callbacks in setUp.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
}
