/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, using mode flags, two ratios
 * and an ancestor id read once from XML attributes. In onMeasure the available width and height
 * come from the measure specs minus padding. They may then be shrunk to a fraction of a named
 * ancestor's size, and are finally turned into EXACTLY specs for the superclass. With no drawable,
 * no flag, or a non-positive intrinsic size, the incoming specs are passed on untouched.
 */
package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of the flags attribute; when bit 2 is set as well, the drawable is scaled to fit both
     * limits at once.
     */
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Holds -1 when the ratioAncestor attribute is absent, which turns the ancestor cap off.
     */
    private final int ratioAncestorId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // flags: 1 = height follows width, 2 = width follows height
        heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        ratioAncestorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
        // Multiplies the ancestor's size before padding is subtracted; it defaults to 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        // If both ratios stay at 1.0, the ancestor cap is skipped even when an ancestor id is set.
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // getSize is read whatever the spec mode. Padding is removed so the limits describe
        // content space, and they go negative when padding exceeds the spec size.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // limit the available size to a fraction of the size of the given ancestor
        if (ratioAncestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            // Walks up the parents to the first one whose id is ratioAncestorId; only that ancestor
            // sets the cap.
            while (true) {
                // The window's root is no View, and ends the walk like the top.
                View parent = viewParent instanceof View ? (View) viewParent : null;
                if (parent == null) {
                    break;
                }
                if (parent.getId() == ratioAncestorId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double suggestedWidth = 0;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 before its first measure.
                        if (params.width > 0) {
                            suggestedWidth = params.width;
                        } else {
                            suggestedWidth = parent.getMeasuredWidth();
                        }
                        // Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
                        // give w = 180, so a widthLimit of 300 drops to 180.
                        double w = suggestedWidth * widthRatio - paddingHorizontal;
                        double h = 0;
                        if (params.height > 0) {
                            h = params.height * heightRatio - paddingVertical;
                        } else {
                            h = parent.getMeasuredHeight() * heightRatio - paddingVertical;
                        }
                        // A cap is applied only when it is positive and smaller than the current
                        // limit, so an unmeasured ancestor or a larger fraction never raises a
                        // limit.
                        if (w > 0 && widthLimit > w) {
                            widthLimit = w;
                        }
                        if (h > 0 && heightLimit > h) {
                            heightLimit = h;
                        }
                    }
                    break;
                }
                viewParent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFollowsWidth && widthFollowsHeight) {
                final double dwidth = drawable.getIntrinsicWidth();
                final double dheight = drawable.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // Uniform scale that fits both limits: a 200x100 drawable in 300x300 gives
                    // min(1.5, 3) = 1.5, so 300x150 plus padding. Math.abs keeps the factor
                    // non-negative when a limit is negative.
                    double factor = Math.min(Math.abs(widthLimit / dwidth),
                            Math.abs(heightLimit / dheight));
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel;
                    // padding is added back because the specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dwidth
                            * factor + 0.5) + paddingHorizontal,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            (int) (dheight * factor + 0.5) + paddingVertical,
                            MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (heightFollowsWidth) {
                final double dwidth = drawable.getIntrinsicWidth();
                if (dwidth > 0) {
                    final double dheight = drawable.getIntrinsicHeight();

                    // Height follows width: a widthLimit of 300 with a 200x100 drawable gives 300
                    // * 100 / 200 = 150. The width spec itself is passed on unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (widthLimit * dheight / dwidth + 0.5) + paddingVertical,
                            MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (widthFollowsHeight) {
                final double dheight = drawable.getIntrinsicHeight();
                if (dheight > 0) {
                    final double dwidth = drawable.getIntrinsicWidth();

                    // Width follows height in the same way; the height spec is passed on
                    // unchanged, so a capped heightLimit only shapes the computed width.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                    (int) (heightLimit * dwidth / dheight + 0.5) + paddingHorizontal,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
