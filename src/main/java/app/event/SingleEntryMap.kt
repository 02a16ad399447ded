/*
 * Builds a mutable HashMap holding one EventSource key and its value; Java callers reach it
 * through the class name SingleEntryMap.
 */
@file:JvmName("SingleEntryMap")

package app.event

fun singletonMap(key: EventSource, value: Any) = HashMap<EventSource, Any>().apply { put(key, value) }
