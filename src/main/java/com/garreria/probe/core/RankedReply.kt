package com.garreria.probe.core

/** 候选与对应概率（用于排序） */
data class RankedReply(val text: String, val prob: Double)
