/*
 * Supplies the Cast framework configuration. It names the receiver app from the build config and
 * registers the single custom namespace that attachCast uses for its attach messages and replies.
 */
package at.solmerel.gschichtl

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    // Falls back to the default media receiver when no receiver app id is set.
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(BuildConfig.CAST_APP_ID.ifBlank { CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID })
            .setSupportedNamespaces(listOf(CHANNEL))
            .build()

    /**
     * No session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    companion object {
        /**
         * Registered as a supported namespace above, and used by attachCast both to send messages
         * and to listen for replies.
         */
        const val CHANNEL = "urn:x-cast:at.solmerel.gschichtl"
    }
}
