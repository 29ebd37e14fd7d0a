package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.Main;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.login.Group;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Side menu built from the menu JSON in GlobalPreferences. All state is static, so the static
 * entry points work on the view most recently inflated by onCreateView. If setupMenu runs before
 * that, it throws a NullPointerException, which is caught and logged, and mMenuCreated stays
 * false.
 */
public class MainMenuFragment extends MeaFragment {
	
	private static final String TAG = "MainMenuFragment";
	
	/**
	 * True only after a setupMenu pass has finished without an exception; onDestroyView resets it.
	 */
	private static boolean mMenuCreated = false;
	private static LayoutInflater mLayoutInflater;
	private static View mLayoutView;
	private static FragmentController mFragmentController;
	private static String mName;
	/**
	 * Set when a rebuild is requested while the menu is shown; it is consumed when the status
	 * changes to hidden.
	 */
	private static boolean mUpdatePending;
	/**
	 * 0 means hidden and 1 means shown. It starts at 0, so rebuild requests run at once until a
	 * status is reported.
	 */
	private static int mStatus;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        // Initial Stuff
        mUpdatePending = false;
        mFragmentController = FragmentController.getInstance();
        mLayoutInflater = inflater;
        mLayoutView = inflater.inflate(R.layout.main_menu, container, false);                

        // Setting static width to view
		TextView tv = (TextView) mLayoutView.findViewById(R.id.menu_spacer);
		// The spacer gets 30% of the screen width, truncated to an int. For example, 1080 px gives
		// 324 px.
		tv.setWidth((int) (AppSettings.screenWidth * 0.3f));               

