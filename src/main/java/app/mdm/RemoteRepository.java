package app.mdm;

/** The remote-control data source (RemoteRepositoryImpl holds the REST repository). */
public interface RemoteRepository {
}
