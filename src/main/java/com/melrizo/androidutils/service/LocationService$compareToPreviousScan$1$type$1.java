package com.melrizo.androidutils.service;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Anonymous subclass so Gson can see the erased List<? extends String> element type.
 */
public final class LocationService$compareToPreviousScan$1$type$1 extends TypeToken<List<? extends String>> {}
