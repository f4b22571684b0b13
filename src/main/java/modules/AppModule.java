package modules;

/** The application module: its providers are the factories in app.injection that take it. */
public final class AppModule {
}
