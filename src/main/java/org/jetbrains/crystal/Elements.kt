/*
 * Renders parsed HTML nodes as Compose UI. Headers and paragraphs pass their nodes to Content with
 * a top padding scaled from the font size, and list items put a computed bullet or number beside a
 * Container of the item's nodes. Images show their alt text until a launched effect fills
 * remembered state with their bytes, which triggers a recomposition into the decoded image.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
  companion object {
    /**
     * Each ratio is multiplied by the font size to get the top padding. Only h1 to h6 and p are
     * keys, so getValue throws for a Header level outside 1 to 6. Example: 16sp text with h2 gives
     * 16 × 0.83 = 13.28dp.
     */
    private val paddingRatios = mapOf(
        "h1" to 0.67f,
        "h2" to 0.83f,
        "h3" to 1f,
        "h4" to 1.33f,
        "h5" to 1.67f,
        "h6" to 2.33f,
        "p" to 0.25f,
    )

    @Composable
    fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
      // Light themes take the palette's primary text colour; dark themes use fixed white.
      val headerColor = if (MaterialTheme.colors.isLight) {
        CrystalPalette.General.primaryText.current
      } else {
        CrystalPalette.Grays.white100
      }

      WithContentColor(headerColor) {
        Content(
            nodes = nodes,
            style = style,
            modifier = Modifier.padding(verticalPaddings(style.fontSize.value, paddingRatios.getValue("h${level}"))),
        )
      }
    }

    @Composable
    fun Paragraph(nodes: List<Node>, style: TextStyle) {
      Content(
          nodes = nodes,
          style = style,
          modifier = Modifier.padding(verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))),
      )
    }

    @Composable
    fun Li(nodes: List<Node>, style: TextStyle) {
      // The bullet comes first with one unit of end padding, then a Column holding the item's own
      // nodes.
      Row {
        Content(
            nodes = listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
            style = style,
            modifier = Modifier.padding(end = 1.unit),
        )
        Column {
          Container(nodes = nodes)
        }
      }
    }

    /**
     * The bullet is derived from the item's first child. For "ol" it is the 1-based position of
     * that child's parent among the list's li children, so a node in the third li yields "3.". An
     * unordered list nested directly in an li gets "◦", and other unordered lists get "•". A null
     * node or a missing parent list yields "".
     */
    private fun computeListBullet(node: Node?): String {
      var parentList: Element?
      return node?.let {
        parentList = it.parentList()
        parentList?.let { list ->
          if (list.tagName() == "ol") {
            "${list.children().filter { it.tagName() == "li" }.indexOf(node.parent()) + 1}."
          } else {
            if (list.parent()?.tagName() == "li") {
              "◦"
            } else {
              "•"
            }
          }
        }
      } ?: ""
    }

    @Composable
    fun Img(node: Node) {
      val loader = LocalExternalResourceLoader.current
      val expectedWidth = LocalWindowDescriptor.current.size.width

      // An empty array means no bytes yet. The state is remembered without a key, so it survives
      // recompositions of this call.
      val data = remember { mutableStateOf(ByteArray(0)) }

      if (data.value.isEmpty()) {
        Text(getImgAlt(node))
      } else if (node.attr("src").endsWith(".gif")) {
        val bitmap = Image.makeFromEncoded(data.value)

        val ratio = bitmap.width.toFloat() / bitmap.height

        val width = node.attr("width").toIntOrNull()?.dp
        val height = node.attr("height").toIntOrNull()?.dp
        // Width comes from the width attribute, else the height attribute times the aspect ratio,
        // else the bitmap's pixel width taken as dp. It is capped at the window width minus 8
        // units. Example: a 400×200 bitmap with height="50" gets 100dp by 50dp.
        val actualWidth = (width ?: height?.let { it * ratio } ?: bitmap.width.dp).coerceAtMost(expectedWidth - 8.unit)
        val actualHeight =  actualWidth / ratio

        // The scales map bitmap pixels to the target size converted to pixels for the current
        // density.
        with(LocalDensity.current) {
          GifAnimation(
              gif = Codec.makeFromData(Data.makeFromBytes(data.value)),
              scaleX = actualWidth.toPx() / bitmap.width,
              scaleY = actualHeight.toPx() / bitmap.height,
              modifier = Modifier.size(actualWidth, actualHeight)
          )
        }
      } else {
        val bitmap = Image.makeFromEncoded(data.value)
        androidx.compose.foundation.Image(
            bitmap = bitmap.toComposeImageBitmap(),
            contentDescription = node.attr("alt")
        )
      }

      // The Unit key starts the load once each time this call enters composition.
      LaunchedEffect(Unit) {
        imgEffect(loader, node, data)
      }
    }

    private fun getImgAlt(node: Node): String = node.attr("alt")

    /**
     * Loads the image's bytes into [data]; it stays empty when nothing could be loaded.
     */
    private suspend fun imgEffect(loader: ExternalResourceLoader, node: Node, data: MutableState<ByteArray>) {
      data.value = loader.loadImage(node)
    }

    /**
     * Only the top gets padding; the bottom stays zero, so the spacing between blocks comes from
     * each block's top.
     */
    private fun verticalPaddings(fontSize: Float, ratio: Float): PaddingValues {
      val paddingDp = (fontSize * ratio).dp
      return PaddingValues(
          top = paddingDp,
          bottom = 0.dp,
      )
    }
  }
}
