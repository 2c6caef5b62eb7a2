/*
 * Resolves the launch intent through the package manager and builds the activity it names through
 * Robolectric's full setup. It then measures, lays out, prints and draws the window's decor view,
 * in that order. A Host is created before the activity and closed at the very end, and its run()
 * is called between setup and layout.
 */
package com.mivorio.dev442089.app510882;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, from the MAIN/LAUNCHER intent of the manifest, prints the text
 * the screen shows and writes a picture of it to target/screen.png. Run it with
 * `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    Host host = new Host();
    // The intent is built from the application's own package name, so it names whichever activity
    // the manifest marks as MAIN/LAUNCHER.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> screen =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() drives the activity through create, start, resume and becoming visible, so its views
    // exist and are attached before layout.
    Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
    host.run();
    View root = activity.getWindow().getDecorView();
    // EXACTLY specs force a 480 by 800 size whatever the content asks for, and layout uses the
    // same box, so the drawing fills the bitmap exactly.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    print(root, "");
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    // Under native graphics mode, draw puts real pixels into the bitmap.
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: target/screen.png");
    host.close();
  }

  /**
   * Walks the tree depth first, adding two spaces of indent per level, so a TextView two levels
   * below the root prints after four spaces. A view that is not VISIBLE is skipped together with
   * its whole subtree, and TextViews with empty text print nothing while their children are still
   * visited.
   */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
