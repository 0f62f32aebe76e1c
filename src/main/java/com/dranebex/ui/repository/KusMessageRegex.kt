package com.dranebex.ui.repository

/** An image in a message's text: a Markdown image `![alt](url)`, or a bare link to a picture file. */
internal val imageRegex = Regex("""!\[[^\]]*]\([^)\s]+\)|https?://[^\s)]+\.(?:png|jpe?g|gif|webp)(?:\?[^\s)]*)?""", RegexOption.IGNORE_CASE)

/** The address inside such a match. */
internal val urlRegex = Regex("""https?://[^\s)]+""")
