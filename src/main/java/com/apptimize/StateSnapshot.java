/*
 * Holds a read-only set of attributes, a header, a footer and gate conditions, parsed from JSON
 * and written back to it. fromJson reads the attribute and rule arrays and lets the header and
 * footer parse themselves; toJson writes the same parts and leaves out empty lists. computeHash
 * feeds a digest of each attribute, taken from its key or from the hex-decoded username, into one
 * outer digest and reduces it to a 30-bit integer. As a condition and tree node, header events are
 * its target conditions, footer events its conditions, and gate conditions its children.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateSnapshot 
        implements Condition, ChildComponent {
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};
    private static final String logTag = StateSnapshot.class.getSimpleName();
    /**
     * Wrapped as unmodifiable in the constructor; computeHash digests the entries in list order,
     * so order changes the hash.
     */
    private final List<Attribute> entries;
    private final Header header;
    private final Footer footer;
    private final List<GateCondition> ruleList;

    private StateSnapshot(List<Attribute> entries, Header header, Footer footer, List<GateCondition> ruleList) {
        this.entries = Collections.unmodifiableList(entries);
        this.header = header;
        this.footer = footer;
        this.ruleList = Collections.unmodifiableList(ruleList);
    }

    /**
     * A missing array gives an empty list, not an error; an element that is not a JSON object, or
     * that its parser rejects, throws JSONException.
     */
    public static StateSnapshot fromJson(JSONObject json, ExecutionContext context) throws JSONException {
        int mode = TestHelper.mode;
        List<Attribute> entries = new ArrayList();
        JSONArray attributes = json.optJSONArray(strings[1]);
        if (attributes != null) {
            for (int i = 0; i < attributes.length(); ++i) {
                entries.add(Attribute.fromJson(attributes.getJSONObject(i)));
                // When TestHelper.mode is nonzero the loop stops after the first element, so at
                // most one item is read; the rules loop below behaves the same way.
                if (mode != 0) {
                    break;
                }
            }
        }

        Header header = Header.fromJson(json, context);
        Footer footer = Footer.fromJson(json, context);
        List<GateCondition> ruleList = new ArrayList();
        JSONArray rules = json.optJSONArray(strings[0]);
        if (rules != null) {
            for (int i = 0; i < rules.length(); ++i) {
                ruleList.add(GateCondition.fromJson(rules.getJSONObject(i), context));
                if (mode != 0) {
                    break;
                }
            }
        }

        return new StateSnapshot(entries, header, footer, ruleList);
    }

    public JSONObject toJson() throws JSONException {
        int mode = TestHelper.mode;
        JSONObject json = new JSONObject();
        // An empty list adds no key, so the output has no array at all rather than an empty one.
        if (!this.entries.isEmpty()) {
            JSONArray jsonEntries = new JSONArray();
            Iterator iterator = this.entries.iterator();

            while (iterator.hasNext()) {
                Attribute entry = (Attribute) iterator.next();
                jsonEntries.put(entry.toJson());
                if (mode != 0) {
                    break;
                }
            }

            json.put(strings[17], jsonEntries);
        }

        // Header and footer write their own fields straight into this same object.
        this.header.writeTo(json);
        this.footer.writeTo(json);
        if (!this.ruleList.isEmpty()) {
            JSONArray rules = new JSONArray();
            Iterator iterator = this.ruleList.iterator();

            while (iterator.hasNext()) {
                GateCondition rule = (GateCondition) iterator.next();
                rules.put(rule.toJson());
                if (mode != 0) {
                    break;
                }
            }

            json.put(strings[16], rules);
        }

        return json;
    }

    /**
     * Returns null if there are no entries, if an entry is neither a NamedAttribute nor a
     * ConditionalAttribute, if the username is not valid hex, or if a digest algorithm or charset
     * is unavailable. Otherwise it returns a value in 0..1073741823.
     */
    public Integer computeHash(String username) {
        int mode = TestHelper.mode;

        if (this.entries.isEmpty()) {
            Logger.forcedDebug(logTag, strings[7]);
            return null;
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance(strings[12]);
                // entryHash hashes one entry at a time, and digest() resets it each time. Each
                // entry's hash is then fed into the outer digest, which ends up hashing the
                // sequence of entry hashes.
                MessageDigest entryHash = MessageDigest.getInstance(strings[9]);
                String dataCache = "";
                Iterator iterator = this.entries.iterator();

                while (iterator.hasNext()) {
                    Attribute entry = (Attribute) iterator.next();
                    if (entry instanceof NamedAttribute) {
                        String key = ((NamedAttribute) entry).getValue();
                        entryHash.update(key.getBytes(strings[6]));
                        digest.update(entryHash.digest());
                        // dataCache only builds a readable trace of the hashed inputs for the
                        // debug log.
                        dataCache = dataCache + key + strings[3];
                        if (mode == 0) {
                            // In mode 0 a named entry moves on to the next entry; in any other
                            // mode, control falls through to the checks below.
                            continue;
                        }
                    }
                    if (entry instanceof ConditionalAttribute) {
                        byte[] data;
                        try {
                            // The username is hex-decoded to raw bytes, so a ConditionalAttribute
                            // contributes the hash of those bytes, not of the text. An odd length
                            // or a non-hex digit ends the hash with null.
                            data = decodeHex(username);
                        } catch (IllegalArgumentException e) {
                            Logger.forcedDebug(logTag, strings[8] + e.getMessage());
                            return null;
                        }

                        entryHash.update(data);
                        digest.update(entryHash.digest());
                        dataCache = dataCache + username + strings[10];
                        if (mode == 0) {
                            continue;
                        }
                    }
                    // Reached by an entry of any other type, which makes the whole hash null.
                    Logger.forcedDebug(logTag, strings[4]);
                    return null;
                }

                // Last four digest bytes read big-endian, masked to 30 bits.
                byte[] bigHash = digest.digest();
                int offset = bigHash.length - 4;
                int mask = 1073741823;
                int rval = (bigHash[offset + 3] & 255) << 0;
                rval |= (bigHash[offset + 2] & 255) << 8;
                rval |= (bigHash[offset + 1] & 255) << 16;
                rval |= (bigHash[offset + 0] & 255) << 24;
                // Example: last four bytes C1 02 03 04 give 0xC1020304; the mask clears the top
                // two bits, leaving 0x01020304 = 16909060, so the result is never negative.
                rval &= mask;
                Logger.forcedDebug(logTag, strings[5] + dataCache + strings[13] + String.valueOf(rval));
                return rval;
            } catch (NoSuchAlgorithmException e) {
                Logger.error(logTag, strings[2], e);
            } catch (UnsupportedEncodingException e) {
                Logger.error(logTag, strings[11], e);
            }

            return null;
        }
    }

    /**
     * Turns each pair of hex digits into one byte, in upper or lower case. For example, "0aFf"
     * gives {0x0A, (byte) 0xFF}, "abc" throws for its odd length, and an empty string gives an
     * empty array.
     */
    private static byte[] decodeHex(String hex) {
        int mode = TestHelper.mode;
        String hex2 = hex.replace("", "");
        int length = hex2.length();

        if (length % 2 != 0) {
            throw new IllegalArgumentException(strings[15] + hex2);
        }

        byte[] result = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            int high = hexDigitValue(hex2.charAt(i));
            int low = hexDigitValue(hex2.charAt(i + 1));

            // Character.digit returns -1 for any char that is not a hex digit, such as 'g'.
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException(strings[14] + hex2);
            }

            // high*16+low lies in 0..255; the byte cast turns 128..255 into negative values with
            // the same bits.
            result[i / 2] = (byte) (high * 16 + low);
            // When mode is nonzero only the first byte is filled, and the rest of the array stays
            // zero.
            if (mode != 0) {
                break;
            }
        }

        return result;
    }

    private static int hexDigitValue(char c) {
        return Character.digit(c, 16);
    }

    @Override
    public List<Event> getTargetConditions() {
        return this.header.getEvents();
    }

    @Override
    public List<Event> getConditions() {
        return this.footer.getEvents();
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ChildComponent> getChildren() {
        // Copies the rules into a new list before wrapping it, so callers get a read-only list
        // separate from this snapshot's own.
        return Collections.unmodifiableList(new ArrayList(this.ruleList));
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        // Each char is XORed with one of five keys chosen by its index modulo 5; the result is
        // interned.
        for (int i = 0; chars.length > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 22);
                    break;
                case 1:
                    c = (char) (c ^ '<');
                    break;
                case 2:
                    c = (char) (c ^ '5');
                    break;
                case 3:
                    c = (char) (c ^ 'k');
                    break;
                default:
                    c = (char) (c ^ '6');
            }

            chars[i] = c;
        }

        return (new String(chars)).intern();
    }
}
