/*
 * Shows three switchable panels (imprint, policy and realization), each in its own scroll view,
 * plus a contact text and two buttons that open websites. mCurrentSelection holds the active
 * panel: initDeepLinkParams may set it before onStart, and the tab click listeners set it
 * afterwards. After each change, radioButtonPress restyles the three tabs and updateView shows the
 * matching scroll view and hides the other two. Colors for text, links, tabs and buttons all come
 * from mGlobalPreferences.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class ImprintFragment extends MeaFragment {
    private static final String TAG = "Mea ImprintFragment";

    /**
     * updateView makes at most one of these three visible at a time.
     */
    private ScrollView mImprintScrollView;
    private ScrollView mPolicyScrollView;
    private ScrollView mRealizationScrollView;

    /**
     * Static, so every instance shares one name.
     */
    private static String mName;

    /**
     * Starts on the imprint panel unless a deep link picks another one before onStart.
     */
    private int mCurrentSelection = Const.SHOW_IMPRINT;

    private LinearLayout mSelectionRadioGroup;
    private MeaLightTextView mRadioButtonImprint;
    private MeaLightTextView mRadioButtonPolicy;
    private MeaLightTextView mRadioButtonRealization;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View layout = inflater.inflate(R.layout.imprint, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return layout;

    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        if(!MainMenuFragment.isMenuCreated()){
            MainMenuFragment.setupMenu();
        }

        mGoogleAnalytics.trackScreen("Imprint", getActivity().getApplicationContext());
        // The title uses the same string as the imprint tab label.
        setTitle(R.string.imprint_button);

        mImprintScrollView = (ScrollView) getView().findViewById(R.id.imprint_sv);
        mPolicyScrollView = (ScrollView) getView().findViewById(R.id.policy_sv);
        mRealizationScrollView = (ScrollView) getView().findViewById(R.id.realization_sv);

        //Imprint
        TextView imprintText = (TextView) getView().findViewById(R.id.imprintText);
        imprintText.setLinkTextColor(mGlobalPreferences.getCorporateColor());
        // Imprint and policy texts come from the global preferences through Utils.prepareContent;
        // link taps are handled by LinkMovementToWebView, which receives the fragment manager.
        imprintText.setText(Utils.prepareContent(mGlobalPreferences.getImprint()));
        imprintText.setTextColor(mGlobalPreferences.getContentTextColor());
        imprintText.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));

        //Policy
        TextView policyText = (TextView) getView().findViewById(R.id.policyText);
        policyText.setLinkTextColor(mGlobalPreferences.getCorporateColor());
        policyText.setText(Utils.prepareContent(mGlobalPreferences.getPolicy()));
        policyText.setTextColor(mGlobalPreferences.getContentTextColor());
        policyText.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));

        //Contact
        String contactContent = mResources.getString(R.string.contactText) + "<br><br>" + AppSettings.appVersion;
        TextView contactText = (TextView) getView().findViewById(R.id.contactTextView);
        contactText.setLinkTextColor(mGlobalPreferences.getCorporateColor());
        // The contact string and the app version are joined with two HTML line breaks, which
        // Html.fromHtml turns into spacing between them.
        contactText.setText(Html.fromHtml(contactContent));
        contactText.setTextColor(mGlobalPreferences.getContentTextColor());
        contactText.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));

        //Vendor website button
        MeaRegularTextView caldetraButton = (MeaRegularTextView) getView().findViewById(R.id.caldetraButton);
        // SRC_ATOP paints the color only where the drawable is opaque, so the button keeps its
        // shape but takes the corporate color.
        caldetraButton.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        caldetraButton.setTextColor(mGlobalPreferences.getCorporateContrastColor());
        caldetraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = new WebViewFragment("http://www.vendor.example", true);
                // Replaces the content of mainView with a web view and adds it to the back stack
                // under WEB_VIEW, so Back returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
            }
        });

        //Product website button
        MeaRegularTextView meaButton = (MeaRegularTextView) getView().findViewById(R.id.meaButton);
        meaButton.setTextColor(mGlobalPreferences.getCorporateContrastColor());
        meaButton.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        meaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = new WebViewFragment("http://www.product.example", true);
                // Same navigation as the vendor button, for the product website.
                getFragmentManager().beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
            }
        });

        //Selection Tabs (Radio Buttons)
        mSelectionRadioGroup = (LinearLayout) getView().findViewById(R.id.imprintRadioGroup);
        // The tab container gets the same SRC_ATOP tint as the buttons.
        mSelectionRadioGroup.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

        mRadioButtonImprint = (MeaLightTextView) getView().findViewById(R.id.radioImprint);
        mRadioButtonImprint.setText(mResources.getString(R.string.imprint_button));
        // Long labels are cut to one line with an ellipsis at the end; the other two tabs get the
        // same setup.
        mRadioButtonImprint.setEllipsize(TextUtils.TruncateAt.END);
        mRadioButtonImprint.setSingleLine(true);

        mRadioButtonPolicy = (MeaLightTextView) getView().findViewById(R.id.radioPolicy);
        mRadioButtonPolicy.setText(mResources.getString(R.string.policy_button));
        mRadioButtonPolicy.setEllipsize(TextUtils.TruncateAt.END);
        mRadioButtonPolicy.setSingleLine(true);

        mRadioButtonRealization = (MeaLightTextView) getView().findViewById(R.id.radioRealization);
        mRadioButtonRealization.setText(mResources.getString(R.string.realization_button));
        mRadioButtonRealization.setEllipsize(TextUtils.TruncateAt.END);
        mRadioButtonRealization.setSingleLine(true);

        mRadioButtonImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab sets the selection first, since radioButtonPress and updateView both
                // read it.
                mCurrentSelection = Const.SHOW_IMPRINT;
                radioButtonPress();
                updateView();
            }
        });
        mRadioButtonPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentSelection = Const.SHOW_POLICY;
                radioButtonPress();
                updateView();
            }
        });
        mRadioButtonRealization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentSelection = Const.SHOW_REALIZATION;
                radioButtonPress();
                updateView();
            }
        });

        //set view visibility
        radioButtonPress();
        // Runs after radioButtonPress, so the starting selection, possibly set by a deep link,
        // shows in both the tabs and the panels.
        updateView();

        super.onStart();
    }

    /**
     * update the visibility of the views
     */
    public void updateView() {
        Log.d(TAG, "updateView");

        // All three panels are hidden first, so at most one is visible afterwards; a selection
        // matching none of the constants leaves all three hidden.
        mImprintScrollView.setVisibility(View.GONE);
        mPolicyScrollView.setVisibility(View.GONE);
        mRealizationScrollView.setVisibility(View.GONE);

        if (mCurrentSelection == Const.SHOW_IMPRINT) {
            mImprintScrollView.setVisibility(View.VISIBLE);
        } else if (mCurrentSelection == Const.SHOW_POLICY) {
            mPolicyScrollView.setVisibility(View.VISIBLE);
        } else if (mCurrentSelection == Const.SHOW_REALIZATION) {
            mRealizationScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean initDeepLinkParams(String query) {
        // Example: "imprint/policy" selects the policy panel, "imprint/realization" the
        // realization panel, and any other second part the imprint panel.
        String[] deepLinkPath = query.split("/");
        // A path with no second part leaves the selection unchanged.
        if(deepLinkPath.length > 1){
            if(deepLinkPath[1].equals("policy")){
                mCurrentSelection = Const.SHOW_POLICY;
            }
            else if(deepLinkPath[1].equals("realization")){
                mCurrentSelection = Const.SHOW_REALIZATION;
            }
            else{
                mCurrentSelection = Const.SHOW_IMPRINT;
            }
        }
        // Every query is accepted.
        return true;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    private void radioButtonPress() {
        // The selected tab gets contrast text on the corporate color; each other tab gets
        // corporate-colored text on the background color.
        if (mCurrentSelection == Const.SHOW_IMPRINT) {
            mRadioButtonImprint.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            // The outer tabs use rounded-edge drawables, left for imprint and right for
            // realization; the tint comes after setBackgroundResource because it applies to
            // whatever drawable getBackground returns at that moment.
            mRadioButtonImprint.setBackgroundResource(R.drawable.radio_button_round_edges_left_checked);
            mRadioButtonImprint.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

            mRadioButtonPolicy.setTextColor(mGlobalPreferences.getCorporateColor());
            // The middle policy tab uses a flat background color, with no drawable to tint.
            mRadioButtonPolicy.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

            mRadioButtonRealization.setTextColor(mGlobalPreferences.getCorporateColor());
            mRadioButtonRealization.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
            mRadioButtonRealization.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        } else if (mCurrentSelection == Const.SHOW_POLICY) {
            // Policy selected: both outer tabs take their unchecked drawables.
            mRadioButtonImprint.setTextColor(mGlobalPreferences.getCorporateColor());
            mRadioButtonImprint.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
            mRadioButtonImprint.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            mRadioButtonPolicy.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            mRadioButtonPolicy.setBackgroundColor(mGlobalPreferences.getCorporateColor());

            mRadioButtonRealization.setTextColor(mGlobalPreferences.getCorporateColor());
            mRadioButtonRealization.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
            mRadioButtonRealization.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        } else if (mCurrentSelection == Const.SHOW_REALIZATION) {
            // Realization selected: only the right tab uses its checked drawable.
            mRadioButtonImprint.setTextColor(mGlobalPreferences.getCorporateColor());
            mRadioButtonImprint.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
            mRadioButtonImprint.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            mRadioButtonPolicy.setTextColor(mGlobalPreferences.getCorporateColor());
            mRadioButtonPolicy.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

            mRadioButtonRealization.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            mRadioButtonRealization.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
            mRadioButtonRealization.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
