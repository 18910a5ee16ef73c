/*
 * Sizes an ImageView so its content box follows the drawable's aspect ratio, as chosen by layout
 * attributes. The constructor reads the attributes once into final fields. onMeasure then works
 * out the space left after padding and may shrink it to a fraction of a named ancestor's size. It
 * then passes super.onMeasure an EXACTLY spec computed from the drawable's intrinsic size. With no
 * drawable, or a drawable lacking an intrinsic size on the needed axis, measuring falls back to
 * plain ImageView behaviour.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the ancestor's size used as a cap. Both default to 1.0, and while both stay 1.0
     * the ancestor lookup is skipped even when an id is set.
     */
    private final double parentWidthRatio;
    private final double parentHeightRatio;
    private final int constraintParentId;

    public AspectRatioImageView(Context context, AttributeSet attributeset) {
        this(context, attributeset, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        // Attributes are read only here into final fields, so later attribute changes need a new
        // view.
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 adjusts height and bit 2 adjusts width. Both
        // bits means fit inside both bounds. The default 0 leaves normal ImageView measuring.
        adjustHeight = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor constraint, and the ancestor walk in onMeasure is skipped.
        constraintParentId = typedarray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        parentWidthRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        parentHeightRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedarray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space left for the drawable is the spec size minus padding. A 320 width spec
        // with 16 padding on each side gives 288.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available space to a fraction of the ancestor with the configured id
        if(constraintParentId != View.NO_ID && (parentWidthRatio != 1.0D || parentHeightRatio != 1.0D)) {
            ViewParent viewparent = getParent();
            // Walks up from the direct parent to the window's root. Only the first ancestor with
            // the id is used, because of the break.
            for(View view = viewparent instanceof View ? (View)viewparent : null; view != null; view = view.getParent() instanceof View ? (View)view.getParent() : null)
                if(view.getId() == constraintParentId) {
                    ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
                    if(layoutparams != null) {
                        // A fixed positive layout width is used directly. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's measured
                        // width. That width is 0 before the ancestor has been measured, and the
                        // result then fails the > 0 checks below.
                        double parentWidth = layoutparams.width <= 0 ? view.getMeasuredWidth() : layoutparams.width;
                        // Example: ancestor width 400 with ratio 0.5 and 20 horizontal padding
                        // gives 180.
                        parentWidth = parentWidthRatio * parentWidth - horizontalPadding;
                        double parentHeight = layoutparams.height <= 0 ? parentHeightRatio * view.getMeasuredHeight() - verticalPadding : parentHeightRatio * layoutparams.height - verticalPadding;
                        // The ancestor cap can only lower the limits taken from the measure specs,
                        // never raise them.
                        if(parentWidth > 0.0D && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                        if(parentHeight > 0.0D && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }
                    break;
                }
        }
        Drawable drawable = getDrawable();
        if(drawable == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
        if(!adjustHeight || !adjustWidth) {
            if(adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // getIntrinsicWidth returns -1 for drawables without an intrinsic size, so those
                // keep the given specs instead of dividing by a non-positive width.
                if(intrinsicWidth > 0.0D) {
                    // Height follows width: maxWidth 300 with a 200x100 drawable gives 150 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)((maxWidth * intrinsicHeight) / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if(adjustWidth) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    if(intrinsicHeight > 0.0D) {
                        // Width follows height: maxHeight 100 with a 200x100 drawable gives 200
                        // plus horizontal padding.
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)((maxHeight * intrinsicWidth) / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else          {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
                // Fit the drawable inside the available space, keeping its aspect ratio
                double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                int scaledWidth = (int)(intrinsicWidth * scale + 0.5D);
                int scaledHeight = (int)(intrinsicHeight * scale + 0.5D);
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
