package com.melrizo.androidutils.data.remote;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * A second token for the same Map<String, Object> type, kept separate from SignatureGenerate$1.
 */
class SignatureGenerate$2 extends TypeToken<Map<String, Object>> {
}
