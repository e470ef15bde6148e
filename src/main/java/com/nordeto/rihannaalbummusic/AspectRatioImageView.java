/*
 * Sizes an image view to keep its drawable's aspect ratio, and can also bound it by a fraction of
 * an enclosing view's size. The constructor reads the flags, ancestor id and ratios from XML
 * attributes into final fields. onMeasure takes the offered size minus padding and shrinks it to
 * the ancestor's scaled size if one applies. It then turns the drawable's intrinsic proportions
 * into EXACTLY specs for super.onMeasure. With no drawable, neither flag set, or a non-positive
 * intrinsic size on a needed axis, the original specs pass through unchanged.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   private final double widthRatio;
   private final double heightRatio;
   private final int relativeToId;
   private final boolean matchWidth;
   private final boolean matchHeight;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // aspectFlags is a bit set: bit 1 sets matchWidth and bit 2 sets matchHeight. When both are
      // set, the image is fitted inside both dimensions.
      this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
      this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
      // -1 means no ancestor is used; any other id is compared with getId of each parent up the
      // tree.
      this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
      // All values are copied into fields before the TypedArray is recycled, since it must not be
      // read afterwards.
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
      int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
      double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
      // The ancestor is consulted only when an id is set and at least one ratio differs from 1.0.
      if(this.relativeToId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // walk up the view ancestors looking for the view whose size caps this one
         for(ViewParent vp = this.getParent(); vp instanceof View; vp = vp.getParent()) {
            View relativeTo = (View)vp;
            if(relativeTo.getId() == this.relativeToId) {
               ViewGroup.LayoutParams lp = relativeTo.getLayoutParams();
               if(lp != null) {
                  double widthCap;
                  // A positive layout width is a fixed size and is used directly; MATCH_PARENT and
                  // WRAP_CONTENT are negative, so the ancestor's last measured width is used,
                  // which may come from an earlier pass or be 0.
                  if(lp.width > 0) {
                     widthCap = (double)lp.width;
                  } else {
                     widthCap = (double)relativeTo.getMeasuredWidth();
                  }

                  widthCap *= this.widthRatio;
                  // Example: ancestor width 800, widthRatio 0.5 and 20 px padding give a cap of
                  // 800*0.5-20 = 380.
                  widthCap -= (double)paddingWidth;
                  double heightCap;
                  if(lp.height > 0) {
                     heightCap = (double)lp.height;
                  } else {
                     heightCap = (double)relativeTo.getMeasuredHeight();
                  }

                  heightCap *= this.heightRatio;
                  heightCap -= (double)paddingHeight;
                  // A cap of 0 or less is ignored, and a cap only lowers the size: with a cap of
                  // 380, an offered 600 becomes 380 while 300 stays.
                  if(widthCap > 0.0D && w > widthCap) {
                     w = widthCap;
                  }

                  if(heightCap > 0.0D && h > heightCap) {
                     h = heightCap;
                  }
               }
               break;
            }
         }
      }

      Drawable drawable = this.getDrawable();
      if(drawable != null) {
         if(this.matchWidth && this.matchHeight) {
            double picWidth = (double)drawable.getIntrinsicWidth();
            double picHeight = (double)drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so they fall back to default
            // measuring.
            if(picWidth <= 0.0D || picHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // The smaller scale fits both bounds: 1000x800 available with a 400x300 image gives
            // min(2.5, 2.67) = 2.5, so 1000x750 plus padding.
            double scaleFactor = Math.min(Math.abs(w / picWidth), Math.abs(h / picHeight));
            // Adding 0.5 rounds to the nearest pixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaleFactor * picWidth + 0.5D) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(scaleFactor * picHeight + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
         } else if(this.matchWidth) {
            double picWidth = (double)drawable.getIntrinsicWidth();
            if(picWidth <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            // Height follows width: 600 available with a 400x300 image gives 600*300/400 + 0.5 =
            // 450.5, truncated to 450.
            double scaledHeight = w * drawable.getIntrinsicHeight() / picWidth + 0.5D;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
         } else if(this.matchHeight) {
            double picHeight = (double)drawable.getIntrinsicHeight();
            if(picHeight <= 0.0D) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }

            double scaledWidth = h * drawable.getIntrinsicWidth() / picHeight + 0.5D;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)scaledWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}
