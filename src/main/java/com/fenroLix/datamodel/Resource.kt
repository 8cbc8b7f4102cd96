/*
 * Wraps a result in one of four states. Each factory fills only the field that matches its state:
 * SUCCESS carries data (which may be null), ERROR carries error, and LOADING and EMPTY carry
 * neither.
 */
package com.fenroLix.datamodel

/**
 * Result wrapper handed from the repositories to the views. data and error are plain vals so
 * callers can smart-cast them after a null check.
 */
class Resource<T>(val status: Status, val data: T?, val error: Error?) {

    /**
     * EMPTY and LOADING both have null data and null error, so callers must branch on status
     * rather than on the nulls.
     */
    enum class Status {
        SUCCESS,
        ERROR,
        EMPTY,
        LOADING
    }

    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(error: Error?): Resource<T> {
            return Resource(Status.ERROR, null, error)
        }

        fun <T> loading(): Resource<T> {
            return Resource(Status.LOADING, null, null)
        }

        fun <T> empty(): Resource<T> {
            return Resource(Status.EMPTY, null, null)
        }
    }
}
