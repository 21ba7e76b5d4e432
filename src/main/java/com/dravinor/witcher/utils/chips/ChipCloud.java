/*
 * Configure collects settings and labels. On build it copies them into the cloud and creates one
 * rounded TextView chip per label, and from then on a chip's index in the layout is its identity.
 * Each tap calls toggle, which flips that chip and, in SINGLE mode, first clears the others. paint
 * sets the view's selected flag and text colour at once and then fades the background between the
 * two colours.
 */
package com.dravinor.witcher.utils.chips;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A cloud of tappable text chips, set up through Configure. In SINGLE mode one chip at most is
 * selected: choosing another deselects the previous one silently, and tapping the selected chip
 * deselects it. In MULTI mode every chip toggles on its own. The listener hears each change by
 * chip index.
 */
public class ChipCloud extends FlowLayout {

    public enum Mode {
        SINGLE, MULTI
    }

    /**
     * build copies these from Configure; until build runs they are 0 and mode is SINGLE.
     */
    private int selectedColor, selectedFontColor, deselectedColor, deselectedFontColor;
    /**
     * Fade lengths in milliseconds; Configure defaults them to 750 and 500.
     */
    private int selectTransitionMS, deselectTransitionMS;
    private Mode mode = Mode.SINGLE;
    private ChipListener chipListener;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the chip at index as a tap would, and reports it to the listener.
     */
    public void setSelectedChip(int index) {
        // This only selects: on a chip that is already selected it does nothing, whereas a tap
        // would deselect it.
        if (!isSelected(index)) {
            toggle(index);
        }
    }

    /**
     * Selection is the chip view's own selected flag, so there is no separate list to keep in
     * step; index must lie between 0 and getChildCount() - 1.
     */
    private boolean isSelected(int index) {
        return getChildAt(index).isSelected();
    }

    private void toggle(int index) {
        // A tap on a selected chip deselects it in both modes and reports only chipDeselected.
        if (isSelected(index)) {
            paint(index, false);
            if (chipListener != null) chipListener.chipDeselected(index);
            return;
        }
        if (mode == Mode.SINGLE) {
            // The other chips are painted off without listener calls; the tapped chip is not yet
            // selected, so the loop never touches it.
            for (int i = 0; i < getChildCount(); i++) {
                if (isSelected(i)) paint(i, false);
            }
        }
        // Painting first means the listener sees the new state if it checks the views.
        paint(index, true);
        if (chipListener != null) chipListener.chipSelected(index);
    }

    private void paint(int index, boolean selected) {
        TextView chip = (TextView) getChildAt(index);
        // The flag is set before the fade starts, and the update check below relies on that.
        chip.setSelected(selected);
        chip.setTextColor(selected ? selectedFontColor : deselectedFontColor);
        GradientDrawable background = (GradientDrawable) chip.getBackground();
        // The fade runs from the opposite colour to the target, not from the colour now shown; for
        // example, selecting goes from deselectedColor to selectedColor over selectTransitionMS.
        ValueAnimator fade = ValueAnimator.ofArgb(selected ? deselectedColor : selectedColor,
                selected ? selectedColor : deselectedColor);
        fade.setDuration(selected ? selectTransitionMS : deselectTransitionMS);
        fade.addUpdateListener(animation -> {
            // If the chip was toggled again before this fade finished, the newer fade owns the
            // background, so this one cancels itself instead of painting over it.
            if (chip.isSelected() != selected) {
                animation.cancel();
                return;
            }
            background.setColor((int) animation.getAnimatedValue());
        });
        fade.start();
    }

    public static class Configure {
        private ChipCloud chipCloud;
        private int selectedColor, selectedFontColor, deselectedColor, deselectedFontColor;
        private int selectTransitionMS = 750, deselectTransitionMS = 500;
        /**
         * An empty array by default, so a build with no labels just clears the cloud.
         */
        private String[] labels = new String[0];
        private Mode mode = Mode.SINGLE;
        private boolean allCaps;
        private FlowLayout.Gravity gravity = FlowLayout.Gravity.LEFT;
        private int textSize, verticalSpacing, minHorizontalSpacing;
        private ChipListener chipListener;

        public Configure chipCloud(ChipCloud chipCloud) {
            this.chipCloud = chipCloud;
            return this;
        }

        public Configure selectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Configure selectedFontColor(int selectedFontColor) {
            this.selectedFontColor = selectedFontColor;
            return this;
        }

        public Configure deselectedColor(int deselectedColor) {
            this.deselectedColor = deselectedColor;
            return this;
        }

        public Configure deselectedFontColor(int deselectedFontColor) {
            this.deselectedFontColor = deselectedFontColor;
            return this;
        }

        public Configure selectTransitionMS(int selectTransitionMS) {
            this.selectTransitionMS = selectTransitionMS;
            return this;
        }

        public Configure deselectTransitionMS(int deselectTransitionMS) {
            this.deselectTransitionMS = deselectTransitionMS;
            return this;
        }

        public Configure labels(String[] labels) {
            this.labels = labels;
            return this;
        }

        public Configure mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Configure allCaps(boolean allCaps) {
            this.allCaps = allCaps;
            return this;
        }

        public Configure gravity(FlowLayout.Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * In pixels.
         */
        public Configure textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Configure verticalSpacing(int verticalSpacing) {
            this.verticalSpacing = verticalSpacing;
            return this;
        }

        public Configure minHorizontalSpacing(int minHorizontalSpacing) {
            this.minHorizontalSpacing = minHorizontalSpacing;
            return this;
        }

        public Configure chipListener(ChipListener chipListener) {
            this.chipListener = chipListener;
            return this;
        }

        /**
         * Replaces the cloud's chips with one deselected chip per label.
         */
        public void build() {
            // chipCloud must be set first. Every value is copied now, so later changes to this
            // Configure reach the cloud only through another build.
            ChipCloud cloud = chipCloud;
            cloud.selectedColor = selectedColor;
            cloud.selectedFontColor = selectedFontColor;
            cloud.deselectedColor = deselectedColor;
            cloud.deselectedFontColor = deselectedFontColor;
            cloud.selectTransitionMS = selectTransitionMS;
            cloud.deselectTransitionMS = deselectTransitionMS;
            cloud.mode = mode;
            cloud.chipListener = chipListener;
            cloud.setGravity(gravity);
            cloud.setVerticalSpacing(verticalSpacing);
            cloud.setMinimumHorizontalSpacing(minHorizontalSpacing);
            // Old chips are removed first, so indexes restart at 0 and match positions in labels.
            cloud.removeAllViews();

            // Padding and corner radius are given in dp and scaled by density: at density 2.0 the
            // padding is 24 by 12 px and the radius 32 px.
            float density = cloud.getResources().getDisplayMetrics().density;
            for (int i = 0; i < labels.length; i++) {
                TextView chip = new TextView(cloud.getContext());
                chip.setText(labels[i]);
                chip.setAllCaps(allCaps);
                // A textSize of 0 or below keeps the TextView's default size.
                if (textSize > 0) {
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                chip.setTextColor(deselectedFontColor);
                chip.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(16 * density);
                background.setColor(deselectedColor);
                chip.setBackground(background);
                // A final copy of i for the lambda, which cannot capture the changing loop
                // variable.
                final int index = i;
                chip.setOnClickListener(v -> cloud.toggle(index));
                cloud.addView(chip);
            }
        }
    }
}
