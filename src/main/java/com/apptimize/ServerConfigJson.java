package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a {@link ServerConfig}, under the keys that {@link ServerConfig#fromJson} reads.
 */
class ServerConfigJson extends JSONObject {

    ServerConfigJson(ServerConfig config) throws JSONException {
        super();

        put(ServerConfig.strings[2], VariableSet.toJsonArray(config.items));
        put(ServerConfig.strings[0], config.hash);
        put(ServerConfig.strings[1], config.version);
    }
}