        return mLayoutView;
    }
        
    @Override
    public void onDestroyView() {
    	    	
		// Reset menuCreated variable
		mMenuCreated = false;
    	
        super.onDestroyView();
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread. With no activity the
     * request is dropped, not queued.
     */
    public static void updateMenuCounter() {
    	if (BasicActivity.mActivity != null) {
    	    BasicActivity.mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					counterUpdate();
				}
			});
    	}
    }

    /**
     * Rebuilds the menu on the UI thread.
     */
    public static void updateMenu() {
		if (BasicActivity.mActivity != null) {
			BasicActivity.mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setupMenu();
				}
			});
		}      
    }
    
    /**
     * This method creates the complete content of the menu and adds it dynamically. 
     * It also respects the user permissions. This method is usually only used from updateMenu().
     */
    public static void setupMenu() {
        // Any exception is only logged. The container may then be left partly filled, and
        // mMenuCreated and mUpdatePending keep their old values.
        try {
        	// Setting background color of ScrollView
    		mLayoutView.findViewById(R.id.menuScrollView).setBackgroundColor(GlobalPreferences.getInstance().getMenuBackgroundColor());
            
            // Setting background color of ItemContainer
    		LinearLayout menuItemContainer = (LinearLayout) mLayoutView.findViewById(R.id.menuItemContainer);
            menuItemContainer.setBackgroundColor(GlobalPreferences.getInstance().getMenuBackgroundColor());
            
            // Clear Layout
            menuItemContainer.removeAllViews();

            String json = GlobalPreferences.getInstance().getMenu();
            // Throws JSONException if the stored menu is not a JSON array, which aborts the whole
            // rebuild.
            JSONArray menu = new JSONArray(json);

            boolean sessionActive = Session.getInstance().isLoggedIn();

            /*
             * Loop through JSONArray, check if menu item can be displayed (taking permissions, guest status and meta fields into consideration)
             * If yes, display it
            */
            for (int IndexForMenuItems = 0; IndexForMenuItems < menu.length(); IndexForMenuItems++) {

                // An entry that is not an object throws a ClassCastException and ends the rebuild,
                // so no later items are added.
                JSONObject item = (JSONObject) menu.get(IndexForMenuItems);
                // 0 always shows the item, 1 shows it only to guests, 2 only to logged-in users. A
                // missing value counts as 0; any other value hides a group-less item.
                int visibility = item.optInt("visibility", 0);
                // Null only when there is no "groups" key. An empty array gives an empty list, so
                // the item goes to the permission branch and is shown to every logged-in user.
                List<String> groups = parseMenuItemGroups(item);
                boolean show = false;

                // if groups are defined a login is required
                if (groups == null) {
                    if (visibility == Const.MENU_VISIBILITY_FOR_ALL
                    // show only if not logged in
                    || (visibility == Const.MENU_VISIBILITY_FOR_LOGGED_OUT && !sessionActive)
                    // show only if logged in
                    || (visibility == Const.MENU_VISIBILITY_FOR_LOGGED_IN && sessionActive)
                    ) {
                        show = true;
                    }
                // user is logged in and matches the group criteria
                } else if (sessionActive && userHavePermissionForMenuItem(groups)) {
                    show = true;
                } else {
                    show = false;
                }

                if (show) {
                	
                    // The key becomes the view tag, which counterUpdate and the click listeners
                    // read back.
                    String key = item.optString("key", "NO_VALID_JSON");
                    String category = item.optString("type", "NO_VALID_JSON");
                    // Without a label, the raw JSON of the item is displayed.
                    String name = item.optString("label", item.toString());

                    // Adding the fetched layout to container
                    LinearLayout menuItem = (LinearLayout) mLayoutInflater.inflate(R.layout.main_menu_item, (ViewGroup)mLayoutView, false);                
                    menuItem.setBackgroundColor(GlobalPreferences.getInstance().getMenuBackgroundColor());
    
                    // Setting the view's tag as key for the key to be accessed better (in counterUpdate())
                    menuItem.setTag(key);
                    
                    // Setting text of menuItem
                    TextView viewText = (TextView) menuItem.findViewById(R.id.menu_item_text);
                    viewText.setTextColor(GlobalPreferences.getInstance().getMenuTextColor());
                    viewText.setText(name);
                    viewText.setSingleLine(true);
                    viewText.setEllipsize(TextUtils.TruncateAt.END);
                    
                        // Setting background dividerColor for menu items
                        View divider = menuItem.findViewById(R.id.menu_item_divider);
                        divider.setBackgroundColor(GlobalPreferences.getInstance().getMenuDividerColor());

                    // The item is added before its type is checked, so an unknown type is still
                    // shown but does nothing on click.
                    menuItemContainer.addView(menuItem);

                    // Adding listener to tab
                    if (category.equals("page")) {
                        setOnClickListenerForGenericPage(menuItem);
                    } else if (category.equals("feature")) {
                        mFragmentController.initFragmentName(key, name);
                        setOnClickListenerForStaticPage(menuItem, name);
                    } else if (category.equals("link")) {
                        setOnClickListenerForLink(menuItem,
                            item.optString("link_url", "NO_VALID_JSON"),
                            item.optString("link_extern", "NO_VALID_JSON"));
                    }
                }
            }

            // The imprint is always appended after the JSON items, so the container is never empty
            // at the divider step.
            addStaticContent(menuItemContainer);
            
            // Hide last divider
            LinearLayout lastItem = (LinearLayout) menuItemContainer.getChildAt(menuItemContainer.getChildCount()-1);
            if (lastItem != null) {
	            View divider = lastItem.findViewById(R.id.menu_item_divider);
	            divider.setVisibility(View.GONE);
            }
            
		    if (GlobalPreferences.getInstance().getMenuMeaLogoEnabled()) {
                  ImageView caldetraItem = (ImageView) mLayoutInflater.inflate(R.layout.main_menu_item_caldetra, (ViewGroup)mLayoutView, false);
        		    caldetraItem.setOnClickListener(new View.OnClickListener() {      			                                  	    			     
        			    @Override
        			    public void onClick(View v) {
        			    	 Uri uri = Uri.parse("http://event-app-vendor.example/");
        			         Intent i = new Intent(Intent.ACTION_VIEW,uri );
        			         BasicActivity.mActivity.startActivity(i);
        			    }
        		    });
			    	menuItemContainer.addView(caldetraItem);    		    
  			}
            
            // Update counters
            counterUpdate();

            // Only reached when the rebuild succeeded.
            mUpdatePending = false;
            
            // Menu was successfully created
            mMenuCreated = true;
            
            Log.d(TAG, "*** Menu successfully loaded ***");
        } catch (Exception e) {
            Log.e(TAG, "*** Menu could not be created ***");
        }
    }

    public static boolean isMenuCreated() {
        return mMenuCreated;
    }
    
    /**
     * When hidden, the menu is rebuilt now. When shown, the rebuild is deferred until it is
     * hidden. Any other status drops the request.
     */
    public static void requestMenuUpdate() {
    	if (mStatus == 0) {
    		// Menu hidden
        	updateMenu();
    	} else if (mStatus == 1) {
    		// Menu shown
    		mUpdatePending = true;
    	}
    }
    
    /**
     * Switching to 0 runs any deferred rebuild.
     */
    public static void setCurrentStatusInformation(int currentStatus) {
    	// 0 for hidden menu, 1 for shown menu
    	mStatus = currentStatus;
    	// Check if there's an update pending when menu gets hidden
    	if (mStatus == 0) {
        	checkMenuUpdatePending();
        	Log.d(TAG, "*** Menu hidden ***");
    	} 	else if (mStatus == 1) {
        	Log.d(TAG, "*** Menu shown ***");
    	}
    }
    
    public static int getCurrentStatus() {
    	return mStatus;
    }
    
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName=name;
	}
    
    /*
     * Sets badge number for each menu item
     * Menu items which should display a badge are:
     * 		news
     * 		chat
     * 		notes
     * 		planner
    */
	private static void counterUpdate() {
		LinearLayout menuItemContainer = (LinearLayout) BasicActivity.mActivity.findViewById(R.id.menuItemContainer);
		
		if (menuItemContainer == null) {
			return;
		}
		
		/*
		 *  Iterate through all menu items and referred the corresponding counter
		 */
		for (int i = 0; i < menuItemContainer.getChildCount(); i++) {
			View child = menuItemContainer.getChildAt(i);
			
	        /*
	         * Counter markup, should be shown on every tab 
	         */
            TextView counter = (TextView) child.findViewById(R.id.menu_item_counter);
            // Children without a counter view, such as the logo, are not coloured.
            if (counter != null) {
	             // Setting color of counter
	             counter.setTextColor(GlobalPreferences.getInstance().getCorporateContrastColor()); 
	             // Color badge with corporateColor
		 	     counter.getBackground().setColorFilter(GlobalPreferences.getInstance().getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            }
	
	        // Get key which references the menu item out of tag
			String key = (String) child.getTag();
			
			// Untagged children, such as the logo, are skipped. The "imprint" tag matches no
			// branch below.
			if (key == null) {
				continue;
			}
			
			/*
			 * Depending on the menu item's key, different preferences should be referred
			 */
	        if (key.equals("news")) {
	            // Every news row is loaded to count the unread ones.
	            int unreadNewsCounter = 0;
	            // Fetch all news and count unread entries
	            List<News> newsList = DatabaseController.getDaoSession().getNewsDao().queryBuilder().list();
	            for (int IndexForNews = 0; IndexForNews < newsList.size(); ++IndexForNews) {
	            	if (!newsList.get(IndexForNews).getIsRead()) {
	            		unreadNewsCounter++;
	            	}
	            }
	            if (counter != null && unreadNewsCounter > 0) {
	    			counter.setText(unreadNewsCounter + "");
	    			counter.setVisibility(View.VISIBLE);
                } else if (counter != null) {
	    			counter.setVisibility(View.INVISIBLE);
	    		}
	        } else if (key.equals("notes")) {            
	            // The long count is narrowed to int.
	            int noticesCount = (int) DatabaseController.getDaoSession().getNoteDao()
	                    .count();
	            if (counter != null && noticesCount > 0) {
	            	counter.setText(noticesCount + "");
	    			counter.setVisibility(View.VISIBLE);
	    		} else if (counter != null) {
	    			counter.setVisibility(View.INVISIBLE);
	    		}
	    	} else if (key.equals("planner")) {
	            int scheduleEntryCount = (int) DatabaseController.getDaoSession().getScheduleEntryDao().count();
	            int customScheduleEntries = (int) DatabaseController.getDaoSession().getCustomEventDao().count();
	        	// The badge shows both kinds of entry. For example, 3 schedule entries plus 2
	        	// custom events shows "5".
	        	scheduleEntryCount = scheduleEntryCount + customScheduleEntries;
	        	if (counter != null && scheduleEntryCount > 0) {
	                counter.setText("" + scheduleEntryCount);
	    			counter.setVisibility(View.VISIBLE);
	   			} else if (counter != null) {
	   				counter.setVisibility(View.INVISIBLE);
	   			}
            } else if (key.equals("chat")) {
				updateCounterWithKey(counter, "NEW_CHAT_MESSAGES");
            }
		}
	}

	/**
	 * Reads the count from private shared preferences; a missing key counts as 0. Any non-zero
	 * value is shown, including a negative one. INVISIBLE keeps the badge's space in the layout.
	 */
	private static void updateCounterWithKey(TextView counter, String preferencesKey) {
		SharedPreferences prefs = Main.getAppContext().getSharedPreferences("net.caldetra.meaPrefs", 0);
		int count = prefs.getInt(preferencesKey, 0);
		if (count != 0) {
			counter.setText("" + count);
			counter.setVisibility(View.VISIBLE);
		} else {
			counter.setVisibility(View.INVISIBLE);
		}
	}


	/*
     * Checks if "mUpdatePending" is true and performs update is necessary
     * This should only be the case if the menu should be updated while it's visible
    */
	private static void checkMenuUpdatePending() {
            if(mUpdatePending) {
            	updateMenu();
            }
	}
    

    /**
     * Returns null when there is no "groups" key; otherwise it returns each element's toString.
     * getJSONArray throws if the value is not an array, which aborts the rebuild.
     */
    private static List<String> parseMenuItemGroups(JSONObject menuItem) throws JSONException {
        List<String> list = new ArrayList<String>();

        if (!menuItem.has("groups")) {    	
            list = null;
            
        } else {
            JSONArray groups = menuItem.getJSONArray("groups");
            
            if (groups == null) {    	
                list = null;
            } else {
                
            int len = groups.length();
            
            for (int i=0; i<len; i++){
                list.add(groups.get(i).toString());
            }
        }
        }

        return list;
    }

    /**
     * Returns true for a null or empty list. Otherwise it is true as soon as any pair of user
     * group and item group passes checkGroupPermissions, and false if the user has no groups. It
     * reads login data, so it is only called with an active session.
     */
    private static boolean userHavePermissionForMenuItem(List<String> menuGroups) {
        boolean result = true;
        
        // If the menu item has no given permissions, it is allowed to be shown
        if (menuGroups == null || menuGroups.isEmpty()) {
            result = true;
        }
        /* Go through user's group definitions and check if there's a valid group with permissions to see 
         * the current menu item */
        else {
            result = false;
            Label:
            for (Group userGroup : Session.getInstance().getLoginData().getProfile().getGroups()) {
                for (String itemGroup : menuGroups) {
                    if (Session.getInstance().checkGroupPermissions(userGroup.getId(), itemGroup) ) {
                    	result = true;
                    	break Label;
                    } else {
                    	result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the fixed imprint item in the same way as a JSON item. On click, fragmentFactory
     * resolves its "imprint" tag.
     */
    private static void addStaticContent(LinearLayout menuItemContainer) {
        // Adding the fetched layout to container
        LinearLayout menuItem = (LinearLayout) mLayoutInflater.inflate(R.layout.main_menu_item, (ViewGroup) mLayoutView, false);
        
        // Set background color of container
        menuItem.setBackgroundColor(GlobalPreferences.getInstance().getMenuBackgroundColor());
        menuItem.setTag("imprint");
        String name = Utils.str(R.string.imprint, BasicActivity.mActivity);
        TextView viewText = (TextView) menuItem.findViewById(R.id.menu_item_text);
        viewText.setTextColor(GlobalPreferences.getInstance().getMenuTextColor());
        viewText.setText(name);
        viewText.setSingleLine(true);
        viewText.setEllipsize(TextUtils.TruncateAt.END);
        View divider = menuItem.findViewById(R.id.menu_item_divider);
        divider.setBackgroundColor(GlobalPreferences.getInstance().getMenuDividerColor());
        
        mFragmentController.initFragmentName("imprint", name);
        setOnClickListenerForStaticPage(menuItem, name);
        menuItemContainer.addView(menuItem, menuItemContainer.getChildCount());
    }

    /*
     * Generates the OnClickListener for a static tab
    */
    private static void setOnClickListenerForStaticPage(final View menuItem, final String name) {
		menuItem.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The tag is read when clicked, not when the listener is set.
				MeaFragment fragment = mFragmentController.fragmentFactory((String)menuItem.getTag());
				if (fragment != null) {
					fragment.setName(name);
					BasicActivity.mActivity.changeFragment(fragment, false);
				}
			}
		});    	
    }

    
    /*
     * OnClickListener for tabs which are no static ones
    */
    private static void setOnClickListenerForGenericPage(View menuItem) {
	menuItem.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {		
		BasicActivity.mActivity.changeToCustomPageFragment(new GenericCustomPageFragment((String)v.getTag()));		
	    }
	});

    }
    
    private static void setOnClickListenerForLink(View menuItem, final String linkUrl, final String linkExtern) {
        menuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {       
                    BasicActivity.mActivity.changeFragment(linkUrl, linkExtern);
            }
        });

    }
        
    /*
     * OnClickListener that downloads the data again and clears the cached pictures
    */
    private static void setOnClickListenerUpdateData(View menuItem) {
    	menuItem.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Returns to the first pager page, downloads the data again and deletes the cached
    			// pictures folder.
    			if (BasicActivity.mPager.getCurrentItem() != Const.MAIN_CONTENT_POSITION) {
    			BasicActivity.mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);
    			}
    			NetworkController.getInstance().downloadData();
    			ImageLoader.deleteFiles(AppSettings.rootDir	+ "/CashedPictures/", null);
    		}
        });
    }
    
    
    /*
     * OnClickListener that logs the user out
    */
    private static void setOnClickListenerForLogout(View menuItem) {
		menuItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the first pager page, ends the session and shows the login screen.
				if (BasicActivity.mPager.getCurrentItem() != Const.MAIN_CONTENT_POSITION) {
					BasicActivity.mPager.setCurrentItem(Const.MAIN_CONTENT_POSITION);
				}
				Session.getInstance().logout();
				BasicActivity.mActivity.changeFragment(new LoginFragment(), false);
			}
		});
    }

}
