/*
 * Resolves to the group fetched from a URL. The key picks a template from the settings' URL
 * templates, and Event.buildUrl fills that template with the resolver's URL parameters and
 * version.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * The group fetched from the URL that the keyed URL template gives.
 */
public class KeyOperand extends Operand {
    public KeyOperand(String key) {
        super(key);
    }

    public String getKey() {
        return name;
    }

    @Override
    public Object resolve(ClassResolver resolver) {
        // Any missing step resolves to null rather than failing: no settings, no templates, no
        // entry, a non-string entry, no built URL, or a URL that can't be built.
        if (resolver.getSettings() == null) {
            return null;
        }
        final Map<String, Object> templates = resolver.getSettings().getUrlTemplates();
        final Object template = templates == null ? null : templates.get(name);
        if (!(template instanceof String)) {
            return null;
        }
        try {
            final String url = Event.buildUrl((String) template, resolver.getUrlParameters(), resolver.getVersion());
            return url == null ? null : resolver.getGroup(url);
        } catch (MalformedURLException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
