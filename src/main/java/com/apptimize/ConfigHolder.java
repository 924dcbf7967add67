package com.apptimize;

/**
 * Holds the text read from the clipboard, for pairing the device with the dashboard.
 */
class ConfigHolder {
    private String text = "";

    static String _access$000(ConfigHolder holder) {
        return holder.text;
    }

    static String _access$002(ConfigHolder holder, String text) {
        holder.text = text;
        return text;
    }
}
