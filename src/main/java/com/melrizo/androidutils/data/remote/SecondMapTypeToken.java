package com.melrizo.androidutils.data.remote;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * A second token for the same Map<String, Object> type, kept separate from MapTypeToken.
 */
class SecondMapTypeToken extends TypeToken<Map<String, Object>> {
}
