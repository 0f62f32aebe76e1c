package com.dranebex.core.models

/**
 * The outcome of an SDK call: its data, its error, or that it is still loading.
 */
sealed class KusResult<out T> {
    data class Success<out T>(val data: T) : KusResult<T>() {
        val value: T get() = data
    }

    data class Error<out T>(val exception: Exception) : KusResult<T>()

    object Loading : KusResult<Nothing>()

    val dataOrNull: T?
        @JvmName("dataOrNullValue") get() = (this as? Success)?.data

    fun getDataOrNull(): T? = dataOrNull
}
