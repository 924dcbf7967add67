package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named value of any kind: an attribute, else a group (set of values), else the stored attribute maps
 * (events) that carry the name, with their values as text.
 */
public class AttributeOperand extends Operand {
    public AttributeOperand(String name, ExecutionContext context) {
        super(name);
    }

    @Override
    public Object resolve(ClassResolver resolver) {
        final Object value = resolver.getAttribute(name);
        if (value != null) {
            return value;
        }
        if (resolver.getGroup(name) != null) {
            return resolver.getGroup(name);
        }
        final List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (final Map<String, Object> event : resolver.getEvents()) {
            if (event.containsKey(name)) {
                final Map<String, String> values = new HashMap<String, String>();
                for (final Map.Entry<String, Object> entry : event.entrySet()) {
                    values.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
                result.add(values);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
