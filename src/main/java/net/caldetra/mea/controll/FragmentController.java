/*
 * Maps string page keys to freshly built fragments and, for deep links, turns a slash-separated
 * query into such a key, lets the chosen fragment parse the query, and swaps it into the main
 * view. The controller is a lazily created single instance. init must be given a FragmentManager
 * before deepLinkNavigation runs, because the final transaction goes through that manager.
 * Fallbacks are applied in a fixed order: an unknown key or an unparseable query yields the start
 * page, and a required but missing login then overrides either result with the login page.
 */
package net.caldetra.mea.controll;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomPageDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.ApprovalFragment;
import net.caldetra.mea.view.fragments.ChatDetailFragment;
import net.caldetra.mea.view.fragments.ChatOverviewFragment;
import net.caldetra.mea.view.fragments.CurrentEventsFragment;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.DocumentsFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.EventSurveyFragment;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;
import net.caldetra.mea.view.fragments.ExhibitorsFragment;
import net.caldetra.mea.view.fragments.FacebookFragment;
import net.caldetra.mea.view.fragments.ForgotPasswordFragment;
import net.caldetra.mea.view.fragments.GalleryFragment;
import net.caldetra.mea.view.fragments.GenericCustomPageFragment;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.MapFragment;
import net.caldetra.mea.view.fragments.MeaFragment;
import net.caldetra.mea.view.fragments.MyNotesFragment;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;
import net.caldetra.mea.view.fragments.NewsFragment;
import net.caldetra.mea.view.fragments.NomineeDetailsFragment;
import net.caldetra.mea.view.fragments.NomineesFragment;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;
import net.caldetra.mea.view.fragments.ParticipantsFragment;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.PointsOfInterestFragment;
import net.caldetra.mea.view.fragments.ProductsFragment;
import net.caldetra.mea.view.fragments.QuizFragment;
import net.caldetra.mea.view.fragments.RegistrationFragment;
import net.caldetra.mea.view.fragments.ScannerFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;
import net.caldetra.mea.view.fragments.SettingsFragment;
import net.caldetra.mea.view.fragments.SetupFragment;
import net.caldetra.mea.view.fragments.SpeakerDetailsFragment;
import net.caldetra.mea.view.fragments.SpeakersFragment;
import net.caldetra.mea.view.fragments.SponsorsFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;
import net.caldetra.mea.view.fragments.SurveyFragment;
import net.caldetra.mea.view.fragments.TwitterFragment;
import net.caldetra.mea.view.fragments.WeatherFragment;

public class FragmentController {

	private final static String mTAG = "FragmentController";

	/**
	 * Stays null until init is called; deepLinkNavigation dereferences it without a check.
	 */
	private FragmentManager mFragmentManager;
	private static FragmentController sInstance;

	/**
	 * Fetched once from the database session when the single instance is constructed.
	 */
	private CustomPageDao mCustomPageDao;

	/**
	 * Appended to the first query segment in deepLinkNavigation to form keys such as "news-detail"
	 * that fragmentFactory recognises.
	 */
	private final String DETAIL_KEY = "-detail";
	/**
	 * Appended only for a three-segment "event" query, turning it into "event-voting".
	 */
	private final String VOTING_KEY = "-voting";

	/**
	 * The first call runs the private constructor, which asks DatabaseController for its DAO
	 * session, so the database layer must be usable before this is first called. There is no
	 * locking around the null check.
	 */
	public static FragmentController getInstance() {
		if (sInstance == null) {
			sInstance = new FragmentController();
		}
		return sInstance;
	}

	/**
	 * Builds a new fragment for the key and passes it the display name. Unknown keys are silently
	 * ignored because fragmentFactory returns null for them.
	 */
	public void initFragmentName(String key, String fragmentName){
		MeaFragment fragmentToInit = fragmentFactory(key);
		if(fragmentToInit != null){
			fragmentToInit.setName(fragmentName);
		}
	}

	private FragmentController() {
		if (mCustomPageDao == null) {
			mCustomPageDao = DatabaseController.getDaoSession().getCustomPageDao();
		}
	}

