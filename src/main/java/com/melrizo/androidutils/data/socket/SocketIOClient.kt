package com.melrizo.androidutils.data.socket

/** The older handlers' name for the MDM socket client. */
typealias SocketIOClient = app.mdm2.MdmController
