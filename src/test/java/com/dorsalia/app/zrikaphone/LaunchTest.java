/*
 * Checks the launched screen and two pieces of app setup, each test with a fresh AppHost and its
 * server. The launch test resolves the package's launcher intent, waits for the track list to
 * fill, inspects the toolbar title, controls and views, and then checks that destroying the screen
 * detaches the list's adapter. The other tests read Glide's decode format by reflection and
 * measure an AspectRatioImageView under several adjust modes and measure specs.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().withServer();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void launcherShowsTrackRowsAndControls() {
        // The launcher entry of the manifest must resolve to Audio222052.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audio222052.class.getName(), launch.getComponent().getClassName());
        ActivityController<Audio222052> controller = host.launch(launch);
        Audio222052 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows arrive after loading, so the host is pumped until at least five are there.
        host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() >= 5);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar) != null && activity.findViewById(R.id.contentAdLayout) != null);

        // Destroying the screen must leave the DetachingRecyclerView without an adapter.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() {
        Glide glide = Glide.get(host.app);
        // getDecodeFormat is not called directly here, so it is reached by reflection; ARGB_8888
        // is expected from the module the manifest names.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // A 200x100 drawable: height follows width, width follows height, or both fit the space.
        assertMeasures("height", null, null, 300, true, 1000, false, 300, 150);
        assertMeasures("width", null, null, 1000, false, 100, true, 200, 100);
        // Both bounded by 300: width takes 300, and half of it, 150, fits the height bound.
        assertMeasures("height|width", null, null, 300, false, 300, false, 300, 150);
        // The ancestor with the id caps the width at half its 400 px.
        assertMeasures("height|width", "@id/recycler", "0.5", 1000, false, 1000, false, 200, 100);
        // No ancestor up to the window's root has the id: nothing caps the space.
        assertMeasures("height|width", "@id/seekbar", "0.5", 1000, false, 1000, false, 1000, 500);
    }

    private void assertMeasures(String adjust, String parentId, String widthRatio, int width, boolean exactWidth,
                                int height, boolean exactHeight, int expectedWidth, int expectedHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(host.app);
        parent.setId(R.id.recycler);
        parent.addView(view);
        // Putting the parent into an activity's window lets the view search its ancestors up to
        // the root; the 400 by 400 layout params set the size the ratio is taken of.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent, new FrameLayout.LayoutParams(400, 400));
        // A bound that is not exact is passed as AT_MOST, so the view may come out smaller than
        // it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, exactWidth ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, exactHeight ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        assertEquals(adjust + " width", expectedWidth, view.getMeasuredWidth());
        assertEquals(adjust + " height", expectedHeight, view.getMeasuredHeight());
    }
}
