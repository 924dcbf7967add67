package com.apptimize;

import android.content.res.Resources;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Converts a dimension between its JSON form in density-independent units and pixels,
 * by the scale that the JSON description gives.
 */
public class ResourceConverter implements ValueConverter<Number, Integer> {
    static final String SCALE = "scale";

    private final double scale;

    public ResourceConverter(JSONObject json) {
        this.scale = json.optDouble(SCALE, 1);
    }

    /**
     * @return the description of the screen's scale, for {@link NumericAttribute#create}
     */
    static JSONObject describe(Resources resources) {
        return new JSONObject(Collections.singletonMap(SCALE, resources.getDisplayMetrics().density));
    }

    @Override
    public Integer toViewValue(Number value) {
        return (int) Math.round(value.doubleValue() * scale);
    }

    @Override
    public Number fromViewValue(Integer value) {
        return value / scale;
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
