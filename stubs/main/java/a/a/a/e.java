// Stub standing in for the tooltip class of an outside tooltip library, which is not available to
// this build. Only the members the app calls are provided.
package a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble shown below its anchor view. Any touch dismisses it.
 */
public class e {

    private final View anchor;

    private final PopupWindow popup;

    private e(a_2 builder) {
        anchor = builder.anchor;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);

        TextView text = new TextView(context);
        text.setText(builder.text);
        text.setTextColor(Color.WHITE);
        text.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6323232);
        background.setCornerRadius(padding);
        text.setBackground(background);

        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside the window to reach it
        popup.setBackgroundDrawable(new GradientDrawable());
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return true;
            }
        });
    }

    /**
     * Shows the tooltip below its anchor. Waits for the anchor to be attached to a window, so it
     * may be called from onCreate.
     */
    public void a() {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (anchor.getWindowToken() != null && !popup.isShowing()) {
                    popup.showAsDropDown(anchor);
                }
            }
        });
    }

    /**
     * Builder of a tooltip.
     */
    public static class a_2 {

        private final Context context;

        private View anchor;

        private String text = "";

        public a_2(Context context) {
            this.context = context;
        }

        /**
         * Sets the view the tooltip is shown beside.
         */
        public a_2 a(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /**
         * Sets the tooltip text.
         */
        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        /**
         * Builds the tooltip. An anchor must have been set.
         */
        public e a() {
            if (anchor == null) {
                throw new IllegalStateException("Tooltip needs an anchor view");
            }
            return new e(this);
        }

    }

}
