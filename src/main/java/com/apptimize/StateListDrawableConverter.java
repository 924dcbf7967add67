/*
 * Converts between a JSON description of a state-list drawable and a StateListValue. fromViewValue
 * walks the states by index and writes each int state set, with its drawable encoded by a
 * DrawableConverter built from the URI mapper, into an array. toViewValue reads that array back
 * and rebuilds the int state sets. It adds each state and its decoded drawable to a new
 * StateListDrawable, except states flagged match-all, whose sets go only into a separate list.
 * Keys come from a nine-slot static table, which also sets up logTag and jsonArrayCache when the
 * class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableConverter implements ValueConverter<JSONObject, StateListValue> {
    private static final String logTag;
    /**
     * The per-instance converter that encodes and decodes each state's drawable.
     */
    private DrawableConverter stateCodec;

    /**
     * Slot 0 is the ImageLoadException message; slots 1 to 3 are the keys fromViewValue writes and
     * slots 4 to 8 are the keys toViewValue reads.
     */
    private static final String[] messages;

    /**
     * Set once, in the last decode step, from DrawableConverter.sourceType.
     */
    public static SourceTypeProvider<JSONArray> jsonArrayCache;

    // decodes the string table and sets up the static state
    static {
        // The first pass, with step -1, fills slot 0 and steps 0 to 7 fill slots 1 to 8; each
        // character is XORed with a key picked by position mod 5.
        String[] values = new String[9];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // For example pos 4 uses the default key 76, and pos 9 gives 9 % 5 = 4 and
                        // so key 76 again.
                        switch (pos % 5) {
                            case 0:
                                key = 93;
                                break;
                            case 1:
                                key = 48;
                                break;
                            case 2:
                                key = 50;
                                break;
                            case 3:
                                key = 1;
                                break;
                            default:
                                key = 76;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = values;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = values;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = values;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = values;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = values;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = values;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = values;
                            index = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            messages = values;
                            // logTag and the cache are set in the same final step, after all nine
                            // strings are stored.
                            logTag = StateListDrawableConverter.class.getSimpleName();
                            jsonArrayCache = new SimpleSourceTypeProvider(DrawableConverter.sourceType);
                            break decode;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * The mapper is used only to build the drawable codec.
     */
    public StateListDrawableConverter(DrawableUriMapper uriMapper) {
        stateCodec = DrawableConverter.forMapper(uriMapper);
    }

    /**
     * States are read by index from 0 to count-1, and each int array is copied element by element
     * into its own JSONArray. A SerializationException from encoding a drawable becomes an
     * ImageLoadException carrying the slot 0 message, without the cause. The outer catch passes
     * any other Throwable, including a checked JSONException, through sneakyThrow, so the method
     * does not need to declare it.
     */
    @Override
    public JSONObject fromViewValue(StateListValue value) {
        try {
            boolean flag = DrawableFlags.debugFlag;
            JSONArray states = new JSONArray();
            try {
                int count = value.getStateCount();
                int i = 0;
                while (i < count) {
                    int[] stateset = value.getStateSet(i);
                    Drawable drawable = value.getStateDrawable(i);
                    JSONArray stateArray = new JSONArray();
                    int length = stateset.length;
                    int j = 0;
                    while (j < length) {
                        stateArray.put(stateset[j]);
                        j++;
                        if (flag) {
                            break;
                        }
                    }
                    JSONObject state = new JSONObject();
                    state.put(messages[1], stateArray);
                    // The drawable is wrapped in a DrawableValue before the codec encodes it.
                    state.put(messages[2], stateCodec.fromViewValue(DrawableValue.from(drawable)));
                    states.put(state);
                    i++;
                    if (flag) {
                        break;
                    }
                }
            } catch (SerializationException e) {
                throw new ImageLoadException(messages[0]);
            }
            JSONObject ret = new JSONObject();
            ret.put(messages[3], states);
            return ret;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * getJSONArray and getJSONObject throw JSONException when a key is missing or has the wrong
     * type.
     */
    @Override
    public StateListValue toViewValue(JSONObject json) throws JSONException {
        boolean flag = DrawableFlags.debugFlag;
        JSONArray array = json.getJSONArray(messages[4]);
        StateListDrawable drawable = new StateListDrawable();
        List<int[]> matchAllStates = new ArrayList<int[]>();
        int i = 0;
        while (i < array.length()) {
            JSONObject stateObj = array.getJSONObject(i);
            // The state list is converted to Java values. Each element is cast to Number, so a
            // non-number throws ClassCastException, and intValue truncates, for example 2.7
            // becomes 2.
            List<?> states = (List<?>) JsonConverter.toJava(stateObj.getJSONArray(messages[6]));
            int[] stateSet = new int[states.size()];
            int j = 0;
            while (j < states.size()) {
                stateSet[j] = ((Number) states.get(j)).intValue();
                j++;
                if (flag) {
                    break;
                }
            }
            // The boolean under slot 5 is read only when the slot 7 key is present; getBoolean
            // throws JSONException if slot 5 is missing or not boolean-like.
            boolean matchAll = stateObj.has(messages[7]) && stateObj.getBoolean(messages[5]);
            if (matchAll) {
                matchAllStates.add(stateSet);
            }
            if (!matchAll || flag) {
                // A state's drawable is decoded only when the state is added, and toDrawable gets
                // null.
                drawable.addState(stateSet, stateCodec.toViewValue(stateObj.getJSONObject(messages[8])).toDrawable(null));
            }
            i++;
            if (flag) {
                break;
            }
        }
        // The match-all sets travel with the drawable so callers can handle them apart from the
        // drawable's own states.
        return new StateListValue(null, drawable, matchAllStates);
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<StateListValue> getTargetType() {
        return StateListValue.class;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original throwable propagates unchanged;
        // the RuntimeException return type exists only so that callers can write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
