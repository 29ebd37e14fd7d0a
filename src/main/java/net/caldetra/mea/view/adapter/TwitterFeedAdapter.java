/*
 * Turns an array of tweets into list rows whose layout alternates by position, showing the tweet
 * text rendered from HTML with tappable links and a caption of author name and time, coloured from
 * the shared preferences.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.TwitterMessage;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.customViews.RoundedImageView;

public class TwitterFeedAdapter extends ArrayAdapter<TwitterMessage> {

	private GlobalPreferences mGlobalPreferences;
	
	private final Context context;
	  private final TwitterMessage[] feeds;

	  /**
	   * The array goes to ArrayAdapter, which derives the row count from it, and is also kept in
	   * feeds, which getView reads by position.
	   */
	  public TwitterFeedAdapter(Context context, TwitterMessage[] values) {
	    super(context,  R.layout.item_twitter_odd, values);
		this.mGlobalPreferences = GlobalPreferences.getInstance();
	    this.context = context;
	    this.feeds = values;
	  }


	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // A new row is inflated on every call and convertView is not reused; for odd positions a
	    // second inflation with the even layout takes its place, so position 0 uses
	    // item_twitter_odd and position 1 item_twitter_even.
	    View rowView = inflater.inflate(R.layout.item_twitter_odd, parent, false);
	    if(position%2!=0) {
	    	rowView = inflater.inflate(R.layout.item_twitter_even, parent, false);
	    }

	    TextView feedText = (TextView) rowView.findViewById(R.id.feedText);
	    TextView timeText = (TextView) rowView.findViewById(R.id.feedTimeText);
	    feedText.setTextColor(this.mGlobalPreferences.getContentTextColor());
	    timeText.setTextColor(this.mGlobalPreferences.getContentTextColor());
	    
	    RoundedImageView imageView = (RoundedImageView) rowView.findViewById(R.id.icon);
	    imageView.setBorderColor(this.mGlobalPreferences.getCorporateColor());

	    feedText.setText(Html.fromHtml(feeds[position].getText()));
	    feedText.setLinkTextColor(this.mGlobalPreferences.getCorporateColor());
	    // LinkMovementMethod lets the links produced by Html.fromHtml react to taps.
	    feedText.setMovementMethod(LinkMovementMethod.getInstance());
	    timeText.setText(feeds[position].getUser().getName()+", "+feeds[position].getTime());
	    imageView.setImageBitmap(feeds[position].getUser().getBitmap());

	    return rowView;
	  }
}
