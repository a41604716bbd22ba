/*
 * Pairs a log line's text with its timestamp and is visible only within this file.
 */
package com.tordaren.hopperbagcollector

private data class LogEntry(val timestamp: Long, val text: String)
