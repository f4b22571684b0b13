package bindings;

import com.melrizo.androidutils.data.remote.MdmUrlResolver;

import javax.inject.Provider;

import settings.prefs.ServerTypePrefs;

/** Kind 2 holds an instance (the App); kind 1 makes the MdmUrlResolver from the server-type prefs. */
public final class InstanceProvider implements Provider<Object> {
    public final int kind;
    public final Object instance;

    public InstanceProvider(int kind, Object instance) {
        this.kind = kind;
        this.instance = instance;
    }

    @Override
    public Object get() {
        if (kind == 2) {
            return instance;
        }
        return new MdmUrlResolver((ServerTypePrefs) ((Provider<?>) instance).get());
    }
}
