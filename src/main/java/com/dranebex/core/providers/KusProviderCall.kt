package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog

/** Runs one call of a provider: its result, or the error it threw, logged as the error while [what]. */
internal suspend fun <T> call(what: String, block: suspend () -> T): KusResult<T> = try {
    KusResult.Success(block())
} catch (e: Exception) {
    KusLog.kusLogError("Error while $what", e)
    KusResult.Error(e)
}
