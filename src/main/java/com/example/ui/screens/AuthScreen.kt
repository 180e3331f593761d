/*
 * The sign-in gate shown while no account is signed in: the app's art, a "HIVE NODE // ANDROID OS"
 * badge, the tagline and hint, a glass card listing three features, the Google sign-in button, and
 * the compliance and support notes. The button only calls onGoogleSignIn; the caller obtains the
 * Google token and signs in, and reports back through isSigningIn (spinner, button disabled) and
 * errorMessage (shown under the button).
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

/**
 * The sign-in gate. A tap on the Google button calls onGoogleSignIn unless isSigningIn, which also
 * swaps the button's text for a spinner; a non-null errorMessage is shown in crimson under it.
 */
@Composable
fun AuthScreen(
    onGoogleSignIn: () -> Unit,
    isSigningIn: Boolean = false,
    errorMessage: String? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianVoid)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.valhalla_icon_art),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(24.dp)),
        )
        Surface(
            shape = RoundedCornerShape(50),
            color = NordicCyan.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, GlassSoftBorder),
        ) {
            HiveNodeLabel()
        }
        Text(
            text = stringResource(R.string.citadel_tagline),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.sign_in_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        CitadelGlassCard(modifier = Modifier.fillMaxWidth()) {
            FeatureColumn()
        }
        Button(
            onClick = onGoogleSignIn,
            enabled = !isSigningIn,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("auth_google_sign_in"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NordicCyan,
                contentColor = ObsidianVoid,
            ),
        ) {
            if (isSigningIn) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(stringResource(R.string.sign_in_google))
        }
        errorMessage?.let { error ->
            Text(error, color = CrimsonAlert, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
        Text(
            text = stringResource(R.string.compliance_notice),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.support_contact),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Text size comes from the active theme's labelMedium style, while the color is the fixed
 * NordicCyan rather than a theme color.
 */
@Composable
private fun HiveNodeLabel() {
    Text(
        text = "HIVE NODE // ANDROID OS",
        color = NordicCyan,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
    )
}

/**
 * Lays out its own Column of three feature rows, spaced 12dp apart.
 */
@Composable
private fun FeatureColumn() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureLine(icon = Icons.Rounded.Bolt, iconTint = NordicCyan, title = "Odin AI Companion & Entertainment", desc = "Customizable AI companion, PG-13 trivia, stories & voice")
        FeatureLine(icon = Icons.Rounded.Radio, iconTint = RuneAmber, title = "Global Stream & Radio Valhalla", desc = "Swipe-learned video feeds, synthwave radio & 3D sandbox")
        // Unlike the two rows above, this tint is read from the current color scheme, so it
        // changes with the theme.
        FeatureLine(icon = Icons.Rounded.Shield, iconTint = MaterialTheme.colorScheme.tertiary, title = "Phone & BYOK DePIN + Signal Lab", desc = "Opt-in idle Epoch points, Keystore Solana vault & Loki search")
    }
}

/**
 * One feature row: a tinted icon beside its title and a one-line description.
 */
@Composable
private fun FeatureLine(icon: ImageVector, iconTint: Color, title: String, desc: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
