package com.garreria.probe.core

/** 评分结果：分数 / 置信度 / 最高档位 */
data class Score(val score: Double, val confidence: Double, val maxLevel: Int)
