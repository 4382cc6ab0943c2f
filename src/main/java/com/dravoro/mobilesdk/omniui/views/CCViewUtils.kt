/*
 * Turns a font type code and a weight code into an asset path from Config.Fonts, then loads that
 * file as a Typeface. A null or unknown weight falls back to the regular weight of the chosen
 * type. A null or unknown type falls back to the primary regular font. The path is read from
 * Config.Fonts at call time, so changes to those vars affect later calls. Each call loads the file
 * from assets again.
 */
package com.dravoro.mobilesdk.omniui.views

import android.content.Context
import android.graphics.Typeface

import com.dravoro.mobilesdk.omniui.Config

internal object CCViewUtils {
    object Types {
        /**
         * These codes are strings, and getCustomTypeface checks them with ==. For example, type
         * "1" with weight "3" selects secondaryBold.
         */
        const val primary = "0"
        const val secondary = "1"
    }

    object Weights {
        const val regular = "0"
        const val light = "1"
        const val medium = "2"
        const val bold = "3"
    }

    // returns a Typeface value with default values and null safety
    fun getCustomTypeface(context: Context, type: String? = Types.primary, weight: String? = Weights.regular): Typeface {
        // unknown types fall back to the primary regular font
        var fontPath = Config.Fonts.primaryRegular
        // A null type matches neither branch, so the primary regular default is kept.
        if (type == Types.primary) {
            fontPath = when (weight) {
                Weights.regular -> {
                    Config.Fonts.primaryRegular
                }
                Weights.light -> {
                    Config.Fonts.primaryLight
                }
                Weights.medium -> {
                    Config.Fonts.primaryMedium
                }
                Weights.bold -> {
                    Config.Fonts.primaryBold
                }
                else -> {
                    Config.Fonts.primaryRegular
                }
            }
        } else if (type == Types.secondary) {
            fontPath = when (weight) {
                Weights.regular -> {
                    Config.Fonts.secondaryRegular
                }
                Weights.light -> {
                    Config.Fonts.secondaryLight
                }
                Weights.medium -> {
                    Config.Fonts.secondaryMedium
                }
                Weights.bold -> {
                    Config.Fonts.secondaryBold
                }
                else -> {
                    Config.Fonts.secondaryRegular
                }
            }
        }

        // Throws if no asset exists at fontPath, for example when the optional secondary fonts
        // were never added to assets/fonts.
        return Typeface.createFromAsset(context.assets, fontPath)
    }
}
