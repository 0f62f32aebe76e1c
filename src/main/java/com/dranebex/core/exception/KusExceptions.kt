package com.dranebex.core.exception

/** A failure of the SDK's own rules, with a message for the log. */
class KusApplicationException(message: String) : Exception(message)

/** The SDK was used before [com.dranebex.core.DranebexCore.init]. */
class KusNotInitializedException(message: String) : Exception(message)

/** The chat server refused the customer's credentials (HTTP 401). */
class KusAuthorizationException(message: String) : Exception(message)

/** A message was sent to a conversation that has ended. */
class KusConversationClosedException(message: String) : Exception(message)

/** A picked file is of a type that chat does not take. */
class KusFileNotSupportedException(message: String) : Exception(message)

/** A picked file is larger than chat takes. */
class KusFileTooLargeException(message: String) : Exception(message)

/** The chat settings lack a property the SDK needs. */
class KusMissingPropertyException(val propertyName: String) : Exception("Missing property: $propertyName")
