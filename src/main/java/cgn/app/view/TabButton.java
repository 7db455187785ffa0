package cgn.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cgn.app.R;

/**
 * Horizontal bar of equally wide buttons of which at most one is pushed. The pushed button is
 * filled in the brand blue with white text, the others are light with blue text. A tap pushes the
 * tapped button and reports its index to the OnClickListenerTabButton.
 */
public class TabButton extends LinearLayout {

    /**
     * Receives the zero-based index of the tapped button.
     */
    public interface OnClickListenerTabButton {
        void onClick(int buttonPosition);
    }

    private OnClickListenerTabButton listener;
    // -1 while no button is pushed
    private int pushedIndex = -1;

    public TabButton(Context context) {
        super(context);
        init();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    /**
     * Removes all buttons; no button is pushed afterwards.
     */
    public void clearButtons() {
        removeAllViews();
        pushedIndex = -1;
    }

    /**
     * Appends one button per label, in order; their indices follow the buttons already present.
     */
    public void addButtons(String... labels) {
        for (String label : labels) {
            final int index = getChildCount();
            Button button = new Button(getContext());
            button.setText(label);
            button.setAllCaps(false);
            button.setGravity(Gravity.CENTER);
            button.setSingleLine(true);
            // Equal weight and no own width, so all buttons share the bar evenly.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            button.setLayoutParams(params);
            button.setOnClickListener(v -> {
                setPushedButtonIndex(index);
                if (listener != null) {
                    listener.onClick(index);
                }
            });
            addView(button);
        }
        updateButtons();
    }

    /**
     * Pushes the button at index and releases the others; an index outside the buttons, e.g. -1,
     * leaves none pushed. The listener is not called.
     */
    public void setPushedButtonIndex(int index) {
        pushedIndex = (index >= 0 && index < getChildCount()) ? index : -1;
        updateButtons();
    }

    /**
     * @return the index of the pushed button, or -1 if none is pushed
     */
    public int getPushedButtonIndex() {
        return pushedIndex;
    }

    public void setOnClickListener(OnClickListenerTabButton listener) {
        this.listener = listener;
    }

    // Redraws every button as pushed or released.
    private void updateButtons() {
        int blue = ContextCompat.getColor(getContext(), R.color.cgn_blue);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            boolean pushed = i == pushedIndex;
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(pushed ? blue : Color.rgb(0xF2, 0xF2, 0xF2));
            background.setStroke(Math.max(1, Math.round(density)), blue);
            button.setBackground(background);
            button.setTextColor(pushed ? Color.WHITE : blue);
        }
    }
}
