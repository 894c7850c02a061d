/*
 * Lists the severity levels of a log entry, which are stored and sent as their ordinal, so their
 * order matters.
 */
package com.selvario.domain.db

enum class MessageType {
    TRACE, WARN, ERROR
}
