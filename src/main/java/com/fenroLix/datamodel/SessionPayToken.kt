package com.fenroLix.datamodel

/**
 * Reply of the ecollect session-token endpoints. No field of it is read by the app.
 */
class SessionPayToken
