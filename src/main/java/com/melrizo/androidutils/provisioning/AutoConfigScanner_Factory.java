package com.melrizo.androidutils.provisioning;

import H2.JsonConverter;

import Z3.InstanceProvider;

import app.connectivity.AppContextHolder;

import m3.ProviderFactory;

public final class AutoConfigScanner_Factory implements ProviderFactory {
  private final InstanceProvider mdmServiceProvider;

  private final InstanceProvider gsonProvider;

  public AutoConfigScanner_Factory(InstanceProvider mdmServiceProvider,
      InstanceProvider gsonProvider) {
    this.mdmServiceProvider = mdmServiceProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AutoConfigScanner get() {
    return newInstance((AppContextHolder) mdmServiceProvider.get(), (JsonConverter) gsonProvider.get());
  }

  public static AutoConfigScanner_Factory create(InstanceProvider mdmServiceProvider,
      InstanceProvider gsonProvider) {
    return new AutoConfigScanner_Factory(mdmServiceProvider, gsonProvider);
  }

  public static AutoConfigScanner newInstance(AppContextHolder mdmService, JsonConverter gson) {
    return new AutoConfigScanner(mdmService, gson);
  }
}
