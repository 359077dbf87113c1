/*
 * Immutable record of a chosen option, its confidence, and per-option probabilities.
 */
package com.garreria.probe.core

data class Choice(val choice: String, val confidence: Double, val probabilities: Map<String, Double>)
