/*
 * Lists the four states a transfer can hold; Transfer starts in EN_COURS by default.
 */
package com.mivilin.freelink.data

enum class TransferState { EN_COURS, TERMINE, ECHEC, REFUSE }
