/*
 * Wraps an Int key code in a value class, so keys are typed yet stored as plain Ints. The
 * constructor is private, so instances come only from the companion's named constants or from
 * fromNativeCode. Two keys are equal exactly when their codes match. The code is passed straight
 * to AWT's KeyEvent.getKeyText and returned unchanged by toNativePlatformCode, so it is read as an
 * AWT key code. fromNumber maps a single digit to its digit-key constant.
 */
package com.jetbrains.toolbox.desktop.input

import java.awt.event.KeyEvent

@JvmInline
value class InputKey private constructor(val code: Int) {
  /**
   * True only for Ctrl, Alt, AltGraph, Meta and Shift. Lock keys, ContextMenu and Windows do not
   * count, so Windows.isModifier is false. The check compares codes, so a key built by
   * fromNativeCode with Shift's number also counts.
   */
  val isModifier
    get() = code == Ctrl.code
            || code == Alt.code
            || code == AltGraph.code
            || code == Meta.code
            || code == Shift.code

  /**
   * Returns the stored code unchanged, so fromNativeCode(k.toNativePlatformCode()) gives back a
   * key equal to k.
   */
  fun toNativePlatformCode(): Int = code

  companion object {
    val Zero = InputKey(0x30)
    val One = InputKey(0x31)
    val Two = InputKey(0x32)
    val Three = InputKey(0x33)
    val Four = InputKey(0x34)
    val Five = InputKey(0x35)
    val Six = InputKey(0x36)
    val Seven = InputKey(0x37)
    val Eight = InputKey(0x38)
    val Nine = InputKey(0x39)

    /**
     * Lock and system keys sit in this group too, but only the five checked by isModifier count as
     * modifiers.
     */
    val Ctrl = InputKey(0x11)
    val Meta = InputKey(0x9D)
    val Alt = InputKey(0x12)
    val AltGraph = InputKey(0xFF7E)
    val Shift = InputKey(0x10)
    val ContextMenu = InputKey(0x20D)
    val CapsLock = InputKey(0x14)
    val ScrollLock = InputKey(0x91)
    val NumLock = InputKey(0x90)
    val Windows = InputKey(0x20C)

    val Space = InputKey(0x20)
    val Escape = InputKey(0x1B)
    val Enter = InputKey(0xA)
    val Tab = InputKey(0x9)
    val Backspace = InputKey(0x8)
    val Delete = InputKey(0x7F)
    val Pause = InputKey(0x13)
    val Clear = InputKey(0xC)
    val Cancel = InputKey(0x3)
    val Help = InputKey(0x9C)
    val PrintScreen = InputKey(0x9A)

    val Up = InputKey(0x26)
    val Down = InputKey(0x28)
    val Left = InputKey(0x25)
    val Right = InputKey(0x27)
    val Home = InputKey(0x24)
    val End = InputKey(0x23)
    val PageUp = InputKey(0x21)
    val PageDown = InputKey(0x22)

    val Insert = InputKey(0x9B)
    val Begin = InputKey(0xFF58)

    val A = InputKey(0x41)
    val B = InputKey(0x42)
    val C = InputKey(0x43)
    val D = InputKey(0x44)
    val E = InputKey(0x45)
    val F = InputKey(0x46)
    val G = InputKey(0x47)
    val H = InputKey(0x48)
    val I = InputKey(0x49)
    val J = InputKey(0x4A)
    val K = InputKey(0x4B)
    val L = InputKey(0x4C)
    val M = InputKey(0x4D)
    val N = InputKey(0x4E)
    val O = InputKey(0x4F)
    val P = InputKey(0x50)
    val Q = InputKey(0x51)
    val R = InputKey(0x52)
    val S = InputKey(0x53)
    val T = InputKey(0x54)
    val U = InputKey(0x55)
    val V = InputKey(0x56)
    val W = InputKey(0x57)
    val X = InputKey(0x58)
    val Y = InputKey(0x59)
    val Z = InputKey(0x5A)

    val Comma = InputKey(0x2C)
    val Period = InputKey(0x2E)
    val Equals = InputKey(0x3D)
    val Plus = InputKey(0x209)
    val Minus = InputKey(0x2D)

    val Slash = InputKey(0x2F)
    val Backslash = InputKey(0x5C)
    val Semicolon = InputKey(0x3B)
    val Quote = InputKey(0xDE)
    val Backtick = InputKey(0xC0)
    val OpenBracket = InputKey(0x5B)
    val CloseBracket = InputKey(0x5D)
    val OpenBrace = InputKey(0xA1)
    val CloseBrace = InputKey(0xA2)

    val Colon = InputKey(0x201)
    val At = InputKey(0x200)
    val Underscore = InputKey(0x20B)
    val Dollar = InputKey(0x203)
    val Star = InputKey(0x97)
    val ExclamationMark = InputKey(0x205)
    val Ampersand = InputKey(0x96)
    val Less = InputKey(0x99)
    val Greater = InputKey(0xA0)
    val Caret = InputKey(0x202)
    val Quotedbl = InputKey(0x98)
    val NumberSign = InputKey(0x208)
    val LeftParenthesis = InputKey(0x207)
    val RightParenthesis = InputKey(0x20A)
    val InvertedExclamationMark = InputKey(0x206)
    val EuroSign = InputKey(0x204)

    val F1 = InputKey(0x70)
    val F2 = InputKey(0x71)
    val F3 = InputKey(0x72)
    val F4 = InputKey(0x73)
    val F5 = InputKey(0x74)
    val F6 = InputKey(0x75)
    val F7 = InputKey(0x76)
    val F8 = InputKey(0x77)
    val F9 = InputKey(0x78)
    val F10 = InputKey(0x79)
    val F11 = InputKey(0x7A)
    val F12 = InputKey(0x7B)
    val F13 = InputKey(0xF000)
    val F14 = InputKey(0xF001)
    val F15 = InputKey(0xF002)
    val F16 = InputKey(0xF003)
    val F17 = InputKey(0xF004)
    val F18 = InputKey(0xF005)
    val F19 = InputKey(0xF006)
    val F20 = InputKey(0xF007)
    val F21 = InputKey(0xF008)
    val F22 = InputKey(0xF009)
    val F23 = InputKey(0xF00A)
    val F24 = InputKey(0xF00B)

    val Cut = InputKey(0xFFD1)
    val Copy = InputKey(0xFFCD)
    val Paste = InputKey(0xFFCF)
    val Undo = InputKey(0xFFCB)
    val Again = InputKey(0xFFC9)
    val Find = InputKey(0xFFD0)
    val Stop = InputKey(0xFFC8)
    val Compose = InputKey(0xFF20)
    val Props = InputKey(0xFFCA)

    val InputMethodOnOff = InputKey(0x107)

    val Unknown = InputKey(0xFFFF)

    /**
     * The label comes from AWT's mapping for the code, not from the name of the constant that
     * holds it.
     */
    fun getKeyText(key: InputKey): String {
      return KeyEvent.getKeyText(key.code)
    }

    /**
     * Returns null for anything outside 0..9, so callers must handle null. For example,
     * fromNumber(7) yields Seven, while fromNumber(10) and fromNumber(-1) yield null.
     */
    fun fromNumber(number: Int): InputKey? {
      if (number < 0 || number >= 10) return null
      return when (number) {
        0 -> Zero
        1 -> One
        2 -> Two
        3 -> Three
        4 -> Four
        5 -> Five
        6 -> Six
        7 -> Seven
        8 -> Eight
        9 -> Nine
        else -> throw IllegalArgumentException("Number must be in [0, 9]")
      }
    }

    /**
     * Wraps any Int as given, with no range check. A code without a named constant still yields a
     * usable key, and its isModifier is false unless it equals one of the five modifier codes.
     */
    fun fromNativeCode(code: Int) = InputKey(code)
  }
}
