package com.dravoro.mobilesdk.omniui

/**
 * Paths are relative to the app's assets folder, e.g. primaryBold is "fonts/Roboto-Bold.ttf".
 */
internal object Config {
    internal object Fonts {
        private const val PRIMARY_FONT = "Roboto"
        private const val SECONDARY_FONT = "Roboto"
        private const val extension = ".ttf"

        /**
         * These are vars, so a reassigned path applies on the next getCustomTypeface call; nothing
         * here caches the built Typeface.
         */
        var primaryLight = "fonts/${PRIMARY_FONT}-Light$extension"           // Default Roboto Light font
        var primaryRegular = "fonts/${PRIMARY_FONT}-Regular$extension"           // Default Roboto Regular font
        var primaryMedium = "fonts/${PRIMARY_FONT}-Medium$extension"            // Default Roboto Medium font
        var primaryBold = "fonts/${PRIMARY_FONT}-Bold$extension"              // Default Roboto Bold font

        var secondaryLight = "fonts/${SECONDARY_FONT}-Light$extension"       // optional secondary light font, place in assets/fonts folder
        var secondaryRegular = "fonts/${SECONDARY_FONT}-Regular$extension"   // optional secondary regular font, place in assets/fonts folder
        var secondaryMedium = "fonts/${SECONDARY_FONT}-Medium$extension"     // optional secondary medium font, place in assets/fonts folder
        var secondaryBold = "fonts/${SECONDARY_FONT}-Bold$extension"         // optional secondary bold font, place in assets/fonts folder
    }
}
