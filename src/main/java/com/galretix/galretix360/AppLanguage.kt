package com.galretix.galretix360

/**
 * The app's two languages. label is the language's own name, shown in the language choice.
 */
enum class AppLanguage(val label: String) {
    LT("Lietuvių"),
    EN("English")
}
