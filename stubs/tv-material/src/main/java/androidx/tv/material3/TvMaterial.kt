/*
 * Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry serves
 * here. It holds only the members that 002_tv calls, and hands the theme, colours, typography and
 * text on to the served androidx.compose.material3. The outlined button draws its focused and
 * pressed looks from the ButtonBorder and ButtonColors that it is given.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Hands the theme, colours and typography on to compose material3 and draws a focusable outlined
 * button from the border and colours given. ColorScheme and Typography are aliases of the compose
 * material3 classes here, whereas tv-material declares its own.
 */
public typealias ColorScheme = androidx.compose.material3.ColorScheme

public typealias Typography = androidx.compose.material3.Typography

/**
 * Every colour must be passed here, whereas tv-material's darkColorScheme gives each a default and
 * takes more colour roles.
 */
public fun darkColorScheme(
    primary: Color,
    secondary: Color,
    surface: Color,
    background: Color,
    onSurface: Color,
    onBackground: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    secondary = secondary,
    surface = surface,
    background = background,
    onSurface = onSurface,
    onBackground = onBackground,
)

@Composable
public fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
}

public object MaterialTheme {
    public val colorScheme: ColorScheme
        @Composable get() = androidx.compose.material3.MaterialTheme.colorScheme

    public val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
public fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default,
) {
    androidx.compose.material3.Text(text, modifier, color = color, letterSpacing = letterSpacing, style = style)
}

public class Border(public val border: BorderStroke, public val shape: Shape) {
    public companion object {
        public val None: Border = Border(BorderStroke(0.dp, Color.Transparent), RectangleShape)
    }
}

public class ButtonBorder(
    public val border: Border,
    public val focusedBorder: Border,
    public val pressedBorder: Border,
    public val disabledBorder: Border,
)

public class ButtonColors(
    public val containerColor: Color,
    public val contentColor: Color,
    public val focusedContainerColor: Color,
    public val focusedContentColor: Color,
)

public object OutlinedButtonDefaults {
    public fun border(border: Border, focusedBorder: Border, pressedBorder: Border, disabledBorder: Border): ButtonBorder =
        ButtonBorder(border, focusedBorder, pressedBorder, disabledBorder)

    public fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ): ButtonColors = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/**
 * A button in the shape of the unfocused border, which takes D-pad focus and clicks. Focused, it
 * fills with the focused container colour; pressed, it shows the pressed border.
 */
@Composable
public fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier,
    border: ButtonBorder,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike tv-material's OutlinedButton, this one has no enabled flag, focus scale or glow, so
    // disabledBorder is never drawn, and it has no pressed or disabled colours.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = border.border.shape
    val edge = when {
        pressed -> border.pressedBorder
        focused -> border.focusedBorder
        else -> border.border
    }
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape)
            .border(edge.border, shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor,
        ) {
            content()
        }
    }
}
