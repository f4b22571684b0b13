package com.melrizo.androidutils.service;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A subclass so Gson can see the erased List<? extends String> element type.
 */
public final class StringListType extends TypeToken<List<? extends String>> {}
