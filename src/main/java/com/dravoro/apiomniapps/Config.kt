package com.dravoro.apiomniapps

object Config {
    // API Channel
    const val CHANNEL = "Mobile"
    const val API_CHANNEL = "mobile"

    // App type
    const val appType: String = "mobileapp"

    // Order Channel
    const val ORDER_CHANNEL = "Mobile"

    // Catalog Channel
    const val CATALOG_CHANNEL = "Mobile"

    // Font Resource

    // A. Download the font files
    // B. Copy downloaded files here "src>main>assets>fonts"
    object Fonts {

        /**
         * Both families name the same font, so the primary and secondary paths below point at the
         * same files unless one constant changes.
         */
        private const val PRIMARY_FONT = "Roboto" // Suppose "MyMusicFont"
        private const val SECONDARY_FONT = "Roboto" // Suppose "MyMusicFont"
        private const val extension = ".ttf"

        /**
         * Paths are relative to the assets root. For example, this gives "fonts/Roboto-Light.ttf",
         * which must exist under src/main/assets/fonts.
         */
        var primaryLight: String = "fonts/${PRIMARY_FONT}-Light$extension"
        var primaryRegular: String = "fonts/${PRIMARY_FONT}-Regular$extension"
        var primaryMedium: String = "fonts/${PRIMARY_FONT}-Medium$extension"
        var primaryBold: String = "fonts/${PRIMARY_FONT}-Bold$extension"

        var secondaryLight: String = "fonts/${SECONDARY_FONT}-Light$extension"
        var secondaryRegular: String = "fonts/${SECONDARY_FONT}-Regular$extension"
        var secondaryMedium: String = "fonts/${SECONDARY_FONT}-Medium$extension"
        var secondaryBold: String = "fonts/${SECONDARY_FONT}-Bold$extension"
    }
}
