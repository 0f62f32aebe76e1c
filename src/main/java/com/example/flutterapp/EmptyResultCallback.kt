package com.example.flutterapp

import com.dranebex.core.models.KusResult

/**
 * Passed to Dranebex.init so the init outcome is received and ignored.
 */
internal object EmptyResultCallback : (KusResult<Boolean>) -> Unit {
    override fun invoke(result: KusResult<Boolean>) {
        // Do nothing
    }
}
