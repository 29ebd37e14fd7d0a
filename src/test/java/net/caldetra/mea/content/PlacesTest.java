package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.activities.ImageActivity;
import net.caldetra.mea.view.customViews.POIImageView;
import net.caldetra.mea.view.customViews.TouchImageView;
import net.caldetra.mea.view.fragments.PointsOfInterestFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** F8 products by beacon distance, F9 venue map. */
public class PlacesTest extends ContentBase {

    @Test
    public void venueMapZoomsToAPointAndFollowsItsLink() {
        startAsGuest();
        PointsOfInterestFragment map = open("Venue map", PointsOfInterestFragment.class);
        ListView list = map.getView().findViewById(R.id.poiListView);
        POIImageView image = map.getView().findViewById(R.id.poiImageView);
        View popUp = map.getView().findViewById(R.id.roundedLayout);
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 128);
        tapRow(list, 3);
        idle(1500);
        assertEquals("Cloakroom has no link", View.INVISIBLE, popUp.getVisibility());
        tapRow(list, 1);
        idle(2500);
        Transformation zoom = new Transformation();
        image.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), zoom);
        float[] matrix = new float[9];
        zoom.getMatrix().getValues(matrix);
        assertEquals(3f, matrix[Matrix.MSCALE_X], 0.01f);
        assertEquals(View.VISIBLE, popUp.getVisibility());
        touch((View) popUp.getParent());
        waitFor(() -> visibleFragment() instanceof ScheduleFragment);
    }

    @Test
    public void venueMapInLandscapeShowsTheWholePicture() {
        startAsGuest();
        open("Venue map", PointsOfInterestFragment.class);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity full = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        TouchImageView picture = (TouchImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 128);
    }
}
