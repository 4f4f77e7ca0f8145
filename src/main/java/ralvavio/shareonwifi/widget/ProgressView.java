/*
 * Draws a loading animation of five filled circles in a horizontal row on a solid background, each
 * circle's radius repeatedly growing to a maximum and shrinking to zero. onMeasure sizes the view
 * and calls initMainVars, which derives the spacing, the maximum radius and the step from the
 * measured width and resets every circle's phase. onDraw advances each radius by one step, paints
 * the frame and calls invalidate so the view is drawn again. Colors come from the circleColor and
 * spaceColor attributes, with theme color resources as defaults.
 */
package ralvavio.shareonwifi.widget;

import ralvavio.shareonwifi.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    /**
     * Center point and largest circle radius, all set in initMainVars from the measured size; they
     * are zero until the first measure, so nothing visible is drawn before then.
     */
    int halfWidth;
    int halfHeight;
    int radius;
    private Paint circlePaint;
    /**
     * Current radius of each circle, kept between 0 and radius.
     */
    private float radiusCenter;
    private float radiusLeft1;
    private float radiusLeft2;
    private float radiusRight1;
    private float radiusRight2;
    /**
     * Whether the matching radius is currently growing (true) or shrinking (false).
     */
    private boolean radiusCenterUp;
    private boolean radiusLeft1Up;
    private boolean radiusLeft2Up;
    private boolean radiusRight1Up;
    private boolean radiusRight2Up;

    int circleCol;
    int backCol;

    /**
     * Amount each radius changes per frame, radius/24, so a full climb from 0 to radius takes 24
     * frames.
     */
    private float CHANGE_VAL;

    public ProgressView(Context context) {
        super(context);
        init(null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    // Custom styles read from attributes.
    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        init(attrs);
    }

    /**
     * attrs is null only for the code-only constructor, which then uses the default colors
     * directly; the TypedArray is recycled in finally so it is released even if reading a color
     * throws.
     */
    private void init(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
            try {
                // @formatter:off
                circleCol = a.getInteger(R.styleable.ProgressView_circleColor, ContextCompat.getColor(getContext(), R.color.colorAccent));
                backCol = a.getInteger(R.styleable.ProgressView_spaceColor, ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                // @formatter:on
            } finally {
                a.recycle();
            }
        } else {
            circleCol = ContextCompat.getColor(getContext(), R.color.colorAccent);
            backCol = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        }

        // Only the circles use this paint; the background is filled with drawColor in onDraw.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleCol);
        circlePaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Each of the five blocks below steps one radius by CHANGE_VAL, clamps it at radius or 0
        // and reverses direction there, so every circle pulses between empty and full size.
        if (radiusCenterUp) {
            radiusCenter += CHANGE_VAL;
            if (radiusCenter >= radius) {
                radiusCenter = radius;
                radiusCenterUp = false;
            }
        } else {
            radiusCenter -= CHANGE_VAL;
            if (radiusCenter <= 0) {
                radiusCenter = 0;
                radiusCenterUp = true;
            }
        }

        if (radiusLeft1Up) {
            radiusLeft1 += CHANGE_VAL;
            if (radiusLeft1 >= radius) {
                radiusLeft1 = radius;
                radiusLeft1Up = false;
            }
        } else {
            radiusLeft1 -= CHANGE_VAL;
            if (radiusLeft1 <= 0) {
                radiusLeft1 = 0;
                radiusLeft1Up = true;
            }
        }

        if (radiusLeft2Up) {
            radiusLeft2 += CHANGE_VAL;
            if (radiusLeft2 >= radius) {
                radiusLeft2 = radius;
                radiusLeft2Up = false;
            }
        } else {
            radiusLeft2 -= CHANGE_VAL;
            if (radiusLeft2 <= 0) {
                radiusLeft2 = 0;
                radiusLeft2Up = true;
            }
        }

        if (radiusRight1Up) {
            radiusRight1 += CHANGE_VAL;
            if (radiusRight1 >= radius) {
                radiusRight1 = radius;
                radiusRight1Up = false;
            }
        } else {
            radiusRight1 -= CHANGE_VAL;
            if (radiusRight1 <= 0) {
                radiusRight1 = 0;
                radiusRight1Up = true;
            }
        }

        if (radiusRight2Up) {
            radiusRight2 += CHANGE_VAL;
            if (radiusRight2 >= radius) {
                radiusRight2 = radius;
                radiusRight2Up = false;
            }
        } else {
            radiusRight2 -= CHANGE_VAL;
            if (radiusRight2 <= 0) {
                radiusRight2 = 0;
                radiusRight2Up = true;
            }
        }

        // Covers the previous frame with the background color before the circles are drawn at
        // their new sizes.
        canvas.drawColor(backCol);

        // Circle centers lie 3*radius apart: with a width of 360, radius is 20 and the centers
        // fall at x = 60, 120, 180, 240 and 300. Because radius is width/18, the outermost edges
        // stay about 2*radius inside the view.
        canvas.drawCircle(halfWidth, halfHeight, radiusCenter, circlePaint);
        canvas.drawCircle(halfWidth - radius * 3, halfHeight, radiusLeft1, circlePaint);
        canvas.drawCircle(halfWidth - radius * 6, halfHeight, radiusLeft2, circlePaint);
        canvas.drawCircle(halfWidth + radius * 3, halfHeight, radiusRight1, circlePaint);
        canvas.drawCircle(halfWidth + radius * 6, halfHeight, radiusRight2, circlePaint);

        // Requests the next frame straight away, so the animation keeps running for as long as the
        // view is drawn.
        invalidate();
    }

    /**
     * With EXACTLY or AT_MOST the view takes all the space offered; only an UNSPECIFIED spec falls
     * back to 100 by 100.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 100;
        int desiredHeight = 100;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = widthSize;
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = heightSize;
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
        // Runs on every measure pass, so each re-layout recomputes the sizes and also restarts the
        // animation from its initial phases.
        initMainVars();
    }


    /**
     * The starting radii differ so that the circles pulse out of step; with radius 20, integer
     * division gives 6, 5, 0, 10 and 20. Every circle starts out growing, so the right-most one,
     * already at full size, is clamped and turned to shrinking on the first frame.
     */
    private void initMainVars() {
        radius = getMeasuredWidth() / 18;
        halfWidth = getMeasuredWidth() / 2;
        halfHeight = getMeasuredHeight() / 2;
        radiusCenter = radius/3;
        radiusCenterUp = true;
        radiusLeft1 = radius/4;
        radiusLeft1Up = true;
        radiusLeft2 = 0;
        radiusLeft2Up = true;
        radiusRight1 = radius/2;
        radiusRight1Up = true;
        radiusRight2 = radius;
        radiusRight2Up = true;
        CHANGE_VAL = radius/24f;
    }
}
