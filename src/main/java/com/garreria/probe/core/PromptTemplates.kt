/*
 * Gives each prompt template key a display title and description, and fills `{{name}}`
 * placeholders in templates read from Prefs.remotePrompt. The key constants feed KEYS, title and
 * desc. ready scans KEYS against the prefs. effective reads one stored template and hands it to
 * render, which finds placeholders with the PLACEHOLDER regex and substitutes only the names
 * supplied in vars.
 */
package com.garreria.probe.core

/**
 * 提示词「模板键 + 说明 + 渲染」。模板内容取自 [Prefs.remotePrompt]，本地无兜底：
 * 缺失即视为「提示词未就绪」（见 [ready]）。
 *
 * 占位符用 `{{name}}` 形式；[render] 只替换你提供的键，
 * **未识别的 `{{...}}` 原样保留**。
 */
object PromptTemplates {
    /**
     * Each constant is both the lookup key passed to prefs.remotePrompt and the value matched in
     * title and desc, so changing a string changes which stored template is read.
     */
    const val JUDGE_SYSTEM = "judge_system"
    const val JUDGE_USER = "judge_user"
    const val RANK_USER = "rank_user"
    const val REPLY_SYSTEM = "reply_system"
    const val REPLY_USER = "reply_user"
    const val REPLY_RANKED_SYSTEM = "reply_ranked_system"
    const val REPLY_RANKED_USER = "reply_ranked_user"
    const val CONTACT_EXTRACT_SYSTEM = "contact_extract_system"
    const val CONTACT_EXTRACT_USER = "contact_extract_user"
    const val SUMMARIZE_SYSTEM = "summarize_system"
    const val STRUCT_SYSTEM = "struct_system"
    const val VISION_USER = "vision_user"

    /** 模板键注册表 */
    val KEYS = listOf(
        JUDGE_SYSTEM, JUDGE_USER, RANK_USER,
        REPLY_SYSTEM, REPLY_USER, REPLY_RANKED_SYSTEM, REPLY_RANKED_USER,
        CONTACT_EXTRACT_SYSTEM, CONTACT_EXTRACT_USER, SUMMARIZE_SYSTEM, STRUCT_SYSTEM, VISION_USER,
    )

    /**
     * An unrecognised key falls through to the key itself, so title("foo") returns "foo".
     */
    fun title(key: String): String = when (key) {
        JUDGE_SYSTEM -> "意图判断 · 系统提示"
        JUDGE_USER -> "意图判断 · 提问"
        RANK_USER -> "候选排序 · 提问"
        REPLY_SYSTEM -> "回复生成 · 系统提示"
        REPLY_USER -> "回复生成 · 提问"
        REPLY_RANKED_SYSTEM -> "回复生成（合并排序） · 系统提示"
        REPLY_RANKED_USER -> "回复生成（合并排序） · 提问"
        CONTACT_EXTRACT_SYSTEM -> "联系人提取 · 系统提示"
        CONTACT_EXTRACT_USER -> "联系人提取 · 提问"
        SUMMARIZE_SYSTEM -> "联系人摘要 · 系统提示"
        STRUCT_SYSTEM -> "对话结构化 · 系统提示"
        VISION_USER -> "视觉转写 · 提示"
        else -> key
    }

    /**
     * These descriptions list placeholder names as text only and render does not check them, so
     * they must be kept in step with the stored templates by hand; an unknown key gives an empty
     * string.
     */
    fun desc(key: String): String = when (key) {
        JUDGE_SYSTEM -> "判断接口为「通用大模型」时生效。无占位符。"
        JUDGE_USER -> "判断接口为「通用大模型」时生效。占位符：{{context}} {{relationship}} {{latest_side}} {{conversation}}"
        RANK_USER -> "判断接口为非「通用大模型」且候选数>1 时生效。占位符：{{context}} {{relationship}} {{conversation}} {{count}} {{candidates}}"
        REPLY_SYSTEM -> "判断接口为非「通用大模型」时生效。占位符：{{n}} {{variety}} {{persona}} {{purpose}}"
        REPLY_USER -> "与「回复生成 · 系统提示」同路径。占位符：{{context}} {{relationship}} {{conversation}} {{avoid}} {{n}}"
        REPLY_RANKED_SYSTEM -> "判断接口为「通用大模型」时生效（一次调用出候选+最佳）。占位符：{{n}} {{variety}} {{persona}} {{purpose}}"
        REPLY_RANKED_USER -> "与「回复生成（合并排序） · 系统提示」同路径。占位符：{{context}} {{relationship}} {{conversation}} {{avoid}} {{n}}"
        CONTACT_EXTRACT_SYSTEM -> "识别联系人兜底用。占位符：{{title_area}} {{conversation}}"
        CONTACT_EXTRACT_USER -> "与「联系人提取 · 系统提示」同路径。占位符：{{title_area}} {{conversation}}"
        SUMMARIZE_SYSTEM -> "联系人自动摘要用。无占位符。"
        STRUCT_SYSTEM -> "OCR 截图行整理成对话用。无占位符。"
        VISION_USER -> "视觉接口截图转写用。无占位符。"
        else -> ""
    }

    /** 提示词是否就绪：hasServer 且任一键的模板非空。 */
    fun ready(prefs: Prefs): Boolean {
        // hasServer short-circuits the scan. One non-blank template among all keys is enough, so
        // ready can be true while a given key's template is still blank and effective returns an
        // empty string for it.
        return prefs.hasServer() && KEYS.any { prefs.remotePrompt(it).isNotBlank() }
    }

    /** 取模板并替换认识的 `{{key}}`（未知占位符原样保留）。本地无兜底：模板为空返回空串。 */
    fun effective(prefs: Prefs, key: String, vars: Map<String, String> = emptyMap()): String {
        // With the default empty vars, the template comes back unchanged with every placeholder
        // left in place.
        return render(prefs.remotePrompt(key), vars)
    }

    /**
     * Works in a single pass, and each value is inserted as literal text that is not rescanned.
     * For example, "Hi {{name}} {{age}}" with vars {name to "A"} yields "Hi A {{age}}".
     */
    fun render(template: String, vars: Map<String, String>): String {
        return PLACEHOLDER.replace(template) { m ->
            vars[m.groupValues[1]] ?: m.value // 未识别 → 原样保留
        }
    }

    /**
     * Only lowercase ASCII letters and underscores count as a name, so `{{Name}}`, `{{name1}}` or
     * `{{ name }}` are never replaced.
     */
    private val PLACEHOLDER = Regex("""\{\{([a-z_]+)\}\}""")
}
