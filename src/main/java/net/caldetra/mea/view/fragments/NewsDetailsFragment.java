/*
 * Shows one news item: its timestamp, title, teaser and body, with teaser and body rendered from
 * HTML, trailing newlines stripped and links opened through LinkMovementToWebView. The item comes
 * either from the constructor or, for deep links, from initDeepLinkParams, which loads it by id
 * from the offline database. onStart reports an error through errorHandling when no item is set.
 * Back navigation falls back to the news list when the back stack is empty.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.OfflineData;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.util.HtmlTagHandler;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.view.activities.BasicActivity;

public class NewsDetailsFragment extends net.caldetra.mea.view.fragments.MeaFragment{

    private static final String mTAG = "Mea NewsDetailsFragment";
    private net.caldetra.mea.model.greenDao.News mNews;

    /**
     * Static, so every instance shares one name through getName and setName.
     */
    private static String mName;

    public NewsDetailsFragment(net.caldetra.mea.model.greenDao.News news){
        mNews = news;
    }

    /**
     * Leaves mNews null until initDeepLinkParams loads an item.
     */
    public NewsDetailsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        View layout = inflater.inflate(R.layout.news_detail, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return layout;
    }

    public void onStart(){
        Log.d(mTAG, "onStart");
        if(MainMenuFragment.isMenuCreated() == false){
            MainMenuFragment.setupMenu();
        }
        if(mNews != null){

            GA.getInstance().trackScreen("News Detail " + mNews.getTitle(), getActivity().getApplicationContext());

            setTitle(mNews.getTitle());
            enableBackButton();

            TextView tvNewsTimestamp = (TextView) getView().findViewById(R.id.tvNewsDetailsTimestamp);

            tvNewsTimestamp.setTextColor(mGlobalPreferences.getCorporateColor());
            // The stored timestamp must match yyyy-MM-dd HH:mm:ss. It is shown as day, full month
            // name, year and time in the default locale. A ParseException hides the field.
            try {

                String newsTimestamp = mNews.getTimestamp();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy HH:mm");
                Date date = null;
                date = format.parse(newsTimestamp);
                String datum = dateFormat.format(date);
                tvNewsTimestamp.setText(datum.concat("\n"));
            } catch (ParseException e) {
                e.printStackTrace();
                tvNewsTimestamp.setVisibility(View.GONE);
            }

            TextView tvNewsTitle = (TextView) getView().findViewById(R.id.tvNewsDetailsTitle);
            tvNewsTitle.setText(mNews.getTitle());
            tvNewsTitle.setTextColor(mGlobalPreferences.getContentTextColor());
            //Remove all trailing return characters
            CharSequence trimmedTeaser = Html.fromHtml(mNews.getTeaser(), null, new HtmlTagHandler());
            // Html.fromHtml can end its output with newline characters, for example after
            // paragraph tags. Each trailing '\n' is removed, so "Text\n\n" becomes "Text".
            if (trimmedTeaser.length() != 0) {
                while (trimmedTeaser.length() > 0 && trimmedTeaser.charAt(trimmedTeaser.length() - 1) == '\n') {
                    trimmedTeaser = trimmedTeaser.subSequence(0, trimmedTeaser.length() - 1);
                }
            }

            TextView tvNewsTeaser = (TextView) getView().findViewById(R.id.tvNewsDetailsTeaser);
            tvNewsTeaser.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            tvNewsTeaser.setText(trimmedTeaser);
            tvNewsTeaser.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));
            tvNewsTeaser.setTextColor(mGlobalPreferences.getContentTextColor());

            // The body view is only filled when the news has text; otherwise it keeps its layout
            // content.
            if(mNews.getText().length() > 0){
                //Remove all trailing return characters
                CharSequence trimmedContent = Html.fromHtml(mNews.getText(), null, new HtmlTagHandler());
                while (trimmedContent.length() > 0 && trimmedContent.charAt(trimmedContent.length() - 1) == '\n') {
                    trimmedContent = trimmedContent.subSequence(0, trimmedContent.length() - 1);
                }


                TextView tvNewsText = (TextView) getView().findViewById(R.id.tvNewsDetailsText);
                tvNewsText.setLinkTextColor(mGlobalPreferences.getCorporateColor());
                tvNewsText.setText(trimmedContent);
                tvNewsText.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));
                tvNewsText.setTextColor(mGlobalPreferences.getContentTextColor());
            }
        } else {
            errorHandling(R.string.newsNotExists);
        }
        super.onStart();
    }

    @Override
    protected void handleBackButton() {
        // With nothing on the back stack, back replaces this screen with the news list instead of
        // leaving it.
        if(getFragmentManager().getBackStackEntryCount() == 0)  {
            ((BasicActivity) getActivity()).changeFragment(new NewsFragment(), false);
        } else  {
            super.handleBackButton();
        }
    }

    /**
     * Splits the deep-link path on "/" and parses the second segment as the news id. For example,
     * "news/42" loads id 42 and returns true. With a single segment it returns false, and a
     * non-numeric id logs a warning and returns false. It returns true even if no row exists,
     * which leaves mNews null so onStart shows the error.
     */
    @Override
    public boolean initDeepLinkParams(String params) {
        boolean paramsLoaded = false;
        String [] splittedUrl = params.split("/");

        if(splittedUrl.length > 1){
            long newsID;

            try{
                newsID = Long.parseLong(splittedUrl[1]);
            } catch(Exception e){
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
                return paramsLoaded;
            }

            mNews = OfflineData.mDaoSession.getNewsDao().load(newsID);
            paramsLoaded = true;
        }

        return paramsLoaded;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
