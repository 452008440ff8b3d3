package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A view that contains an image that will be scaled to match one parent dimension and maintain an
 * aspect ratio that is relative to such a match.
 * <p>
 * This view does not extend LinearLayout rather it measures its size based on the size of its parent.
 * </p>
 */
public class AspectRatioImageView extends ImageView {
    // ---------------------------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------------------------
    private final boolean matchWidth;
    /**
     * Both flags come from one bit mask: 0x1 matches width and 0x2 matches height, so a value of 3
     * sets both. A missing attribute sets neither.
     */
    private final boolean matchHeight;
    /**
     * NO_ID means no anchor search is done in onMeasure.
     */
    private final int anchorViewId;
    private final double widthRatio;
    private final double heightRatio;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// A default style attribute of 0 is passed on.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

        // Get the styleable.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);

    	// Set the flags.
    	matchWidth    = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
        matchHeight   = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
       
        // Get the anchor view ID.
        anchorViewId  = ta.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);

        // Get the percentage interpretations.
        widthRatio    = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        // Both ratios default to 1.0.
        heightRatio   = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycle the typed array
        ta.recycle();
    }

	// ---------------------------------------------------------------------------------------------
    // Callbacks
    // ---------------------------------------------------------------------------------------------
    /**
     * Scales the drawable to the available size while keeping its aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Defaults
    	double maxParentWidth = 0.0;
    	double maxParentHeight = 0.0;
    	
    	// Get the view width and remove padding.
        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes without padding. A spec of 400 with 16 + 16 horizontal padding
        // gives 368.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
        
        // The anchor is only searched for when one is set and at least one ratio is not 1.0.
        if (anchorViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        // Climb the parent chain looking for the anchor view.
	        View parent = (View)getParent();
	        	
	        while (parent != null) {
		        // Is this the anchor view?
		        if (parent.getId() == anchorViewId) {
		        	// Get the layout parameters (assume they are good.)
		            ViewGroup.LayoutParams lp = parent.getLayoutParams();
		            
		            // Make sure we have layout parameters.
		            if (lp != null) {
		            	// Get the maximum parents width (adjust by the percentage of the parent width is used.)
		            	if (lp.width > 0) {
		            		// A positive layout width is a fixed size and is preferred.
		            		// MATCH_PARENT and WRAP_CONTENT are negative, so those cases use the
		            		// measured width instead. For example, ratio 0.5, width 600 and
		            		// padding 32 give 268.
		            		maxParentWidth = widthRatio * lp.width - hpadding;
		            	} else {
		            		maxParentWidth = widthRatio * parent.getMeasuredWidth() - hpadding;
		            	}
		            	
		            	// Get the maximum parents height (adjust by the percentage of the parent height is used.)
		            	if (lp.height > 0) {
		            		maxParentHeight = heightRatio * lp.height - vpadding;
		            	} else {
		            		maxParentHeight = heightRatio * parent.getMeasuredHeight() - vpadding;
		            	}
		            	
		            	// Will the width scale make this view wider?  Then use the lower of the directed width.
		            	if (maxParentWidth > 0 && parentWidth > maxParentWidth) {
		            		// The limit only shrinks the size and never grows it. A limit of zero
		            		// or less is ignored.
		            		parentWidth = maxParentWidth;
		            	}

		            	// Will the height scale make this view short?  Then use the lower of the directed height.
		            	if (maxParentHeight > 0 && parentHeight > maxParentHeight) {
		            		parentHeight = maxParentHeight;
		            	}
		            }
		            
		            // We found our anchor so bail
		            break;
		        }
		        
		        // Move to the next parent.
		        parent = (View)parent.getParent();
	        }
        }
        
        // Get the drawable.
        Drawable d = getDrawable();

        // With no drawable, or with neither flag set, the view falls back to the default measure.
        if (d != null) {
			// Match both dimensions
			if (matchWidth && matchHeight) {
				// Get the drawables intrinsic sizes.
				double dwidth  = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1. Otherwise the smaller scale is
				// used so that both sides fit: a 200x100 drawable in 400x400 content gets factor 2
				// and becomes 400x200 plus padding.
				if (dwidth <= 0.0 || dheight <= 0.0) {
					// Without an intrinsic size, measure normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Match as much as we can.
					double factor = Math.min(Math.abs(parentWidth / dwidth), Math.abs(parentHeight / dheight));

					// Match either the width or the height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(dwidth * factor + 0.5) + hpadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(dheight * factor + 0.5) + vpadding, MeasureSpec.EXACTLY));
				}

				// And we are done.
				return;
			} else if (matchWidth) {
				// Get the drawables intrinsic sizes.
				double dwidth  = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				// The width spec is passed through unchanged and the height is derived from it. A
				// 368 content width with a 200x100 drawable gives 184 + 0.5 rounded, plus vertical
				// padding.
				if (dwidth <= 0.0) {
					// Without an intrinsic width, measure normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Match the width.
					super.onMeasure(widthMeasureSpec, 
									MeasureSpec.makeMeasureSpec((int)(parentWidth * dheight / dwidth + 0.5) + vpadding, MeasureSpec.EXACTLY));
				}

				// And we are done.
				return;
			} else if (matchHeight) {
				// Get the drawables intrinsic sizes.
				double dwidth  = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				// The height spec is passed through unchanged and the width is derived from the
				// content height times dwidth/dheight, rounded, plus horizontal padding.
				if (dheight <= 0.0) {
					// Without an intrinsic height, measure normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Match the height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(parentHeight * dwidth / dheight + 0.5) + hpadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}

				// And we are done.
				return;
			}
        }
    
        // Fallback
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
