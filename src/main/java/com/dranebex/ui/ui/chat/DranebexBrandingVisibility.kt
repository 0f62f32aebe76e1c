/*
 * Decides whether branding shows: hidden while the scroll-down button is visible, otherwise shown
 * unless the chat setting explicitly turns it off.
 */
package com.dranebex.ui.ui.chat

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult

internal val DranebexBrandingVisibility =
  { result: KusResult<KusChatSetting>, showScrollButton: ScrollButtonState ->
    when (showScrollButton.shouldShowScrollDown) {
      true -> false
      false -> result.dataOrNull?.let { chatSetting ->
        chatSetting.showBrandingIdentifier ?: true
      } ?: true
    }
  }
