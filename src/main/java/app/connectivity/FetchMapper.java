package app.connectivity;

import app.dispatch.DispatchTask;

import functions.Function1;

import retry.RetryingSingle;

/**
 * Maps a poll tick to a retrying config fetch.
 */
public final class FetchMapper implements Function1 {
    /**
     * The two kinds differ only in the DispatchTask kind (19 or 20) given to RetryingSingle.
     */
    public final int kind;
    public final ConfigPoller state;
    public final String key;

    public FetchMapper(ConfigPoller configPoller, String key, int kind) {
        this.kind = kind;
        this.state = configPoller;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    // The tick value is ignored. Every tick issues a fresh fetchConfig for the
                    // same key.
                    io.reactivex.internal.operators.single.c source = this.state.restService.fetchConfig(this.key);
                    DispatchTask task = new DispatchTask(19);
                    return new RetryingSingle(source, task, null);
                }
            default:
                {
                    io.reactivex.internal.operators.single.c source = this.state.restService.fetchConfig(this.key);
                    DispatchTask task = new DispatchTask(20);
                    return new RetryingSingle(source, task, null);
                }
        }
    }
}
