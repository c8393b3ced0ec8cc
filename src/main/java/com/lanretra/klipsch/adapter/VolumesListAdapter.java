/*
 * Drives a list whose first row is a master volume slider and whose other rows each show one
 * preset with its own slider and a visibility button. Dragging the master shifts every visible
 * preset's bound row slider by the same step, and when the master settles each visible preset's
 * level is reported through listener.onItemChanged. Presets without a bound row are tracked in
 * lastProgress instead. Moving a row slider or toggling visibility sets the master to the highest
 * visible bound slider. The arrow on the master row toggles expanded state, resizes the parent
 * container and animates it from its old bounds to its new ones.
 */
package com.lanretra.klipsch.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.klipsch.R;
import com.lanretra.klipsch.custom.ScrollDisabledListView;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.local.dao.Preset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumesListAdapter extends BaseAdapter {
    private Context context;
    private List<Preset> volumes;
    private Animator collapseAnimator;
    private Animator expandAnimator;
    private RelativeLayout container;
    /**
     * Flipped by the arrow click; it picks expand or collapse, enables list scrolling and lets
     * release steps reach row sliders.
     */
    private boolean expanded = false;
    /**
     * Set by an arrow click and cleared by the next bind of the master row, which is where the
     * arrow rotation plays.
     */
    private boolean arrowPending = false;
    /**
     * Upper bound in pixels for the expanded container height, used by animateHeight.
     */
    private float maxHeight;
    /**
     * Level assumed for each preset with no bound row slider, advanced by master settle deltas and
     * kept within 1 to 100.
     */
    Map<Preset, Integer> lastProgress;
    ItemListener listener;

    /**
     * Maps each preset to the slider of the row currently showing it; getView removes a slider
     * from its old preset before adding it, so a slider appears under one preset at a time.
     */
    Map<Preset, ThrottledSlider> sliderByVolume = new HashMap<>();
    /**
     * Holds only the master slider from the latest master row bind; row handlers write to its
     * first element.
     */
    List<ThrottledSlider> masterSliders = new ArrayList<>();

    public VolumesListAdapter(List<Preset> volumes, Context c, float maxHeight, ItemListener listener) {
        lastProgress= new HashMap<>();

        this.volumes = volumes;
        context = c;
        // The constructor takes 56dp and 25dp off the given height, e.g. 1000px at density 2
        // becomes 1000 - 112 - 50 = 838px, while setMaxHeight stores its value unchanged.
        this.maxHeight = maxHeight- dpToPx(56)-dpToPx(25);
        this.listener=listener;
    }

    public float dpToPx(int dp){
        // Scales by display density, e.g. 56dp at density 2.75 gives 154px.
        return dp*context.getResources().getDisplayMetrics().density;
    }

    public void setMaxHeight(float maxHeight){
        this.maxHeight = maxHeight;
    }

    /**
     * Clears the slider map, which refills only as individual rows are bound again. Also reseeds
     * lastProgress from each preset's current level, where the master slider's settle handler
     * starts each visible preset whose row is not bound.
     */
    public void notifyDataSetChanged(){

        sliderByVolume.clear();
        lastProgress.clear();
        for (Preset preset :
                volumes) {

            lastProgress.put(preset, preset.getLevel());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds one row for the master slider, so 3 presets give 4 rows; an empty list gives 0 rows
        // and no master row at all.
        return !volumes.isEmpty() ? volumes.size() + 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row acts as a clickable list item; touches are handled by the sliders and buttons
        // inside the rows.
        return false;
    }

    @Override
    public int getItemViewType(int i) {
        // Two types let the list recycle master and preset views separately, matching
        // getViewTypeCount.
        return i == 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int i) {
        // Preset rows are offset by one because position 0 is the master row.
        return i == 0 ? null : volumes.get(i - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(context);
        switch (getItemViewType(position)) {
            case 0: {
                if (view == null) {
                    view = vi.inflate(R.layout.volumes_master, parent, false);
                }

                ThrottledSlider masterSlider = view.findViewById(R.id.seekbar1);


                final ImageButton masterArrow = view.findViewById(R.id.ic_arrow);

                // Keeps the list at a single entry, the master slider bound now.
                if (masterSliders.size() != 0) {
                    masterSliders.clear();
                }
                masterSliders.add(masterSlider);

                masterSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    // Master progress at the previous user step, used to turn each drag step into
                    // a delta.
                    int lastPosition;
                    // Master value at the previous settle, used to turn each settle into a delta
                    // for unbound presets.
                    int lastValue;

                    @Override
                    public void onSettledProgress(int value) {

                        for (Preset preset:
                                volumes) {
                            // Bound rows were already moved during the drag, so their slider's
                            // current progress is reported as is.
                            if (preset.isVisible()&&sliderByVolume.get(preset)!=null){
                                listener.onItemChanged(sliderByVolume.get(preset).getProgress(), preset.getMacAddress());
                            }else if (preset.isVisible()&&sliderByVolume.get(preset)==null){
                                // A preset with no entry since the last reseed (its name, part of
                                // its hash, changed) starts from its own level.
                                if (!lastProgress.containsKey(preset)) lastProgress.put(preset, preset.getLevel());

                                // Unbound presets get the master's change since the last settle,
                                // clamped: with lastProgress 95, lastValue 40 and value 50, the
                                // sum 105 is reported and stored as 100; a sum below 1 becomes 1.
                                if ((lastProgress.get(preset) + (value - lastValue))<1){
                                    listener.onItemChanged(1, preset.getMacAddress());
                                    lastProgress.put(preset, 1);

                                }else if ((lastProgress.get(preset) + (value - lastValue))>=100){
                                    listener.onItemChanged(100, preset.getMacAddress());
                                    lastProgress.put(preset, 100);
                                }else{
                                    listener.onItemChanged(lastProgress.get(preset) + (value - lastValue), preset.getMacAddress());
                                    lastProgress.put(preset, (lastProgress.get(preset) + (value - lastValue)));
                                }

                            }
                        }

                        // The next settle measures its delta from this value.
                        lastValue= value;

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        super.onProgressChanged(seekBar, progress, fromUser);
                        if (fromUser) {
                            for (Preset preset : volumes) {

                                if (preset.isVisible()) {
                                    if (sliderByVolume.get(preset) != null) {
                                        // Each user step adds the master's change since the
                                        // previous step, e.g. master 30 to 35 moves a bound row at
                                        // 50 to 55.
                                        sliderByVolume.get(preset).setProgress(sliderByVolume.get(preset).getProgress() + (progress - lastPosition));
                                    }
                                }
                            }

                            // Only user steps update lastPosition, so the master being set from
                            // the row handlers does not count as a drag step.
                            lastPosition = progress;
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        lastPosition = seekBar.getProgress();
                        lastValue=seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        for (Preset preset : volumes) {

                            if (preset.isVisible()) {

                                if (expanded) {
                                    if (sliderByVolume.get(preset) != null) {
                                        // While expanded, release applies any gap between the
                                        // final master position and the last tracked step to each
                                        // visible bound row.
                                        sliderByVolume.get(preset).setProgress(sliderByVolume.get(preset).getProgress() + (seekBar.getProgress() - lastPosition));
                                    }
                                }
                            }
                        }

                    }
                });
                masterArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while either the collapse or the expand animation
                        // runs.
                        if ((collapseAnimator==null||!collapseAnimator.isRunning())&&(expandAnimator==null||!expandAnimator.isRunning())) {
                            arrowPending = true;
                            // The list's parent is cast to RelativeLayout and resized; the list
                            // itself is cast to ScrollDisabledListView so scrolling is allowed
                            // only when expanded.
                            container = (RelativeLayout) parent.getParent();
                            expanded = !expanded;
                            ((ScrollDisabledListView) parent).setScrollable(expanded);
                            if (expanded) {

                                animateHeight();

                                // Rebinding lets the master row play the pending arrow rotation
                                // and reseeds lastProgress from current levels.
                                notifyDataSetChanged();
                            } else {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                        container.getLayoutParams();
                                // Collapsed height is 56dp, enough for the master row.
                                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                                        context.getResources().getDisplayMetrics());
                                container.setLayoutParams(params);
                                PropertyValuesHolder propLeft, propTop, propRight, propBottom;
                                propLeft = PropertyValuesHolder.ofInt("left", 0, 1);
                                propTop = PropertyValuesHolder.ofInt("top", 0, 1);
                                propRight = PropertyValuesHolder.ofInt("right", 0, 1);
                                propBottom = PropertyValuesHolder.ofInt("bottom", 0, 1);
                                // The 0 to 1 values are placeholders: setupStartValues records the
                                // container's current bounds before the new height is laid out.
                                collapseAnimator = ObjectAnimator.ofPropertyValuesHolder(container, propLeft, propTop, propRight, propBottom);
                                collapseAnimator.setupStartValues();
                                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        // The listener removes itself so it runs once; returning
                                        // false skips this frame, so drawing resumes from the
                                        // recorded start bounds.
                                        container.getViewTreeObserver().removeOnPreDrawListener(this);
                                        collapseAnimator.setupEndValues();
                                        collapseAnimator.setInterpolator(new DecelerateInterpolator());
                                        collapseAnimator.start();
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                });


                // Expanding turns the arrow to 180 degrees; collapsing snaps it to 180 first and
                // then turns it back to 0.
                if (arrowPending) {
                    if (expanded) {
                        masterArrow.animate().rotation(180.0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                masterArrow.setRotation(180.0f);
                            }
                        });
                    } else {
                        masterArrow.setRotation(180.0f);
                        masterArrow.animate().rotation(0);
                    }
                    arrowPending = false;
                }

                Log.d("VolumesListAdapter",""+masterSlider.isPressed());
                // Outside a drag the master shows the highest level among visible presets; with
                // none visible it keeps its current value.
                if (!masterSlider.isPressed()) {


                    int max = 0;
                    boolean newMax = false;

                    for (Preset preset : volumes) {

                        if (preset.isVisible()) {

                            max = Math.max(max, preset.getLevel());
                            newMax = true;
                        }
                    }
                    if (newMax) {
                        masterSliders.get(0).setProgress(max);
                    }
                }else{
                    // During a drag, visible presets whose stored level is above the master are
                    // lowered to the master's value.
                    for (Preset preset: volumes) {

                        if (preset.isVisible()) {
                            if (preset.getLevel() > masterSlider.getProgress()) {
                                preset.setLevel(masterSlider.getProgress());
                            }
                        }
                    }

                }


            }
            break;

            case 1: {
                if (view == null)
                    view = vi.inflate(R.layout.volumes_individual, parent, false);
                // Position is at least 1 here, so a preset is always returned.
                final Preset item = (Preset) getItem(position);
                TextView text = view.findViewById(R.id.sub_name);
                text.setText(item.getName());
                ThrottledSlider slider = view.findViewById(R.id.seekbar2);

                Log.d("VolumesListAdapter", "Setting slider for: "+item.getName()+" to: "+item.getLevel());
                // The row starts from the preset's stored level on every bind.
                slider.setProgress(item.getLevel());
                slider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    @Override
                    public void onThrottledProgress(int progress){

                    }

                    @Override
                    public void onSettledProgress(int progress) {
                        // A settled row reports its own value, addressed by the preset's MAC
                        // address.
                        listener.onItemChanged(progress, item.getMacAddress());
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        super.onProgressChanged(seekBar, progress, fromUser);
                        if (fromUser) {
                            // After a user step the master follows the highest visible bound
                            // slider, this one included when its preset is visible.
                            int max = 0;
                            boolean newMax = false;
                            for (Preset preset : volumes) {

                                if (preset.isVisible()) {
                                    if (sliderByVolume.get(preset) != null) {
                                        max = Math.max(max, sliderByVolume.get(preset).getProgress());
                                        newMax = true;
                                    }
                                }
                            }
                            if (newMax) {
                                masterSliders.get(0).setProgress(max);
                            }
                        }

                    }
                });
                final ImageButton button = view.findViewById(R.id.ic_vol2);
                // Full opacity marks a visible preset and one third marks a hidden one; hidden
                // presets are skipped by master drags and settles.
                if(item.isVisible()){
                    button.setAlpha(1f);
                }else{
                    button.setAlpha(.33f);
                }
                button.setOnClickListener(view1 -> {
                    if (item.isVisible()) {
                        button.setAlpha(.33f);
                    } else {
                        button.setAlpha(1f);
                    }
                    // After the toggle the master is recomputed from the bound sliders of presets
                    // that are still visible.
                    item.setVisible(!item.isVisible());
                    int max = 0;
                    boolean newMax = false;
                    for (Preset preset :
                            volumes) {

                        if (preset.isVisible()) {
                            if (sliderByVolume.get(preset) != null) {
                                max = Math.max(max, sliderByVolume.get(preset).getProgress());
                                newMax = true;
                            }
                        }
                    }
                    if (newMax) {
                        masterSliders.get(0).setProgress(max);
                    }
                });

                // The listener is handed each bound row's visibility button.
                listener.onViewSelected(button);
                // This rebuilds the map that notifyDataSetChanged cleared. A recycled row's slider
                // is first taken from the preset it showed before.
                sliderByVolume.values().remove(slider);
                sliderByVolume.put(item,slider);

            }
            break;
        }
        return view;
    }

    /**
     * Acts only when expanded and expects container to have been set by an arrow click.
     */
    public void animateHeight() {
        if (expanded) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    container.getLayoutParams();
            // Height is 76dp per preset plus 56dp for the master row, e.g. 4 presets give 360dp,
            // or 720px at density 2, capped at maxHeight.
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (volumes.size() * 76 + 56),
                    context.getResources().getDisplayMetrics());
            params.height = (int) (height > maxHeight
                    ? maxHeight : height);
            container.setLayoutParams(params);
            // Placeholder values; the real bounds are captured before and after the next layout pass
            PropertyValuesHolder propLeft, propTop, propRight, propBottom;
            propLeft = PropertyValuesHolder.ofInt("left", 0, 1);
            propTop = PropertyValuesHolder.ofInt("top", 0, 1);
            propRight = PropertyValuesHolder.ofInt("right", 0, 1);
            propBottom = PropertyValuesHolder.ofInt("bottom", 0, 1);
            if (expandAnimator!=null){
                // Cancelling an unfinished expand keeps two animators from driving the container
                // at once.
                expandAnimator.cancel();
            }
            expandAnimator = ObjectAnimator.ofPropertyValuesHolder(container, propLeft, propTop, propRight, propBottom);
            expandAnimator.setupStartValues();
            container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    container.getViewTreeObserver().removeOnPreDrawListener(this);
                    // End values are read in the pre-draw pass, after layout has applied the new
                    // height.
                    expandAnimator.setupEndValues();
                    expandAnimator.setInterpolator(new DecelerateInterpolator());
                    expandAnimator.start();
                    return false;
                }
            });

        }
    }
}
