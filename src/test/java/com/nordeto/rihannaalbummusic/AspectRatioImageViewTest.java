/*
 * Checks AspectRatioImageView's measuring in two ways: on a real album screen launched with
 * AlbumScreenTest's helpers, and on stand-alone views built from attribute sets. The view helper
 * gives each view a 200x100 bitmap, so its intrinsic aspect is 2:1. The measure helper reports the
 * result as "WxH" so that each case fits one assert. After each test, closeScreens ends whatever
 * the screen test helpers launched, since they keep their controllers in static lists.
 */
package com.nordeto.rihannaalbummusic;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The album header's size, and the view's measuring rules. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
   private final Application app = RuntimeEnvironment.getApplication();

   @After
   public void closeScreens() {
      AlbumScreenTest.closeAll();
   }

   @Test
   public void headerIsAsWideAsTheScreenAndAsHighAsTheImageAspectGives() throws Exception {
      AlbumScreenTest.bindCache();
      AlbumActivity screen = AlbumScreenTest.launch("Audio471013");
      // Running the started services lets the screen finish its startup work before the header is
      // measured.
      AlbumScreenTest.runStartedServices();
      View header = screen.findViewById(R.id.album_header);
      int width = ((View)header.getParent()).getWidth();
      assertEquals(width, header.getWidth());
      // The expected height is the width halved and rounded to the nearest pixel: a width of 480
      // gives 240, and 481 gives 240.5, which rounds to 241.
      assertEquals((int)(width * 64 / 128.0 + 0.5), header.getHeight()); // the 128x64 placeholder
   }

   private AspectRatioImageView view(String flags, String widthRatio, int relativeTo) {
      AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags);
      if(relativeTo != 0) {
         attrs.addAttribute(R.attr.relativeTo, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
      }
      AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
      view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
      return view;
   }

   private static String measure(View view, int width, int widthMode, int height, int heightMode) {
      view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
      return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
   }

   @Test
   public void matchesTheGivenWidthOrBothOrMeasuresPlainlyWithoutAnIntrinsicSize() {
      // Width 300 EXACTLY at 2:1 gives height 150. In the next case the exact height 200 sets the
      // width to 400 within the AT_MOST 1000. With both flags and both sizes exact, 300x100
      // becomes 200x100, the 2:1 size that fits both.
      assertEquals("300x150", measure(view("width", "1", 0), 300, EXACTLY, 1000, AT_MOST));
      assertEquals("400x200", measure(view("height", "1", 0), 1000, AT_MOST, 200, EXACTLY));
      assertEquals("200x100", measure(view("width|height", "1", 0), 300, EXACTLY, 100, EXACTLY));
      AspectRatioImageView plain = view("width|height", "1", 0);
      // A ColorDrawable has no intrinsic size, so the view takes the exact sizes it is given.
      plain.setImageDrawable(new ColorDrawable(0));
      assertEquals("300x77", measure(plain, 300, EXACTLY, 77, EXACTLY));
   }

   @Test
   public void aRatioOfTheRelativeToAncestorCapsTheSizeLessThePadding() {
      FrameLayout ancestor = new FrameLayout(app);
      // The ancestor carries the id that relativeTo names, so the view finds it by searching up
      // its parents.
      ancestor.setId(android.R.id.content);
      // Nothing here is laid out, so only the ancestor's layout params set the cap's base width.
      // The second assert changes just those params.
      ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
      FrameLayout parent = new FrameLayout(app);
      ancestor.addView(parent);
      AspectRatioImageView view = view("width", "0.5", android.R.id.content);
      view.setPadding(10, 0, 10, 0);
      parent.addView(view);
      // 400 * 0.5 - 20 of padding caps the width used for the height at 180: 90 high
      assertEquals("300x90", measure(view, 300, EXACTLY, 1000, AT_MOST));
      // a cap above the width given is not used: 280 wide, 140 high
      ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
      assertEquals("300x140", measure(view, 300, EXACTLY, 1000, AT_MOST));
   }
}
