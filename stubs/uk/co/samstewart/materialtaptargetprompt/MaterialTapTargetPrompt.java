// Stand-in for a tap-target prompt library: highlights one view with a circle and shows a title
// and a description over a dimmed screen. Not the real library.
package uk.co.samstewart.materialtaptargetprompt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A prompt shown as a full-screen overlay in the activity's content view. A touch inside the
 * focal circle reports {@link #STATE_FOCAL_PRESSED} (then finishes, with auto-finish); a touch
 * outside dismisses it (with auto-dismiss). Create one with {@link Builder}. UI thread only.
 */
public class MaterialTapTargetPrompt {

    public static final int STATE_FOCAL_PRESSED = 3;
    public static final int STATE_FINISHED = 4;
    public static final int STATE_DISMISSED = 6;

    private static final long SHOW_DURATION_MS = 225;

    /** Receives the prompt's state changes. */
    public interface PromptStateChangeListener {
        void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state);
    }

    private final View target;
    private final PromptStateChangeListener listener;
    private final int focalPadding;
    private final boolean autoDismiss;
    private final boolean autoFinish;
    private final ViewGroup parent;
    private PromptView overlay;

    private MaterialTapTargetPrompt(Builder b, ViewGroup parent) {
        this.target = b.target;
        this.listener = b.listener;
        this.focalPadding = b.focalPadding;
        this.autoDismiss = b.autoDismiss;
        this.autoFinish = b.autoFinish;
        this.parent = parent;
        this.overlay = new PromptView(b.activity, b);
        parent.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (target.isLaidOut()) {
            overlay.updateFocal();
        }
        if (b.interpolator != null) {
            overlay.setAlpha(0f);
            overlay.animate().alpha(1f).setDuration(SHOW_DURATION_MS)
                    .setInterpolator(b.interpolator);
        }
    }

    /** Removes the prompt, then reports {@link #STATE_FINISHED}. Does nothing if already removed. */
    public void finish() {
        if (remove()) {
            report(STATE_FINISHED);
        }
    }

    /** Removes the prompt, then reports {@link #STATE_DISMISSED}. Does nothing if already removed. */
    public void dismiss() {
        if (remove()) {
            report(STATE_DISMISSED);
        }
    }

    private boolean remove() {
        if (overlay == null) {
            return false;
        }
        overlay.animate().cancel();
        parent.removeView(overlay);
        overlay = null;
        return true;
    }

    private void report(int state) {
        if (listener != null) {
            listener.onPromptStateChanged(this, state);
        }
    }

    /** The overlay: dimmed screen with a hole for the focal circle, icon and text block. */
    private final class PromptView extends FrameLayout {
        private final float density;
        private final int margin;
        private final float minRadius;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Drawable icon;
        private final LinearLayout textBlock;
        private boolean focalKnown;
        private float centreX;
        private float centreY;
        private float radius;

        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (updateFocal()) {
                            requestLayout();
                            invalidate();
                        }
                    }
                };

        PromptView(Context context, Builder b) {
            super(context);
            setWillNotDraw(false);
            density = context.getResources().getDisplayMetrics().density;
            margin = Math.round(16 * density);
            minRadius = 44 * density;
            dimPaint.setColor(0xCC000000);
            circlePaint.setColor(0x40FFFFFF);
            icon = b.icon;

            textBlock = new LinearLayout(context);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            TextView primary = makeText(context, b.primaryText, 20, b.maxTextWidth);
            primary.setTypeface(Typeface.DEFAULT_BOLD);
            TextView secondary = makeText(context, b.secondaryText, 16, b.maxTextWidth);
            if (primary.getVisibility() == VISIBLE) {
                secondary.setPadding(0, Math.round(8 * density), 0, 0);
            }
            textBlock.addView(primary);
            textBlock.addView(secondary);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            addView(textBlock, lp);
        }

        private TextView makeText(Context context, CharSequence text, int sp, int maxWidth) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            if (maxWidth > 0) {
                tv.setMaxWidth(maxWidth);
            }
            tv.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            return tv;
        }

        /** Recomputes the focal circle from the target's position; true if it changed. */
        boolean updateFocal() {
            if (!target.isLaidOut()) {
                return false;
            }
            int[] t = new int[2];
            target.getLocationInWindow(t);
            int[] o = new int[2];
            if (isLaidOut()) {
                getLocationInWindow(o);
            } else {
                parent.getLocationInWindow(o);
                o[0] += parent.getPaddingLeft();
                o[1] += parent.getPaddingTop();
            }
            float x = t[0] - o[0] + target.getWidth() / 2f;
            float y = t[1] - o[1] + target.getHeight() / 2f;
            float r = Math.max(Math.max(target.getWidth(), target.getHeight()) / 2f
                    + focalPadding, minRadius);
            boolean changed = !focalKnown || x != centreX || y != centreY || r != radius;
            centreX = x;
            centreY = y;
            radius = r;
            focalKnown = true;
            return changed;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            updateFocal();
            int w = getWidth();
            int h = getHeight();
            int bw = textBlock.getMeasuredWidth();
            int bh = textBlock.getMeasuredHeight();
            int x = Math.round(centreX - bw / 2f);
            x = Math.max(margin, Math.min(x, w - margin - bw));
            int y;
            if (centreY > h / 2f) {
                y = Math.round(centreY - radius - margin - bh);
            } else {
                y = Math.round(centreY + radius + margin);
            }
            y = Math.max(0, Math.min(y, h - bh));
            textBlock.layout(x, y, x + bw, y + bh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (focalKnown) {
                path.addCircle(centreX, centreY, radius, Path.Direction.CW);
            }
            canvas.drawPath(path, dimPaint);
            if (!focalKnown) {
                return;
            }
            canvas.drawCircle(centreX, centreY, radius, circlePaint);
            if (icon != null) {
                int iw = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : Math.round(radius);
                int ih = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : Math.round(radius);
                int l = Math.round(centreX - iw / 2f);
                int t = Math.round(centreY - ih / 2f);
                icon.setBounds(l, t, l + iw, t + ih);
                icon.draw(canvas);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                float dx = event.getX() - centreX;
                float dy = event.getY() - centreY;
                if (focalKnown && dx * dx + dy * dy <= radius * radius) {
                    report(STATE_FOCAL_PRESSED);
                    if (autoFinish) {
                        finish();
                    }
                } else if (autoDismiss) {
                    dismiss();
                }
            }
            return true;
        }
    }

    /** Collects the prompt's settings; {@link #show()} puts it on screen. */
    public static class Builder {
        private final Activity activity;
        private View target;
        private CharSequence primaryText;
        private CharSequence secondaryText;
        private PromptStateChangeListener listener;
        private int focalPadding;
        private Interpolator interpolator;
        private int maxTextWidth;
        private Drawable icon;
        private boolean autoDismiss = true;
        private boolean autoFinish = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The view to highlight. */
        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setPrimaryText(String text) {
            primaryText = text;
            return this;
        }

        public Builder setPrimaryText(int stringRes) {
            primaryText = activity.getString(stringRes);
            return this;
        }

        public Builder setSecondaryText(String text) {
            secondaryText = text;
            return this;
        }

        public Builder setSecondaryText(int stringRes) {
            secondaryText = activity.getString(stringRes);
            return this;
        }

        public Builder setPromptStateChangeListener(PromptStateChangeListener listener) {
            this.listener = listener;
            return this;
        }

        /** Extra radius around the target, from a dimension resource. */
        public Builder setFocalPadding(int dimenRes) {
            focalPadding = activity.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        /** Interpolator of the fade-in when shown (no animation when unset). */
        public Builder setAnimationInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        /** Maximum width of the text block, from a dimension resource. */
        public Builder setMaxTextWidth(int dimenRes) {
            maxTextWidth = activity.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        /** Drawable drawn in the focal circle. */
        public Builder setIcon(int drawableRes) {
            icon = activity.getDrawable(drawableRes);
            return this;
        }

        /** Whether a touch outside the focal circle dismisses the prompt (default true). */
        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** Whether a touch inside the focal circle finishes the prompt (default true). */
        public Builder setAutoFinish(boolean autoFinish) {
            this.autoFinish = autoFinish;
            return this;
        }

        /**
         * Shows the prompt over the activity's content view. Returns null and shows nothing when
         * no target or no text was set (or the activity has no content view).
         */
        public MaterialTapTargetPrompt show() {
            if (target == null
                    || (TextUtils.isEmpty(primaryText) && TextUtils.isEmpty(secondaryText))) {
                return null;
            }
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return null;
            }
            return new MaterialTapTargetPrompt(this, (ViewGroup) content);
        }
    }
}
