/*
 * Builds AutoConfigScanner objects for the Dagger graph. create() only stores the two providers.
 * Each get() asks both providers again and passes the values to newInstance, which calls the
 * constructor.
 */
package com.melrizo.androidutils.provisioning;

import com.google.gson.Gson;

import javax.inject.Provider;

import app.connectivity.AppContextHolder;

import dagger.internal.Factory;

public final class AutoConfigScanner_Factory implements Factory<AutoConfigScanner> {
  private final Provider<?> mdmServiceProvider;

  private final Provider<?> gsonProvider;

  public AutoConfigScanner_Factory(Provider<?> mdmServiceProvider,
      Provider<?> gsonProvider) {
    this.mdmServiceProvider = mdmServiceProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AutoConfigScanner get() {
    // The fields are typed Provider<?>, so the casts are checked only here, at run time. A
    // provider that yields another type makes this line throw ClassCastException.
    return newInstance((AppContextHolder) mdmServiceProvider.get(), (Gson) gsonProvider.get());
  }

  public static AutoConfigScanner_Factory create(Provider<?> mdmServiceProvider,
      Provider<?> gsonProvider) {
    return new AutoConfigScanner_Factory(mdmServiceProvider, gsonProvider);
  }

  public static AutoConfigScanner newInstance(AppContextHolder mdmService, Gson gson) {
    return new AutoConfigScanner(mdmService, gson);
  }
}
