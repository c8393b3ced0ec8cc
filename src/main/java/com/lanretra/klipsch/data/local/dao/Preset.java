/*
 * Holds one preset for a device identified by MAC address. A preset has numeric and boolean
 * settings, optional text fields, and 28 Filter objects. Those Filter objects are kept both in
 * named slot fields and in the items list. The constructor builds the default filters and fills
 * items in a fixed order. setSlots swaps in new Filter objects by their index and rebuilds items
 * from the slot fields, while updateSlot copies values into the existing objects so items stays
 * valid without a rebuild. Equality uses only id, name and MAC address.
 */
package com.lanretra.klipsch.data.local.dao;

import com.google.common.base.Objects;
import com.lanretra.klipsch.data.local.filter.Filter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Preset {

    /**
     * Fixed once constructed. The three-argument constructor fills it with a random UUID string.
     * The same value is given as the last argument to every default Filter.
     */
    private final String id;
    private String name;
    /**
     * Final like id, and one of the three values that equals and hashCode use.
     */
    private final String macAddress;
    private int level;
    private int inputType;
    private int minValue;
    private int maxValue;
    private int rank;
    private int index;
    private int position;
    private int mode;
    private int priority;
    private int flags;
    private boolean advancedControl;
    private boolean locked;
    /**
     * Starts true through this initializer, which runs before either constructor body. Neither
     * constructor resets it, so a new preset starts visible.
     */
    private boolean visible = true;
    private boolean demoDevice;
    private int revision;
    private int powerMode;
    private int powerThreshold;
    private int ledBrightness;
    private String modelUuid;
    private int ledOff;
    private boolean peqEnabled;
    private boolean selected;
    private String tag;
    private String note;
    private String source;
    private String title;
    private String subtitle;
    private boolean autoEqEnabled;
    private boolean autoEqCalibrated;
    private String path;
    private String url;
    private String host;
    private String token;
    private String alias;
    /**
     * Holds the same Filter objects as the slot fields, in declaration order (2 to 7, 0, 10 to 15,
     * 8, and so on), not in index order. getItems hands out this list itself, and setSlots clears
     * and refills this same list object rather than replacing it.
     */
    private List<Filter> items = new ArrayList<>();

    /**
     * One field per used filter index. The indexes form four groups of seven with base 0, 8, 16
     * and 24; each group uses the base and base+2 to base+7, so 1, 9, 17 and 25 have no slot.
     * setSlots and updateSlot reach a field only through a filter whose getIndex equals its
     * number.
     */
    private Filter slot2;
    private Filter slot3;
    private Filter slot4;
    private Filter slot5;
    private Filter slot6;
    private Filter slot7;
    private Filter slot0;
    private Filter slot10;
    private Filter slot11;
    private Filter slot12;
    private Filter slot13;
    private Filter slot14;
    private Filter slot15;
    private Filter slot8;
    private Filter slot18;
    private Filter slot19;
    private Filter slot20;
    private Filter slot21;
    private Filter slot22;
    private Filter slot23;
    private Filter slot16;
    private Filter slot26;
    private Filter slot27;
    private Filter slot28;
    private Filter slot29;
    private Filter slot30;
    private Filter slot31;
    private Filter slot24;

    public Preset(String name, String macAddress, String modelUuid) {
        // Delegates with a fresh random UUID, so each preset built this way gets its own id. Use
        // the four-argument form to rebuild a preset under a known id.
        this(name, macAddress, modelUuid, UUID.randomUUID().toString());
    }

    /**
     * Stores the identity values first, because id is handed to each filter built below. It then
     * applies the defaults, creates all 28 default filters and adds them to items.
     */
    public Preset(String name, String macAddress, String modelUuid, String id) {
        this.id = id;
        this.name = name;
        this.macAddress = macAddress;
        this.modelUuid = modelUuid;
        // Starting values for a new preset: level 75, power threshold 5, LED brightness 10, LED off -1 (the LED
        // is on). Every other number starts at 0, and every flag starts false except visible.
        this.level = 75;
        this.inputType = 0;
        this.minValue = 0;
        this.maxValue = 0;
        this.rank = 0;
        this.index = 0;
        this.position = 0;
        this.mode = 0;
        this.priority = 0;
        this.flags = 0;
        this.powerMode = 0;
        this.powerThreshold = 5;
        this.ledBrightness = 10;
        this.ledOff = -1;
        this.advancedControl = false;
        this.demoDevice = false;
        this.autoEqCalibrated = false;
        this.locked = false;

        // Each group repeats one pattern from its base b. b+2 to b+6 get 9, then 40, 60, 80, 100
        // and 120, then 1.0 and 5.0; b+7 gets 7, 180, 0 and 0; b itself gets 20, 40, 0.7 and 0.
        // For example, base 8 yields slot10 at 40 up to slot14 at 120, slot15 at 180 and slot8 at
        // 40.
        slot2 = new Filter(2, 9, 40, 1.0, 5.0, id);
        slot3 = new Filter(3, 9, 60, 1.0, 5.0, id);
        slot4 = new Filter(4, 9, 80, 1.0, 5.0, id);
        slot5 = new Filter(5, 9, 100, 1.0, 5.0, id);
        slot6 = new Filter(6, 9, 120, 1.0, 5.0, id);
        slot7 = new Filter(7, 7, 180, 0, 0, id);
        slot0 = new Filter(0, 20, 40, 0.7, 0, id);
        slot10 = new Filter(10, 9, 40, 1.0, 5.0, id);
        slot11 = new Filter(11, 9, 60, 1.0, 5.0, id);
        slot12 = new Filter(12, 9, 80, 1.0, 5.0, id);
        slot13 = new Filter(13, 9, 100, 1.0, 5.0, id);
        slot14 = new Filter(14, 9, 120, 1.0, 5.0, id);
        slot15 = new Filter(15, 7, 180, 0, 0, id);
        slot8 = new Filter(8, 20, 40, 0.7, 0, id);
        slot18 = new Filter(18, 9, 40, 1.0, 5.0, id);
        slot19 = new Filter(19, 9, 60, 1.0, 5.0, id);
        slot20 = new Filter(20, 9, 80, 1.0, 5.0, id);
        slot21 = new Filter(21, 9, 100, 1.0, 5.0, id);
        slot22 = new Filter(22, 9, 120, 1.0, 5.0, id);
        slot23 = new Filter(23, 7, 180, 0, 0, id);
        slot16 = new Filter(16, 20, 40, 0.7, 0, id);
        slot26 = new Filter(26, 9, 40, 1.0, 5.0, id);
        slot27 = new Filter(27, 9, 60, 1.0, 5.0, id);
        slot28 = new Filter(28, 9, 80, 1.0, 5.0, id);
        slot29 = new Filter(29, 9, 100, 1.0, 5.0, id);
        slot30 = new Filter(30, 9, 120, 1.0, 5.0, id);
        slot31 = new Filter(31, 7, 180, 0, 0, id);
        slot24 = new Filter(24, 20, 40, 0.7, 0, id);

        // Fill the items list
        items.add(slot2);
        // setSlots rebuilds the list in this same order, so each index keeps its position. slot0,
        // for example, always sits at position 6 and slot8 at position 13.
        items.add(slot3);
        items.add(slot4);
        items.add(slot5);
        items.add(slot6);
        items.add(slot7);
        items.add(slot0);
        items.add(slot10);
        items.add(slot11);
        items.add(slot12);
        items.add(slot13);
        items.add(slot14);
        items.add(slot15);
        items.add(slot8);
        items.add(slot18);
        items.add(slot19);
        items.add(slot20);
        items.add(slot21);
        items.add(slot22);
        items.add(slot23);
        items.add(slot16);
        items.add(slot26);
        items.add(slot27);
        items.add(slot28);
        items.add(slot29);
        items.add(slot30);
        items.add(slot31);
        items.add(slot24);
    }

    /**
     * Returns the list itself, not a copy. Callers share it with this preset, edits they make
     * change the preset, and they see every rebuild done by setSlots.
     */
    public List<Filter> getItems() {
        return items;
    }

    /**
     * Replaces slot fields with the given Filter objects themselves, matched by getIndex, rather
     * than copying their values as updateSlot does. A filter whose index has no slot, such as 1 or
     * 9, is skipped. If two filters share an index, the later one wins. An empty list leaves both
     * the slots and items untouched.
     */
    public void setSlots(List<Filter> updatedItems) {
        for (Filter filter : updatedItems) {
            // There is no default branch. An unmatched index changes no field, but the rebuild
            // below still runs for it.
            switch (filter.getIndex()) {
                case 2:
                    slot2 = filter;
                    break;
                case 3:
                    slot3 = filter;
                    break;
                case 4:
                    slot4 = filter;
                    break;
                case 5:
                    slot5 = filter;
                    break;
                case 6:
                    slot6 = filter;
                    break;
                case 7:
                    slot7 = filter;
                    break;
                case 0:
                    slot0 = filter;
                    break;
                case 10:
                    slot10 = filter;
                    break;
                case 11:
                    slot11 = filter;
                    break;
                case 12:
                    slot12 = filter;
                    break;
                case 13:
                    slot13 = filter;
                    break;
                case 14:
                    slot14 = filter;
                    break;
                case 15:
                    slot15 = filter;
                    break;
                case 8:
                    slot8 = filter;
                    break;
                case 18:
                    slot18 = filter;
                    break;
                case 19:
                    slot19 = filter;
                    break;
                case 20:
                    slot20 = filter;
                    break;
                case 21:
                    slot21 = filter;
                    break;
                case 22:
                    slot22 = filter;
                    break;
                case 23:
                    slot23 = filter;
                    break;
                case 16:
                    slot16 = filter;
                    break;
                case 26:
                    slot26 = filter;
                    break;
                case 27:
                    slot27 = filter;
                    break;
                case 28:
                    slot28 = filter;
                    break;
                case 29:
                    slot29 = filter;
                    break;
                case 30:
                    slot30 = filter;
                    break;
                case 31:
                    slot31 = filter;
                    break;
                case 24:
                    slot24 = filter;
                    break;
            }
            // The rebuild sits inside the loop, so it runs once per input filter. After the last
            // one, items holds the current slot fields in constructor order. Clearing first keeps
            // the list at 28 entries instead of letting it grow.
            items.clear();
            items.add(slot2);
            items.add(slot3);
            items.add(slot4);
            items.add(slot5);
            items.add(slot6);
            items.add(slot7);
            items.add(slot0);
            items.add(slot10);
            items.add(slot11);
            items.add(slot12);
            items.add(slot13);
            items.add(slot14);
            items.add(slot15);
            items.add(slot8);
            items.add(slot18);
            items.add(slot19);
            items.add(slot20);
            items.add(slot21);
            items.add(slot22);
            items.add(slot23);
            items.add(slot16);
            items.add(slot26);
            items.add(slot27);
            items.add(slot28);
            items.add(slot29);
            items.add(slot30);
            items.add(slot31);
            items.add(slot24);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Name is one of the three fields in equals and hashCode, so renaming changes how this preset
     * compares and hashes.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isAdvancedControl() {
        return advancedControl;
    }

    public void setAdvancedControl(boolean advancedControl) {
        this.advancedControl = advancedControl;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    /**
     * Each slot getter returns the stored Filter object itself. Changes made to it are therefore
     * also seen through items, which holds the same instance.
     */
    public Filter getSlot2() {
        return slot2;
    }

    public Filter getSlot3() {
        return slot3;
    }

    public Filter getSlot4() {
        return slot4;
    }

    public Filter getSlot5() {
        return slot5;
    }

    public Filter getSlot6() {
        return slot6;
    }

    public Filter getSlot7() {
        return slot7;
    }

    public Filter getSlot0() {
        return slot0;
    }

    public Filter getSlot10() {
        return slot10;
    }

    public Filter getSlot11() {
        return slot11;
    }

    public Filter getSlot12() {
        return slot12;
    }

    public Filter getSlot13() {
        return slot13;
    }

    public Filter getSlot14() {
        return slot14;
    }

    public Filter getSlot15() {
        return slot15;
    }

    public Filter getSlot8() {
        return slot8;
    }

    public Filter getSlot18() {
        return slot18;
    }

    public Filter getSlot19() {
        return slot19;
    }

    public Filter getSlot20() {
        return slot20;
    }

    public Filter getSlot21() {
        return slot21;
    }

    public Filter getSlot22() {
        return slot22;
    }

    public Filter getSlot23() {
        return slot23;
    }

    public Filter getSlot16() {
        return slot16;
    }

    public Filter getSlot26() {
        return slot26;
    }

    public Filter getSlot27() {
        return slot27;
    }

    public Filter getSlot28() {
        return slot28;
    }

    public Filter getSlot29() {
        return slot29;
    }

    public Filter getSlot30() {
        return slot30;
    }

    public Filter getSlot31() {
        return slot31;
    }

    public Filter getSlot24() {
        return slot24;
    }

    public int getPowerMode() {
        return powerMode;
    }

    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    public int getPowerThreshold() {
        return powerThreshold;
    }

    public void setPowerThreshold(int powerThreshold) {
        this.powerThreshold = powerThreshold;
    }

    public int getLedBrightness() {
        return ledBrightness;
    }

    public void setLedBrightness(int ledBrightness) {
        this.ledBrightness = ledBrightness;
    }

    /**
     * There is no setter. Within this class the value is assigned only by the constructor.
     */
    public String getModelUuid() {
        return modelUuid;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDemoDevice() {
        return demoDevice;
    }

    public void setDemoDevice(boolean demoDevice) {
        this.demoDevice = demoDevice;
    }

    public int getLedOff() {
        return ledOff;
    }

    public void setLedOff(int ledOff) {
        this.ledOff = ledOff;
    }

    public boolean isPeqEnabled() {
        return peqEnabled;
    }

    public void setPeqEnabled(boolean peqEnabled) {
        this.peqEnabled = peqEnabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isAutoEqEnabled() {
        return autoEqEnabled;
    }

    public void setAutoEqEnabled(boolean autoEqEnabled) {
        this.autoEqEnabled = autoEqEnabled;
    }

    public boolean isAutoEqCalibrated() {
        return autoEqCalibrated;
    }

    public void setAutoEqCalibrated(boolean autoEqCalibrated) {
        this.autoEqCalibrated = autoEqCalibrated;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Copies the given filter's values into the existing slot object with the same index; the
     * argument itself is never stored. Because the Filter instances in items stay the same, no
     * rebuild is needed, unlike setSlots. An index with no slot is ignored.
     */
    public void updateSlot(Filter filter) {
        // Each branch relies on its slot field being non-null. The constructor fills all 28, and
        // setSlots calls getIndex on every element before assigning it, so it cannot store a null.
        switch (filter.getIndex()) {
            case 2:
                slot2.copyFrom(filter);
                break;
            case 3:
                slot3.copyFrom(filter);
                break;
            case 4:
                slot4.copyFrom(filter);
                break;
            case 5:
                slot5.copyFrom(filter);
                break;
            case 6:
                slot6.copyFrom(filter);
                break;
            case 7:
                slot7.copyFrom(filter);
                break;
            case 0:
                slot0.copyFrom(filter);
                break;
            case 10:
                slot10.copyFrom(filter);
                break;
            case 11:
                slot11.copyFrom(filter);
                break;
            case 12:
                slot12.copyFrom(filter);
                break;
            case 13:
                slot13.copyFrom(filter);
                break;
            case 14:
                slot14.copyFrom(filter);
                break;
            case 15:
                slot15.copyFrom(filter);
                break;
            case 8:
                slot8.copyFrom(filter);
                break;
            case 18:
                slot18.copyFrom(filter);
                break;
            case 19:
                slot19.copyFrom(filter);
                break;
            case 20:
                slot20.copyFrom(filter);
                break;
            case 21:
                slot21.copyFrom(filter);
                break;
            case 22:
                slot22.copyFrom(filter);
                break;
            case 23:
                slot23.copyFrom(filter);
                break;
            case 16:
                slot16.copyFrom(filter);
                break;
            case 26:
                slot26.copyFrom(filter);
                break;
            case 27:
                slot27.copyFrom(filter);
                break;
            case 28:
                slot28.copyFrom(filter);
                break;
            case 29:
                slot29.copyFrom(filter);
                break;
            case 30:
                slot30.copyFrom(filter);
                break;
            case 31:
                slot31.copyFrom(filter);
                break;
            case 24:
                slot24.copyFrom(filter);
                break;
        }
    }



    /**
     * Only id, name and MAC address are compared. Filters and every other setting are ignored, so two
     * presets with different slot values can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof. Since the class is final, no
        // subclass can reach this check.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Preset preset = (Preset) o;
        // Guava's Objects.equal treats two nulls as equal, so two presets whose names are both
        // null can still be equal.
        return Objects.equal(id, preset.id) && Objects.equal(name, preset.name) && Objects.equal(macAddress, preset.macAddress);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal presets hash alike. Changing the
        // name through setName changes the hash, which matters while the preset sits in a
        // hash-based set or map.
        return Objects.hashCode(id, name, macAddress);
    }

}
