/*
 * Wraps a single App instance in a final field, assigned once by the constructor.
 */
package app.connectivity;

import com.melrizo.androidutils.App;

public final class AppHolder {

  public final App application;

  public AppHolder(App app) {
    this.application = app;
  }
}
