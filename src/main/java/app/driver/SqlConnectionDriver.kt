/*
 * Runs each useConnection block on a pooled connection built over the writable database, ignoring
 * readOnly; close shuts the same open helper.
 */
package app.driver

import androidx.room.driver.SupportSQLitePooledConnection
import connection.Driver
import db.DbConnection
import storage.Wrapper

class SqlConnectionDriver(private val database: Wrapper) : Driver {

    /**
     * Driver does not support read-only connections.
     */
    override suspend fun <R> useConnection(readOnly: Boolean, block: suspend ConnectionWithLock.() -> R): R =
        block(SupportSQLitePooledConnection(DriverConnection((database.openHelper as DbConnection).writableDatabase)))

    /**
     * Casts openHelper to DbConnection, so any other helper type throws ClassCastException.
     */
    override fun close() {
        (database.openHelper as DbConnection).close()
    }
}
