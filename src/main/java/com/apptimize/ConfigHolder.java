package com.apptimize;

/**
 * Holds the text read from the clipboard, for pairing the device with the dashboard.
 */
class ConfigHolder {
    private String text = "";

    static String getText(ConfigHolder holder) {
        return holder.text;
    }

    static String setText(ConfigHolder holder, String text) {
        holder.text = text;
        return text;
    }
}
