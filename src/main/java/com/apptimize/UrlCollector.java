package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * URL filter that collects value names from the events and triggers of list and batch requests.
 */
class UrlCollector extends UrlFilter {
    private final ClassResolver context;

    private final Set<String> names = new HashSet<String>();

    // Encoded string table, decoded once when the class loads
    private static final String[] strings = {
        decode(""), decode(""), decode("")
    };

    public UrlCollector(ClassResolver context) {
        this.context = context;
    }

    /**
     * The value names collected so far.
     */
    public Set<String> getNames() {
        return names;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int mask;

            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 60;
                    break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    /**
     * Collects the value names of the events (and, for list requests, the triggers) of the given
     * request. Only list and batch requests are handled.
     *
     * @param request the request to collect names from
     * @return true if collecting failed with an exception, false otherwise
     */
    @Override
    public boolean collectNames(ChildComponent request) {
        if (request instanceof ListRequest || request instanceof EventBatch) {
            try {
                List<Event> events;

                if (request instanceof ListRequest) {
                    events = ((ListRequest) request).getTargetConditions();
                } else {
                    events = ((EventBatch) request).getEvents();
                }

                for (Event event: events) {
                    names.addAll(event.getValueSet(context));

                    if (BuildFlags.debug) {
                        break;
                    }
                }

                if (request instanceof ListRequest) {
                    for (Event trigger : ((ListRequest) request).getConditions()) {
                        names.addAll(trigger.getValueSet(context));

                        if (BuildFlags.debug) {
                            break;
                        }
                    }
                }
            } catch (MalformedURLException e) {
                Logger.warn(LogTags.urlFilter, strings[2], e);
                return true;
            } catch (UnsupportedEncodingException e) {
                Logger.warn(LogTags.urlFilter, strings[1], e);
                return true;
            } catch (ConfigException e) {
                Logger.warn(LogTags.urlFilter, strings[0], e);
                return true;
            }
        }


        return false;
    }
}
