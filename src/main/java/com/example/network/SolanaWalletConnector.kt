package com.example.network

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.example.crypto.Ed25519Solana
import java.math.BigDecimal
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class SolanaWalletConnector(context: Context) {
    /**
     * Starting activities from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which every
     * launch here adds.
     */
    private val appContext = context.applicationContext

    /**
     * Each triple is id, display name and package; the id forms the per-wallet scheme, and the
     * package keeps the app out of the extras list.
     */
    private val knownConnectors = listOf(
        Triple("phantom", "MWA Signer Alpha", "app.phantom"),
        Triple("solflare", "MWA Vault Beta", "com.solflare.mobile"),
        Triple("backpack", "Hardware MWA Slot", "app.backpack.mobile"),
        Triple("jupiter", "DEX Mobile Signer", "ag.jup.mobile"),
        Triple("glow", "Luma MWA Wallet", "com.luma.wallet.android")
    )

    fun detectInstalledWallets(): List<ExternalSolanaWalletApp> {
        val pm = appContext.packageManager
        val mwaProbe = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://"))
        val mwaResolvers = runCatching {
            // API 33 and later take the flags object, older releases the int overload; a failing
            // query yields an empty set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(mwaProbe, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(mwaProbe, 0)
            }
        }.getOrDefault(emptyList())
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()

        val base = knownConnectors.map { (id, name, packageName) ->
            val installed = packageName in mwaResolvers || runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(packageName, 0)
                }
                true
            }.getOrDefault(false)
            ExternalSolanaWalletApp(id, name, packageName, "${id}://", isInstalled = installed)
        }

        // Resolvers outside the fixed list are appended as extra wallets, always marked installed,
        // using the generic scheme.
        val extras = mwaResolvers
            .filter { pkg -> knownConnectors.none { it.third == pkg } }
            .map { pkg ->
                val label = pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
                // Prefers the system app label; on failure it falls back to the capitalised last
                // package segment, e.g. com.foo.wallet gives Wallet.
                val displayName = runCatching {
                    val app = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0L))
                    } else {
                        @Suppress("DEPRECATION")
                        pm.getApplicationInfo(pkg, 0)
                    }
                    pm.getApplicationLabel(app).toString()
                }.getOrDefault(label)
                ExternalSolanaWalletApp(pkg, displayName, pkg, "solana-wallet://", isInstalled = true)
            }

        // Fixed entries come first in list order, then extras in set iteration order.
        return base + extras
    }

    fun launchWalletAssociation(wallet: ExternalSolanaWalletApp): Result<String> {
        val callback = URLEncoder.encode("https://dapp.example", StandardCharsets.UTF_8.name())
        // The link is the same for every wallet; only the target package differs.
        val deepLink = "solana-wallet://v1/associate/local?association=valhallaos&port=0&v=1&dapp=$callback"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package is pinned only for installed wallets; otherwise any handler of the
            // scheme may receive it.
            if (wallet.isInstalled && wallet.packageName.isNotBlank()) {
                setPackage(wallet.packageName)
            }
        }
        return try {
            appContext.startActivity(intent)
            Result.success("Dispatched Mobile Wallet Adapter handshake to ${wallet.name}.")
        } catch (e: Exception) {
            // If the first launch throws, for example when no activity matches, the bare scheme is
            // tried so the system chooser can handle it; only a second failure returns a failed
            // Result.
            try {
                appContext.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://")).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                Result.success("Opened Solana Mobile Wallet Adapter chooser.")
            } catch (e1: Exception) {
                Result.failure(
                    IllegalStateException(
                        "${wallet.name} not installed on this device. Install ${wallet.name} or bind its public address below for live RPC tracking."
                    )
                )
            }
        }
    }

    fun launchSolanaPayTransfer(
        recipient: String,
        amountSol: Double,
        label: String = "ValhallaOS Citadel",
        memo: String = "ValOS-XONK"
    ): Result<String> {
        // Trimming first lets surrounding whitespace pass validation.
        val cleanRecipient = recipient.trim()
        if (!Ed25519Solana.isValidSolanaAddress(cleanRecipient)) {
            return Result.failure(IllegalArgumentException("Enter a valid Solana Base58 recipient address."))
        }
        // NaN needs its own check because every comparison with NaN is false.
        if (amountSol <= 0 || amountSol.isInfinite() || amountSol.isNaN()) {
            return Result.failure(IllegalArgumentException("Solana transfer amount must be greater than zero."))
        }

        val encodedLabel = URLEncoder.encode(label, StandardCharsets.UTF_8.name())
        val encodedMemo = URLEncoder.encode(memo, StandardCharsets.UTF_8.name())
        // The amount goes in as a plain decimal, e.g. 0.25 gives amount=0.25 and 0.0001 gives
        // amount=0.00010, never in scientific notation; only label and memo are URL-encoded.
        val deepLink = "solana:$cleanRecipient?amount=${BigDecimal.valueOf(amountSol).toPlainString()}&label=$encodedLabel&memo=$encodedMemo"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any launch exception, such as no handler for the solana: scheme, becomes a failure
        // pointing to in-app signing.
        return try {
            appContext.startActivity(intent)
            Result.success("Launched Solana Pay wallet approval for $amountSol SOL.")
        } catch (e: Exception) {
            Result.failure(IllegalStateException("No external Solana wallet app found for Solana Pay; use the native Keystore Sign & Send button."))
        }
    }
}
