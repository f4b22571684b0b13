package app.mdm;

/** The remote-control data source (RemoteRepository2 holds the REST repository). */
public interface RemoteRepository {
}
