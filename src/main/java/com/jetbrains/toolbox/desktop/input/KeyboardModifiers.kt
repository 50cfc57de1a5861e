/*
 * Packs nine modifier and lock states into the low nine bits of one Int. The constructor is
 * private, so values come only from create or Empty. Each is… property tests one bit, and keysText
 * turns the set bits into display names.
 */
package com.jetbrains.toolbox.desktop.input

/**
 * Keyboard modifier and lock key states packed into a single bit mask.
 */
@JvmInline
value class KeyboardModifiers private constructor(private val packedValue: Int) {

    val isEmpty: Boolean get() = packedValue == 0

    /**
     * Bit layout from lowest: Ctrl 1, Meta 2, Alt 4, AltGraph 8, Shift 16, Fn 32, CapsLock 64,
     * ScrollLock 128, NumLock 256. The masks in create must match these.
     */
    val isCtrlPressed: Boolean get() = packedValue and 0b0001 != 0
    val isMetaPressed: Boolean get() = packedValue and 0b0010 != 0
    val isAltPressed: Boolean get() = packedValue and 0b0100 != 0
    val isAltGraphPressed: Boolean get() = packedValue and 0b1000 != 0
    val isShiftPressed: Boolean get() = packedValue and 0b10000 != 0
    val isFunctionPressed: Boolean get() = packedValue and 0b100000 != 0

    val isCapsLockOn: Boolean get() = packedValue and 0b1000000 != 0
    val isScrollLockOn: Boolean get() = packedValue and 0b10000000 != 0
    val isNumLockOn: Boolean get() = packedValue and 0b100000000 != 0

    companion object {
        val Empty = KeyboardModifiers(0)

        /**
         * ORs one mask for each true flag. For example, ctrl and shift give 0b0001 or 0b10000 =
         * 17, so isCtrlPressed and isShiftPressed are true and isEmpty is false.
         */
        fun create(
            ctrl: Boolean = false,
            meta: Boolean = false,
            alt: Boolean = false,
            isAltGraphPressed: Boolean = false,
            shift: Boolean = false,
            isFunctionPressed: Boolean = false,
            isCapsLockOn: Boolean = false,
            isScrollLockOn: Boolean = false,
            isNumLockOn: Boolean = false
        ): KeyboardModifiers = KeyboardModifiers(
            (if (ctrl) 0b0001 else 0) or
                    (if (meta) 0b0010 else 0) or
                    (if (alt) 0b0100 else 0) or
                    (if (isAltGraphPressed) 0b1000 else 0) or
                    (if (shift) 0b10000 else 0) or
                    (if (isFunctionPressed) 0b100000 else 0) or
                    (if (isCapsLockOn) 0b1000000 else 0) or
                    (if (isScrollLockOn) 0b10000000 else 0) or
                    (if (isNumLockOn) 0b100000000 else 0),
        )
    }

    /**
     * Names come out in bit order, Ctrl first and NumLock last, so Ctrl+Shift yields the Ctrl text
     * and then the Shift text.
     */
    val keysText: List<String>
        get() = buildList {
            if (isCtrlPressed) add(InputKey.getKeyText(InputKey.Ctrl))
            if (isMetaPressed) add(InputKey.getKeyText(InputKey.Meta))
            if (isAltPressed) add(InputKey.getKeyText(InputKey.Alt))
            if (isAltGraphPressed) add(InputKey.getKeyText(InputKey.AltGraph))
            if (isShiftPressed) add(InputKey.getKeyText(InputKey.Shift))
            // Fn is a fixed string, not looked up through InputKey.
            if (isFunctionPressed) add("Fn")
            if (isCapsLockOn) add(InputKey.getKeyText(InputKey.CapsLock))
            if (isScrollLockOn) add(InputKey.getKeyText(InputKey.ScrollLock))
            if (isNumLockOn) add(InputKey.getKeyText(InputKey.NumLock))
        }
}
