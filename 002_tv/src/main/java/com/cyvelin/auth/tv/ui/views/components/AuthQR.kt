/*
 * Renders a square QR code for a URI, framed by four 32dp corner images. The QR bitmap is built
 * off the main thread by getQrCode through produceState. LoadingView is shown until the bitmap is
 * ready, and a Crossfade then swaps the bitmap in.
 */
package com.cyvelin.auth.tv.ui.views.components

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.R
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A square QR automatically generated from the URI provided, framed by corner borders.
 */
@InternalOpenPassApi
@Composable
fun AuthQR(
  modifier: Modifier = Modifier,
  uri: String
) {
  Box(
    modifier = modifier.aspectRatio(1f)
  ) {
    Image(
      painterResource(R.drawable.op_border_top_left),
      modifier = Modifier
        .align(Alignment.TopStart)
        .size(32.dp),
      contentDescription = null
    )
    Image(
      painterResource(R.drawable.op_border_top_right),
      modifier = Modifier
        .align(Alignment.TopEnd)
        .size(32.dp),
      contentDescription = null
    )
    Image(
      painterResource(R.drawable.op_border_bottom_left),
      modifier = Modifier
        .align(Alignment.BottomStart)
        .size(32.dp),
      contentDescription = null
    )
    Image(
      painterResource(R.drawable.op_border_bottom_right),
      modifier = Modifier
        .align(Alignment.BottomEnd)
        .size(32.dp),
      contentDescription = null
    )
    // Starts as null so the loading view shows first; the producer coroutine is relaunched
    // whenever uri changes and cancelled when AuthQR leaves composition.
    val qrCode by produceState<ImageBitmap?>(null, uri) {
      value = getQrCode(uri)
    }
    // Keying the crossfade on the nullable bitmap animates the switch from LoadingView to the
    // finished code.
    Crossfade(
      targetState = qrCode,
      modifier = Modifier.fillMaxSize(),
      label = "QR-Crossfade"
    ) { image ->
      if (image != null) {
        // The 12dp padding insets the code from the corner frames drawn above.
        Image(
          bitmap = image,
          modifier = Modifier
            .align(Alignment.Center)
            .fillMaxSize()
            .padding(12.dp),
          contentDescription = null
        )
      } else {
        LoadingView(modifier = Modifier.fillMaxSize())
      }
    }
  }
}

/**
 * Pixel width and height of the generated bitmap; Image scales it to fill the box, so this sets
 * resolution rather than on-screen size.
 */
private const val QR_CODE_SIZE = 512

private suspend fun getQrCode(uri: String): ImageBitmap {
  // Encoding plus 512 × 512 = 262,144 setPixel calls run on Dispatchers.Default so composition and
  // input on the main thread are not blocked.
  return withContext(Dispatchers.Default) {
    val bits = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE)
    // RGB_565 is enough because only pure black and white pixels are written.
    val bitmap = Bitmap.createBitmap(QR_CODE_SIZE, QR_CODE_SIZE, Bitmap.Config.RGB_565)
    for (x in 0 until QR_CODE_SIZE) {
      for (y in 0 until QR_CODE_SIZE) {
        bitmap.setPixel(x, y, if (bits.get(x, y)) AndroidColor.BLACK else AndroidColor.WHITE)
      }
    }
    bitmap.asImageBitmap()
  }
}

/**
 * Design-time preview of AuthQR inside the app's TV Material theme with a sample URI.
 */
@Preview
@Composable
fun PreviewAuthQR() {
  MaterialTheme(
    colorScheme = openPassColorScheme,
    typography = openPassTypography,
    content = {
      AuthQR(
        modifier = Modifier.padding(16.dp),
        uri = "https://auth.example"
      )
    }
  )
}