	public void init(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Returns a new instance on every call, matched by exact, case-sensitive String.equals against
	 * the fixed keys below, or null when no key matches. A null identifier throws
	 * NullPointerException at the first comparison.
	 */
	public MeaFragment fragmentFactory(String fragmentIdentifier) {
		MeaFragment fragmentToChange = null;

        if(fragmentIdentifier.equals("exhibitors")){
            fragmentToChange = new ExhibitorsFragment();
        }
        else if(fragmentIdentifier.equals("exhibitors-detail")){
            fragmentToChange = new ExhibitorDetailsFragment();
        }
        else if (fragmentIdentifier.equals("agenda")) {
            fragmentToChange = new ScheduleFragment();
        }
        else if (fragmentIdentifier.equals("agenda-detail")) {
            // Detail keys do not always get a separate class: "agenda", "page", "imprint",
            // "sponsors" and "documents" build the same fragment type for both the list key and
            // the "-detail" key.
            fragmentToChange = new ScheduleFragment();
        }
        else if (fragmentIdentifier.equals("event-detail")) {
            fragmentToChange = new EventDetailsFragment();
        }
        else if (fragmentIdentifier.equals("event-voting")) {
            fragmentToChange = new EventSurveyFragment();
        }
        else if (fragmentIdentifier.equals("page")) {
            fragmentToChange = new GenericCustomPageFragment();
        }
        else if (fragmentIdentifier.equals("page-detail")) {
            fragmentToChange = new GenericCustomPageFragment();
        }
        else if (fragmentIdentifier.equals("members")) {
            fragmentToChange = new ParticipantsFragment();
        }
        else if (fragmentIdentifier.equals("members-detail")) {
            fragmentToChange = new ParticipantsDetailsFragment();
        }

        else if (fragmentIdentifier.equals("news")) {
            fragmentToChange = new NewsFragment();
        }
        else if (fragmentIdentifier.equals("news-detail")) {
            fragmentToChange = new NewsDetailsFragment();
        }
        else if (fragmentIdentifier.equals("current_sessions")) {
            fragmentToChange = new CurrentEventsFragment();
        }

        else if (fragmentIdentifier.equals("lead")) {
            fragmentToChange = new ScannerFragment();
        }
        else if (fragmentIdentifier.equals("settings")) {
            fragmentToChange = new SettingsFragment();
        }
        else if (fragmentIdentifier.equals("twitter")) {
            fragmentToChange = new TwitterFragment();
        }
        else if (fragmentIdentifier.equals("speakers")) {
            fragmentToChange = new SpeakersFragment();
        }
        else if (fragmentIdentifier.equals("speakers-detail")) {
            fragmentToChange = new SpeakerDetailsFragment();
        }
        else if (fragmentIdentifier.equals("quiz")) {
            fragmentToChange = new QuizFragment();
        }
        else if (fragmentIdentifier.equals("evaluation")) {
            fragmentToChange = new SurveyFragment();
        }
        else if (fragmentIdentifier.equals("imprint")) {
            fragmentToChange = new ImprintFragment();
        }
        else if (fragmentIdentifier.equals("imprint-detail")) {
            fragmentToChange = new ImprintFragment();
        }
        else if (fragmentIdentifier.equals("approval")) {
            fragmentToChange = new ApprovalFragment();
        }
        else if (fragmentIdentifier.equals("weather")) {
            fragmentToChange = new WeatherFragment();
        }
        else if (fragmentIdentifier.equals("login")) {
            fragmentToChange = new LoginFragment();
        }
        else if (fragmentIdentifier.equals("notes")) {
            fragmentToChange = new MyNotesFragment();
        }
        else if (fragmentIdentifier.equals("planner")) {
            fragmentToChange = new MyScheduleFragment();
        }
        else if (fragmentIdentifier.equals("start")) {
            fragmentToChange = new StartPageFragment();
        }
        else if (fragmentIdentifier.equals("setup")) {
            fragmentToChange = new SetupFragment();
        }
        else if (fragmentIdentifier.equals("register")) {
            fragmentToChange = new RegistrationFragment();
        }
        else if (fragmentIdentifier.equals("chat")) {
            fragmentToChange = new ChatOverviewFragment();
        }
        else if (fragmentIdentifier.equals("chat-detail")) {
            fragmentToChange = new ChatDetailFragment();
        }
        else if (fragmentIdentifier.equals("forgot-password")) {
            fragmentToChange = new ForgotPasswordFragment();
        }
        else if (fragmentIdentifier.equals("gallery")) {
            fragmentToChange = new GalleryFragment();
        }
        else if (fragmentIdentifier.equals("gallery-detail")) {
            fragmentToChange = new PictureFragment();
        }
        else if (fragmentIdentifier.equals("sponsors")) {
            fragmentToChange = new SponsorsFragment();
        }
        else if (fragmentIdentifier.equals("sponsors-detail")) {
            fragmentToChange = new SponsorsFragment();
        }
        else if (fragmentIdentifier.equals("documents")) {
            fragmentToChange = new DocumentsFragment();
        }
        else if (fragmentIdentifier.equals("documents-detail")) {
            fragmentToChange = new DocumentsFragment();
        }
        else if (fragmentIdentifier.equals("nominees")) {
            fragmentToChange = new NomineesFragment();
        }
        else if (fragmentIdentifier.equals("nominees-detail")) {
            fragmentToChange = new NomineeDetailsFragment();
        }
        else if (fragmentIdentifier.equals("products")) {
            fragmentToChange = new ProductsFragment();
        }
        else if (fragmentIdentifier.equals("poi")) {
            fragmentToChange = new PointsOfInterestFragment();
        }
		else if (fragmentIdentifier.equals("createEvent")) {
			// These two keys use the argument-taking CustomScheduleFragment constructors with
			// exactly the values shown here, not a no-argument constructor.
			fragmentToChange = new CustomScheduleFragment(null);
		}
		else if (fragmentIdentifier.equals("editEvent")) {
			fragmentToChange = new CustomScheduleFragment(-1L, null);
		}
		else if (fragmentIdentifier.equals("facebook")) {
			fragmentToChange = new FacebookFragment();
		}
		else if (fragmentIdentifier.equals("map")) {
			// The map is centred on the stored location strings, parsed with Double.parseDouble. A
			// stored value that is not numeric makes this throw NumberFormatException out of
			// fragmentFactory rather than return null.
			GlobalPreferences preferences = GlobalPreferences.getInstance();
			// The second and third constructor arguments are fixed as an empty string and 15f.
			fragmentToChange = new MapFragment(new LatLng(Double.parseDouble(preferences.getLocationLat()),
					Double.parseDouble(preferences.getLocationLon())), "", 15f);
		}
		else{
			// Null tells callers that the key is unknown; deepLinkNavigation replaces it with the
			// start page.
			return null;
		}
		return fragmentToChange;
	}

	/**
	 * Builds the key from the query. For example, "news/12" splits into ["news","12"], becomes
	 * "news-detail" and gives NewsDetailsFragment. "event/5/x" has three parts and starts with
	 * "event", so it becomes "event-voting". "event/5" becomes "event-detail", and "news" stays
	 * "news". A null query is only logged and no navigation happens.
	 */
	public void deepLinkNavigation(String deepLinkQuery){
		if(deepLinkQuery == null){
			Log.w(mTAG, "deepLinkNavigation - query is null");
		}
		else{
			// String.split drops trailing empty strings, so "news/" yields just ["news"] and "/"
			// yields an empty array.
			String[] queryArray = deepLinkQuery.split("/");

			// The length guard covers the empty array produced by "/", which falls through to an
			// unknown key and so to the start page.
			String fragmentName = queryArray.length > 0 ? queryArray[0] : "";
			if(fragmentName.equals("event") && queryArray.length == 3){
				fragmentName += VOTING_KEY;
			}
			else if(queryArray.length > 1){
				fragmentName += DETAIL_KEY;
			}
			Log.d(mTAG, "deepLinkNavigation - pageKey: " + fragmentName);

			MeaFragment newFragment = this.fragmentFactory(fragmentName);
			// The fallback start page still receives the original query through initDeepLinkParams
			// below.
			if(newFragment == null){
				newFragment = new StartPageFragment();
				Log.w(mTAG, "Can not find fragment for pageKey: " + fragmentName);
			}
			// If the fragment rejects the query, a new start page replaces it without being given
			// the query.
			if(!newFragment.initDeepLinkParams(deepLinkQuery)){
				Log.w(mTAG, "Can not parse query parameters: " + deepLinkQuery);
				newFragment = new StartPageFragment();
			}

			// Checked last, so the login page overrides both the matched fragment and every
			// fallback whenever login is required and the session is not logged in.
			if(!havePermissions()){
				newFragment = new LoginFragment();
			}

			// Uses the static activity reference; both menu flags are re-enabled on every deep
			// link, whichever fragment is finally shown.
			BasicActivity.mActivity.setSlideOutMenuEnabled(true);
			BasicActivity.mActivity.setMenuClickEnabled(true);

			// Replaces whatever currently sits in R.id.mainView. A plain commit throws
			// IllegalStateException if the manager has already saved its state.
			mFragmentManager.beginTransaction().replace(R.id.mainView, newFragment).commit();
		}
	}

	/**
	 * True when the login requirement is off, or when it is on and the session reports a logged-in
	 * user.
	 */
	private boolean havePermissions(){
		return !GlobalPreferences.getInstance().getLoginRequiredEnabled() || Session.getInstance().isLoggedIn();
	}
}
