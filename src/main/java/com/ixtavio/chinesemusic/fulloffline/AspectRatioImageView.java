/*
 * Sizes an ImageView so its box keeps the drawable's aspect ratio. The fixedSize flags choose
 * whether the available width, the available height or both are filled, and the available space
 * can be capped to a fraction of a chosen ancestor's size. The constructor reads the attributes
 * once into final fields, and onMeasure turns them into EXACTLY measure specs that it hands to
 * ImageView's own measuring. With no drawable, no flags, or a drawable whose needed intrinsic size
 * is not positive, the incoming specs are passed on unchanged.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView {
   private final boolean heightFixed;
   private final double heightRatio;
   private final int parentId;
   private final boolean widthFixed;
   private final double widthRatio;

   public AspectRatioImageView(Context context, AttributeSet attributeSet) {
      this(context, attributeSet, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
      super(context, attributeSet, defStyle);
      // Unset attributes default to no fixed side, no ancestor (-1) and ratios of 1.0.
      TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
      // Bit 1 keeps the measured width, bit 2 keeps the measured height
      this.widthFixed = (attributes.getInt(R.styleable.AspectRatioImageView_fixedSize, 0) & 1) == 1;
      this.heightFixed = (attributes.getInt(R.styleable.AspectRatioImageView_fixedSize, 0) & 2) == 2;
      this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
      this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      attributes.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
      int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
      // The spec size is taken whatever its mode, minus padding, so these are the limits for the
      // image content alone.
      double maxWidth = (double)View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double maxHeight = (double)View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      // Limit the available size to a fraction of the ancestor with the configured id
      if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
         // Walks up from the direct parent to the first ancestor whose id matches. If the walk
         // reaches a non-View parent first, no cap is applied, and ratios of exactly 1.0 on both
         // sides skip the search entirely.
         View view = (View)this.getParent();
         while (view != null) {
            if (view.getId() != this.parentId) {
               view = view.getParent() instanceof View ? (View)view.getParent() : null;
               continue;
            }
            limitToParent : {
               ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
               if (layoutParams == null) break limitToParent;
               // A positive layout width is an explicit pixel size; MATCH_PARENT and WRAP_CONTENT
               // are negative, so the measured width is used instead. Example: measured width
               // 1000, widthRatio 0.5 and padding 20 give a cap of 480.
               double parentWidth = layoutParams.width > 0 ? layoutParams.width * this.widthRatio - horizontalPadding : view.getMeasuredWidth() * this.widthRatio - horizontalPadding;
               double parentHeight = layoutParams.height > 0 ? layoutParams.height * this.heightRatio - verticalPadding : view.getMeasuredHeight() * this.heightRatio - verticalPadding;
               // The cap can only shrink the available size, and a non-positive cap is ignored.
               if (parentWidth > 0.0 && maxWidth > parentWidth) {
                  maxWidth = parentWidth;
               }
               if (!(parentHeight > 0.0) || !(maxHeight > parentHeight)) break limitToParent;
               maxHeight = parentHeight;
            }
            break;
         }
      }
      Drawable drawable = this.getDrawable();
      if (drawable != null) {
         if (this.widthFixed && this.heightFixed) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               return;
            }
            // Fits inside both limits: 300x200 available with a 100x50 drawable gives scale min(3,
            // 4) = 3, so the content box is 300x150 plus padding.
            double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
            // Adding 0.5 before the int cast rounds to the nearest pixel.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY));
            return;
        }
         if (this.widthFixed) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0) {
               // Width keeps the incoming spec, and height is the drawable height scaled by
               // available width over drawable width, e.g. 50 * 300 / 100 = 150, plus vertical
               // padding.
               super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() * maxWidth / intrinsicWidth + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY));
               return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         }
         if (this.heightFixed) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0) {
               // Mirrors the width case: width is derived from the available height, and the
               // height spec passes through.
               super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * maxHeight / intrinsicHeight + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
               return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}
