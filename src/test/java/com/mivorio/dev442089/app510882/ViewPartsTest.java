/*
 * Checks AspectRatioImageView sizing of a 200 by 100 drawable under AT_MOST limits, with and
 * without a capping ancestor. It also checks that DetachingRecyclerView drops its adapter when
 * removed from the window. Finally it checks that the manifest declares exactly one Glide module,
 * a GlideConfiguration.
 */
package com.mivorio.dev442089.app510882;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {
  /**
   * JUnit makes a new instance per test, so each test gets a fresh activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private AspectRatioImageView imageView(String widthRatio, String ancestor) {
    // Attributes are given as strings, as a layout file would give them, with the ancestor as a
    // resource reference.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectRatioFlags, "heightFollowsWidth|widthFollowsHeight")
        .addAttribute(R.attr.widthRatio, widthRatio)
        .addAttribute(R.attr.ratioAncestor, ancestor)
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    ShapeDrawable drawable = new ShapeDrawable();
    // The drawable's intrinsic size sets a 2:1 width to height ratio.
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(View view, int width, int height) {
    // AT_MOST gives upper bounds only, so the view picks its size inside them.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
  }

  @Test
  public void aspectRatioImageViewScalesTheDrawableToFitBothLimits() {
    AspectRatioImageView view = imageView("1.0", "@android:id/content");
    measure(view, 600, 200);
    // At 600 wide the height would be 300, above the 200 limit, so the height binds and the width
    // follows at 2 × 200 = 400.
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewFollowsItsAncestorsCap() {
    AspectRatioImageView view = imageView("0.5", "@android:id/content");
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
    FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent);
    parent.addView(view);
    measure(view, 600, 200);
    // The ancestor's 300 px at ratio 0.5 caps the width at 150, so the height follows at 75.
    assertEquals(150, view.getMeasuredWidth());
    assertEquals(75, view.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewInAWindowWithoutItsAncestorKeepsItsLimits() {
    // No view in the window has button1's id, so nothing caps the width and it stays 400.
    AspectRatioImageView view = imageView("0.5", "@android:id/button1");
    activity.setContentView(view);
    measure(view, 600, 200);
    assertEquals(400, view.getMeasuredWidth());
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
    recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      }

      @Override
      public int getItemCount() {
        return 1;
      }
    });
    // Setting the content view attaches the recycler to the window, so removing it right after
    // detaches it.
    activity.setContentView(recycler);
    ((ViewGroup) recycler.getParent()).removeView(recycler);
    assertNull(recycler.getAdapter());
  }

  @Test
  public void glideFindsGlideConfigurationInTheManifest() {
    List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
    assertEquals(1, modules.size());
    assertTrue(modules.get(0) instanceof GlideConfiguration);
  }
}
