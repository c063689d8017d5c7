/*
 * Marks a transfer as going out to a peer or coming in from one.
 */
package com.mivilin.freelink.data

enum class TransferDirection { SEND, RECEIVE }
