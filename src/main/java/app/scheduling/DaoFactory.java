/*
 * Builds a new data-access object over one shared work database each time get is called, with the
 * implementation chosen by the index fixed at construction. Because nothing is cached, two calls
 * on the same factory return two separate instances.
 */
package app.scheduling;

import androidx.work.impl.WorkDatabase_Impl;

import functions.LogSink;
import workmodel.DependencyDaoImpl;
import workmodel.PreferenceDaoImpl;
import workmodel.SystemIdInfoDaoImpl;
import workmodel.WorkNameDaoImpl;
import workmodel.WorkProgressDaoImpl;
import workmodel.WorkSpecDaoImpl;
import workmodel.WorkTagDaoImpl;

/**
 * Creates the DAO implementations of the work database; the index selects which one.
 */
public final class DaoFactory implements LogSink {

    public final int index; // 0 to 6
    public final WorkDatabase_Impl database;

    public DaoFactory(WorkDatabase_Impl db, int id) {
        this.index = id;
        this.database = db;
    }

    @Override
    public final Object get() {
        // Indexes 0 to 5 each map to their own implementation. Any other value falls to the
        // default and yields a PreferenceDaoImpl: 6, but also out-of-range numbers such as -1 or
        // 9.
        switch (this.index) {
            case 0:
                return new WorkSpecDaoImpl(this.database);
            case 1:
                return new DependencyDaoImpl(this.database);
            case 2:
                return new WorkTagDaoImpl(this.database);
            case 3:
                return new SystemIdInfoDaoImpl(this.database);
            case 4:
                return new WorkNameDaoImpl(this.database);
            case 5:
                return new WorkProgressDaoImpl(this.database);
            default:
                return new PreferenceDaoImpl(this.database);
        }
    }
}
